// Stand-in for LDLib2's code language: its token kinds in match order.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language;

import java.util.List;
import java.util.Set;

public class LanguageDefinition {
    private final List<TokenType> tokenTypes;

    public LanguageDefinition(String name, List<TokenType> tokenTypes, Set<String> blockOpeners) {
        this.tokenTypes = List.copyOf(tokenTypes);
    }

    public List<TokenType> getTokenTypes() {
        return tokenTypes;
    }
}
