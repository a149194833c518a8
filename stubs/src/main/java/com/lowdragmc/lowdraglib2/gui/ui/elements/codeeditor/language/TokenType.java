// Stand-in for LDLib2's token kind of a code language: a name (the style key) and the pattern it matches.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class TokenType {
    private final String name;
    @Nullable
    private Pattern pattern;

    public TokenType(String name) {
        this.name = name;
    }

    /** Sets the pattern; {@code ^} and {@code $} match at line start and end. */
    public TokenType setPattern(String regex) {
        pattern = Pattern.compile(regex, Pattern.MULTILINE);
        return this;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Pattern getPattern() {
        return pattern;
    }

    /** A token type of the same name matching any of {@code words} as a whole word. */
    public TokenType createTokenType(List<String> words) {
        return new TokenType(name).setPattern(
                words.stream().map(Pattern::quote).collect(Collectors.joining("|", "\\b(?:", ")\\b")));
    }
}
