/*
 * Checked exception raised when no build file can be located; it may carry a message or wrap the
 * failure that caused it.
 */
package com.dalvevia.projectmodel;

public class BuildFileNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public BuildFileNotFoundException() {
        super();
    }

    public BuildFileNotFoundException(String message) {
        super(message);
    }

    public BuildFileNotFoundException(Throwable cause) {
        super(cause);
    }

}
