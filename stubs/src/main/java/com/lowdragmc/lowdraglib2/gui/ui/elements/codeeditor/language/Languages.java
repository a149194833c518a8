// Stand-in for LDLib2's built-in code languages.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language;

import java.util.List;
import java.util.Set;

public final class Languages {
    /** XML and HTML: comments, tag names, quoted attribute values and markup punctuation. */
    public static final LanguageDefinition XML = new LanguageDefinition("XML",
            List.of(
                    new TokenType("Comment").setPattern("<!--.*?(?:-->|$)"),
                    new TokenType("Keyword").setPattern("(?<=</?)[A-Za-z_][\\w:.-]*"),
                    new TokenType("String").setPattern("\"[^\"]*+\"|'[^']*+'"),
                    new TokenType("Operator").setPattern("</?|/?>|="),
                    TokenTypes.IDENTIFIER,
                    TokenTypes.WHITESPACE,
                    TokenTypes.OTHER),
            Set.of("<"));

    private Languages() {
    }
}
