// Stand-in for LDLib2's code editor: a text area with a language, a style table, value listeners and the lines split into styled runs.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor;

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.LanguageDefinition;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.StyleManager;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.TokenType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class CodeEditor extends TextArea {
    private final List<Consumer<String[]>> valueListeners = new ArrayList<>();
    @Nullable
    private LanguageDefinition language;
    private StyleManager styleManager = new StyleManager();
    @Nullable
    private List<StyledLine> styledLines;

    public CodeEditor setLanguage(@Nullable LanguageDefinition language) {
        this.language = language;
        styledLines = null;
        return this;
    }

    @Nullable
    public LanguageDefinition getLanguage() {
        return language;
    }

    public CodeEditor setStyleManager(StyleManager styleManager) {
        this.styleManager = styleManager;
        styledLines = null;
        return this;
    }

    public String[] getValue() {
        return lines.toArray(String[]::new);
    }

    public CodeEditor setValue(String[] value) {
        return setValue(value, true);
    }

    /** Replaces the text; the value listeners hear it only when {@code notify} is true. */
    public CodeEditor setValue(String[] value, boolean notify) {
        setLines(value, notify);
        styledLines = null;
        return this;
    }

    public CodeEditor registerValueListener(Consumer<String[]> listener) {
        valueListeners.add(listener);
        return this;
    }

    @Override
    protected void notifyChanged() {
        styledLines = null;
        super.notifyChanged();
        for (Consumer<String[]> listener : List.copyOf(valueListeners)) {
            listener.accept(getValue());
        }
    }

    /** The lines split into runs by the language's token kinds, each run in its kind's style. */
    public List<StyledLine> getStyledLines() {
        if (styledLines == null || styledLines.size() != lines.size()) {
            List<StyledLine> out = new ArrayList<>(lines.size());
            for (String line : lines) {
                out.add(style(line));
            }
            styledLines = out;
        }
        return styledLines;
    }

    private StyledLine style(String line) {
        List<StyledText> runs = new ArrayList<>();
        List<TokenType> types = language == null ? List.of() : language.getTokenTypes();
        int pos = 0;
        while (pos < line.length()) {
            int end = pos + 1;
            String kind = "";
            for (TokenType type : types) {
                Pattern pattern = type.getPattern();
                if (pattern == null) {
                    continue;
                }
                Matcher m = pattern.matcher(line).region(pos, line.length());
                m.useAnchoringBounds(false);
                m.useTransparentBounds(true);
                if (m.lookingAt() && m.end() > pos) {
                    end = m.end();
                    kind = type.getName();
                    break;
                }
            }
            runs.add(new StyledText(line.substring(pos, end), styleManager.getStyle(kind)));
            pos = end;
        }
        return new StyledLine(runs);
    }
}
