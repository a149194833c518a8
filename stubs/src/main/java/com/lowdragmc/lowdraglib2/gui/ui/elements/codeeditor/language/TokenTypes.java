// Stand-in for LDLib2's common token kinds of code languages.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language;

public final class TokenTypes {
    public static final TokenType COMMENT = new TokenType("Comment").setPattern("//.*$|/\\*.*?(?:\\*/|$)");
    /** Keywords: {@link TokenType#createTokenType} makes one for a word list. */
    public static final TokenType KEYWORD = new TokenType("Keyword");
    public static final TokenType IDENTIFIER = new TokenType("Identifier").setPattern("[A-Za-z_$][\\w$]*");
    public static final TokenType NUMBER = new TokenType("Number")
            .setPattern("\\b(?:0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)\\b");
    public static final TokenType OPERATOR = new TokenType("Operator").setPattern("[-+*/%=<>!&|^~?:;,.(){}\\[\\]]");
    public static final TokenType WHITESPACE = new TokenType("Whitespace").setPattern("\\s+");
    public static final TokenType OTHER = new TokenType("Other").setPattern(".");

    private TokenTypes() {
    }
}
