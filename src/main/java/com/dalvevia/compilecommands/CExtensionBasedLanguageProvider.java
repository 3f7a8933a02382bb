/*
 * Maps a path to C or C++ from its file extension, and says whether a path is a header. The
 * extension is the text after the last dot of the file name, matched case-sensitively against
 * fixed sets. C is checked before C++, so "h" gives C, while "hpp" gives C++. A missing or unknown
 * extension gives null. toPredicate turns that mapping into a filter, which CWorkspace.Builder
 * uses as its default source-file test.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.ImmutableSet;
import com.dalvevia.compilecommands.AbstractCompileCommand.Language;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.plexus.util.StringUtils;

public class CExtensionBasedLanguageProvider implements Function<Path, Language>{

    public static final CExtensionBasedLanguageProvider SINGLETON = new CExtensionBasedLanguageProvider();
 
    /**
     * Lower-case "h" appears only here, so plain .h files count as C. Upper-case "C" and "H" are
     * in the C++ set.
     */
    private final Set<String> cExtensions = ImmutableSet.of("c", "i", "h");

    /**
     * Used only by isHeader and never by apply, so being a header does not change the language
     * result.
     */
    private final Set<String> headers = ImmutableSet.of("h", "H", "hpp", "HPP", "hh", "hxx", "hp", "h++");
    
    private final Set<String> cpp = ImmutableSet.of("ii", "cpp", "cxx", "cp", "cc", "hpp", "CPP", "c++", "hh", "hxx", "H", "hp", "HPP", "h++", "tcc", "C");
    
    private CExtensionBasedLanguageProvider() {
    }
    
    public Set<String> getCExtensions() {
        return cExtensions;
    }
    
    public Set<String> getCppExtensions() {
        return cpp;
    }
    
    @Override
    public Language apply(Path p) {
        final String ext = FilenameUtils.getExtension(p.getFileName().toString());
        if (!StringUtils.isEmpty(ext)) {
            if (cExtensions.contains(ext)) {
                return Language.C;
            }
            if (cpp.contains(ext)) {
                return Language.CPP;
            }
        }
        // Null both for names without an extension and for extensions in neither set, such as
        // "java".
        return null;
    }
    
    public boolean isHeader(Path p) {
        final String ext = FilenameUtils.getExtension(p.getFileName().toString());
        if (!StringUtils.isEmpty(ext)) {
            return headers.contains(ext);
        }
        return false;
    }
    
    public Predicate<Path> toPredicate() {
        return new Predicate<Path>() {
            @Override
            public boolean test(Path p) {
                // Accepts exactly the paths that apply maps to a language.
                return apply(p) != null;
            }
        };
    }

}
