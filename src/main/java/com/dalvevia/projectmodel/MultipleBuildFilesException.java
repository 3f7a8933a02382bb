/*
 * Checked exception signalling that more than one candidate build file was found where exactly one
 * is required.
 */
package com.dalvevia.projectmodel;

public class MultipleBuildFilesException extends Exception {
    private static final long serialVersionUID = -2034305072131846210L;

    public MultipleBuildFilesException() {
        super();
    }

    public MultipleBuildFilesException(String message) {
        super(message);
    }

}
