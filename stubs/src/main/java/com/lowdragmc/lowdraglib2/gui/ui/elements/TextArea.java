// Stand-in for LDLib2's multi-line text input: lines, caret, selection, undo history, key and character editing; drawing and layout do nothing.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.client.font.LDFonts;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRenderer;
import com.lowdragmc.lowdraglib2.gui.ui.data.Cursor;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class TextArea extends UIElement {
    private static final int HISTORY_LIMIT = 200;

    public final ContentView contentView = new ContentView();
    public final Scroller verticalScroller = new Scroller();
    public final Scroller horizontalScroller = new Scroller();
    protected final List<String> lines = new ArrayList<>(List.of(""));
    private final TextAreaStyle textAreaStyle = new TextAreaStyle();
    private final Deque<Snapshot> undoHistory = new ArrayDeque<>();
    private final Deque<Snapshot> redoHistory = new ArrayDeque<>();
    private int cursorLine;
    private int cursorCol;
    private int selStartLine;
    private int selStartCol;
    private int selEndLine;
    private int selEndCol;
    private float scrollX;
    private float scrollY;
    private int keyModifiers;
    private boolean editable = true;
    @Nullable
    private Consumer<String[]> linesResponder;

    public TextArea() {
        setFocusable(true);
        addChildren(contentView, verticalScroller, horizontalScroller);
        addEventListener("keyDown", event -> {
            keyModifiers = event.modifiers;
            onKeyDown(event);
        });
        addEventListener("charTyped", this::onCharTyped);
    }

    // --- content ---

    /** Replaces the lines and puts the caret at the end; the responder hears it only when {@code notify} is true. */
    public TextArea setLines(String[] value, boolean notify) {
        lines.clear();
        lines.addAll(List.of(value));
        if (lines.isEmpty()) {
            lines.add("");
        }
        cursorLine = lines.size() - 1;
        cursorCol = lines.get(cursorLine).length();
        collapseSelectionToCursor();
        if (notify) {
            notifyChanged();
        }
        return this;
    }

    public List<String> getLines() {
        return List.copyOf(lines);
    }

    /** The lines joined by line breaks. */
    public String getText() {
        return String.join("\n", lines);
    }

    public TextArea setLinesResponder(@Nullable Consumer<String[]> linesResponder) {
        this.linesResponder = linesResponder;
        return this;
    }

    public boolean isEditable() {
        return editable;
    }

    public TextAreaStyle getTextAreaStyle() {
        return textAreaStyle;
    }

    /** Sets the lines and tells the responder. */
    public TextArea setLines(List<String> value) {
        return setLines(value.toArray(String[]::new), true);
    }

    public TextArea textAreaStyle(Consumer<TextAreaStyle> builder) {
        builder.accept(textAreaStyle);
        return this;
    }

    /** Tells the listeners the lines changed. */
    protected void notifyChanged() {
        if (linesResponder != null) {
            linesResponder.accept(getLines().toArray(String[]::new));
        }
    }

    /** Must follow every direct edit of {@link #lines}: keeps the caret inside the text and tells the listeners. */
    protected void onRawLinesUpdated() {
        if (lines.isEmpty()) {
            lines.add("");
        }
        cursorLine = clampLine(cursorLine);
        cursorCol = clampCol(cursorLine, cursorCol);
        selStartLine = clampLine(selStartLine);
        selStartCol = clampCol(selStartLine, selStartCol);
        selEndLine = clampLine(selEndLine);
        selEndCol = clampCol(selEndLine, selEndCol);
        notifyChanged();
        ensureCursorVisible();
    }

    private int clampLine(int line) {
        return Math.max(0, Math.min(line, lines.size() - 1));
    }

    private int clampCol(int line, int col) {
        return Math.max(0, Math.min(col, lines.get(line).length()));
    }

    // --- caret and selection ---

    public int getCursorLine() {
        return cursorLine;
    }

    public int getCursorCol() {
        return cursorCol;
    }

    /** Moves the caret, clamped into the text; the selection is left as it is. */
    public void setCursor(int line, int col) {
        cursorLine = clampLine(line);
        cursorCol = clampCol(cursorLine, col);
    }

    public boolean hasSelection() {
        return selStartLine != selEndLine || selStartCol != selEndCol;
    }

    public int getSelStartLine() {
        return selStartLine;
    }

    public int getSelStartCol() {
        return selStartCol;
    }

    public int getSelEndLine() {
        return selEndLine;
    }

    public int getSelEndCol() {
        return selEndCol;
    }

    /** Selects from {@code start} (the anchor) to {@code end}. */
    public void setSelection(Cursor start, Cursor end) {
        selStartLine = clampLine(start.line());
        selStartCol = clampCol(selStartLine, start.col());
        selEndLine = clampLine(end.line());
        selEndCol = clampCol(selEndLine, end.col());
    }

    public void collapseSelectionToCursor() {
        selStartLine = cursorLine;
        selStartCol = cursorCol;
        selEndLine = cursorLine;
        selEndCol = cursorCol;
    }

    /** After a caret move: with Shift held the selection stretches to the caret, otherwise it collapses onto it. */
    protected void updateSelectionAfterMove() {
        if ((keyModifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
            selEndLine = cursorLine;
            selEndCol = cursorCol;
        } else {
            collapseSelectionToCursor();
        }
    }

    // --- editing ---

    /** Inserts text at the caret, replacing the selection. */
    public void insertText(String text) {
        if (editable) {
            replaceSelectionWith(text);
        }
    }

    /** One undo step: the selection is removed and {@code text} (line breaks included) put at the caret. */
    protected void replaceSelectionWith(String text) {
        pushHistory();
        deleteSelection();
        String line = lines.get(cursorLine);
        String head = line.substring(0, cursorCol);
        String tail = line.substring(cursorCol);
        String[] parts = text.replace("\r", "").split("\n", -1);
        if (parts.length == 1) {
            lines.set(cursorLine, head + parts[0] + tail);
            cursorCol += parts[0].length();
        } else {
            lines.set(cursorLine, head + parts[0]);
            for (int i = 1; i < parts.length - 1; i++) {
                lines.add(cursorLine + i, parts[i]);
            }
            String last = parts[parts.length - 1];
            lines.add(cursorLine + parts.length - 1, last + tail);
            cursorLine += parts.length - 1;
            cursorCol = last.length();
        }
        collapseSelectionToCursor();
        onRawLinesUpdated();
    }

    /** One undo step: deletes the selection, else one character before ({@code dir < 0}) or after the caret. */
    protected void deleteChars(int dir) {
        pushHistory();
        if (hasSelection()) {
            deleteSelection();
        } else if (dir < 0) {
            if (cursorCol > 0) {
                String line = lines.get(cursorLine);
                lines.set(cursorLine, line.substring(0, cursorCol - 1) + line.substring(cursorCol));
                cursorCol--;
            } else if (cursorLine > 0) {
                String line = lines.remove(cursorLine);
                cursorLine--;
                cursorCol = lines.get(cursorLine).length();
                lines.set(cursorLine, lines.get(cursorLine) + line);
            }
        } else {
            String line = lines.get(cursorLine);
            if (cursorCol < line.length()) {
                lines.set(cursorLine, line.substring(0, cursorCol) + line.substring(cursorCol + 1));
            } else if (cursorLine < lines.size() - 1) {
                lines.set(cursorLine, line + lines.remove(cursorLine + 1));
            }
        }
        collapseSelectionToCursor();
        onRawLinesUpdated();
    }

    protected void insertNewLine() {
        replaceSelectionWith("\n");
    }

    /** Removes the selected text (either direction, across lines) and puts the caret at its start. */
    private void deleteSelection() {
        if (!hasSelection()) {
            return;
        }
        int fromLine = selStartLine;
        int fromCol = selStartCol;
        int toLine = selEndLine;
        int toCol = selEndCol;
        if (toLine < fromLine || toLine == fromLine && toCol < fromCol) {
            fromLine = selEndLine;
            fromCol = selEndCol;
            toLine = selStartLine;
            toCol = selStartCol;
        }
        String merged = lines.get(fromLine).substring(0, fromCol) + lines.get(toLine).substring(toCol);
        for (int i = toLine; i > fromLine; i--) {
            lines.remove(i);
        }
        lines.set(fromLine, merged);
        cursorLine = fromLine;
        cursorCol = fromCol;
        collapseSelectionToCursor();
    }

    protected static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    // --- history ---

    /** Records the current text and caret as an undo step. */
    public void pushHistory() {
        undoHistory.push(new Snapshot(List.copyOf(lines), cursorLine, cursorCol));
        if (undoHistory.size() > HISTORY_LIMIT) {
            undoHistory.removeLast();
        }
        redoHistory.clear();
    }

    private void undo() {
        if (!undoHistory.isEmpty()) {
            redoHistory.push(new Snapshot(List.copyOf(lines), cursorLine, cursorCol));
            restore(undoHistory.pop());
        }
    }

    private void redo() {
        if (!redoHistory.isEmpty()) {
            undoHistory.push(new Snapshot(List.copyOf(lines), cursorLine, cursorCol));
            restore(redoHistory.pop());
        }
    }

    private void restore(Snapshot snapshot) {
        lines.clear();
        lines.addAll(snapshot.lines());
        cursorLine = snapshot.line();
        cursorCol = snapshot.col();
        collapseSelectionToCursor();
        onRawLinesUpdated();
    }

    // --- input ---

    /** Editing and caret keys aimed at this element; handled keys stop propagating. */
    protected void onKeyDown(UIEvent event) {
        if (event.target != this) {
            return;
        }
        boolean ctrl = (event.modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (event.modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (event.keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (editable) {
                    deleteChars(-1);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (editable) {
                    deleteChars(1);
                }
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (editable) {
                    insertNewLine();
                }
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (cursorCol > 0) {
                    setCursor(cursorLine, cursorCol - 1);
                } else if (cursorLine > 0) {
                    setCursor(cursorLine - 1, lines.get(cursorLine - 1).length());
                }
                updateSelectionAfterMove();
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (cursorCol < lines.get(cursorLine).length()) {
                    setCursor(cursorLine, cursorCol + 1);
                } else if (cursorLine < lines.size() - 1) {
                    setCursor(cursorLine + 1, 0);
                }
                updateSelectionAfterMove();
            }
            case GLFW.GLFW_KEY_UP -> {
                moveUp();
                updateSelectionAfterMove();
            }
            case GLFW.GLFW_KEY_DOWN -> {
                moveDown();
                updateSelectionAfterMove();
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                page(-1);
                updateSelectionAfterMove();
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                page(1);
                updateSelectionAfterMove();
            }
            case GLFW.GLFW_KEY_HOME -> {
                setCursor(ctrl ? 0 : cursorLine, 0);
                updateSelectionAfterMove();
            }
            case GLFW.GLFW_KEY_END -> {
                int line = ctrl ? lines.size() - 1 : cursorLine;
                setCursor(line, lines.get(line).length());
                updateSelectionAfterMove();
            }
            case GLFW.GLFW_KEY_A -> {
                if (!ctrl) {
                    return;
                }
                selStartLine = 0;
                selStartCol = 0;
                setCursor(lines.size() - 1, lines.get(lines.size() - 1).length());
                selEndLine = cursorLine;
                selEndCol = cursorCol;
            }
            case GLFW.GLFW_KEY_Z -> {
                if (!ctrl) {
                    return;
                }
                executeCommand(event, shift ? "redo" : "undo");
            }
            case GLFW.GLFW_KEY_Y -> {
                if (!ctrl) {
                    return;
                }
                executeCommand(event, "redo");
            }
            default -> {
                return;
            }
        }
        ensureCursorVisible();
        event.stopPropagation();
    }

    private void executeCommand(UIEvent key, String command) {
        UIEvent event = new UIEvent("executeCommand", this);
        event.command = command;
        event.modifiers = key.modifiers;
        onExecuteCommand(event);
    }

    /** Runs an editor command: "undo" or "redo". */
    protected void onExecuteCommand(UIEvent event) {
        if (!editable) {
            return;
        }
        if ("undo".equals(event.command)) {
            undo();
        } else if ("redo".equals(event.command)) {
            redo();
        }
    }

    /** A printable character aimed at this element is typed at the caret. */
    protected void onCharTyped(UIEvent event) {
        if (event.target != this || !editable || event.codePoint < ' ') {
            return;
        }
        replaceSelectionWith(String.valueOf(event.codePoint));
        event.stopPropagation();
    }

    protected void moveUp() {
        if (cursorLine > 0) {
            setCursor(cursorLine - 1, cursorCol);
        }
    }

    protected void moveDown() {
        if (cursorLine < lines.size() - 1) {
            setCursor(cursorLine + 1, cursorCol);
        }
    }

    /** Moves the caret by one view height of lines, up for a negative direction. */
    protected void page(int direction) {
        int rows = Math.max(1, (int) (contentView.getContentHeight() / lineHeight()));
        setCursor(cursorLine + direction * rows, cursorCol);
    }

    // --- metrics and scrolling ---

    /** Font units to pixels: the font size over the font's line height. */
    protected float scale() {
        return textAreaStyle.fontSize() / LDFonts.font().lineHeight;
    }

    public float lineHeight() {
        return textAreaStyle.fontSize() + textAreaStyle.lineSpacing();
    }

    private float contentHeight() {
        return lines.size() * lineHeight() - textAreaStyle.lineSpacing();
    }

    private float contentWidth() {
        Font font = LDFonts.font();
        float max = 0f;
        for (String line : lines) {
            max = Math.max(max, font.width(line) * scale());
        }
        return max;
    }

    /** The caret position under a screen point. */
    public Cursor getCursorUnderMouse(double mouseX, double mouseY) {
        float relY = (float) (mouseY - contentView.getContentY() + getScrollY()) - 2;
        float relX = (float) (mouseX - contentView.getContentX() + getScrollX());
        int line = clampLine((int) Math.floor(relY / lineHeight()));
        String text = lines.get(line);
        Font font = LDFonts.font();
        float s = scale();
        float acc = 0f;
        for (int i = 0; i < text.length(); i++) {
            float w = font.width(String.valueOf(text.charAt(i))) * s;
            if (acc + w / 2 >= relX) {
                return new Cursor(line, i);
            }
            acc += w;
        }
        return new Cursor(line, text.length());
    }

    public float getScrollX() {
        return scrollX;
    }

    public float getScrollY() {
        return scrollY;
    }

    /** Scrolls horizontally to a normalized position. */
    protected void onHorizontalScroll(float value) {
        scrollX = Math.max(0f, (contentWidth() - contentView.getContentWidth()) * value);
    }

    /** Scrolls vertically to a normalized position. */
    protected void onVerticalScroll(float value) {
        scrollY = Math.max(0f, (contentHeight() - contentView.getContentHeight()) * value);
    }

    /** A horizontal wheel step in normalized units; 0 when everything fits. */
    protected float horizontalClamp(float normalizedValue) {
        return contentWidth() <= contentView.getContentWidth() ? 0f : normalizedValue;
    }

    /** A vertical wheel step in normalized units, between one font height and one line; 0 when everything fits. */
    protected float verticalClamp(float normalizedValue) {
        float scrollRange = contentHeight() - contentView.getContentHeight();
        if (scrollRange <= 0f) {
            return 0f;
        }
        float step = Math.max(textAreaStyle.fontSize() / scrollRange,
                Math.min(Math.abs(normalizedValue), lineHeight() / scrollRange));
        return normalizedValue > 0f ? step : -step;
    }

    /** Sets the scrollers' positions, bar sizes and visibility from the scroll offsets. */
    protected void updateScrollers() {
        float viewH = contentView.getContentHeight();
        float viewW = contentView.getContentWidth();
        float maxH = contentHeight();
        float maxW = contentWidth();
        float scrollRangeY = maxH - viewH;
        float scrollRangeX = maxW - viewW;
        verticalScroller.setValue(scrollRangeY <= 0f ? 0f : scrollY / scrollRangeY);
        horizontalScroller.setValue(scrollRangeX <= 0f ? 0f : scrollX / scrollRangeX);
        ScrollDisplay display = textAreaStyle.verticalScrollDisplay();
        float vp = maxH <= 0f ? 1f : Math.min(1f, viewH / maxH);
        verticalScroller.setScrollBarSize(vp * 100f);
        verticalScroller.setDisplay(display == ScrollDisplay.ALWAYS || display == ScrollDisplay.AUTO && vp < 1f);
        float hp = maxW <= 0f ? 1f : Math.min(1f, viewW / maxW);
        horizontalScroller.setScrollBarSize(hp * 100f);
        horizontalScroller.setDisplay(textAreaStyle.viewMode() == ScrollerMode.BOTH && hp < 1f);
    }

    /** Scrolls so the caret's line is in view; before the first layout there is no view to scroll. */
    protected void ensureCursorVisible() {
        float height = contentView.getContentHeight();
        if (height == 0) {
            return;
        }
        float top = cursorLine * lineHeight();
        float bottom = top + textAreaStyle.fontSize();
        if (bottom - scrollY > height) {
            scrollY = bottom - height;
        } else if (top - scrollY < 0f) {
            scrollY = Math.max(top, 0f);
        }
        scrollY = Math.max(0f, Math.min(scrollY, Math.max(0f, contentHeight() - height)));
        updateScrollers();
    }

    /** Draws the placeholder of an empty text area; nothing is drawn here. */
    protected void drawPlaceHolder(GUIContext context, Font font, float scale, float x, float y) {
    }

    private record Snapshot(List<String> lines, int line, int col) {
    }

    /** The element the text is shown in. */
    public static class ContentView extends UIElement {
    }

    /** Stock drawing of a content view; nothing is drawn here. */
    public static class TextAreaRenderer implements UIElementRenderer<ContentView> {
        public static void drawContentViewElement(ContentView view, GUIContext context) {
        }
    }

    /** How the text is shown: font, size, spacing, colors, shadow, scrolling and the focus overlay. */
    public static class TextAreaStyle {
        private Identifier font = FontDescription.DEFAULT.id();
        private float fontSize = 9f;
        private float lineSpacing = 2f;
        private boolean textShadow;
        private int cursorColor = -1;
        private ScrollerMode viewMode = ScrollerMode.BOTH;
        private ScrollDisplay verticalScrollDisplay = ScrollDisplay.AUTO;
        private IGuiTexture focusOverlay = IGuiTexture.EMPTY;

        /**
         * The placeholder is dropped in this stub, unlike LDLib2, whose text area shows it while
         * empty.
         */
        public TextAreaStyle placeholder(Component placeholder) {
            return this;
        }

        public TextAreaStyle font(Identifier font) {
            this.font = font;
            return this;
        }

        public Identifier font() {
            return font;
        }

        public TextAreaStyle fontSize(float fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public float fontSize() {
            return fontSize;
        }

        public float lineSpacing() {
            return lineSpacing;
        }

        public TextAreaStyle textShadow(boolean textShadow) {
            this.textShadow = textShadow;
            return this;
        }

        public boolean textShadow() {
            return textShadow;
        }

        /**
         * The color is dropped in this stub, unlike LDLib2, which draws the text in it.
         */
        public TextAreaStyle textColor(int textColor) {
            return this;
        }

        public TextAreaStyle cursorColor(int cursorColor) {
            this.cursorColor = cursorColor;
            return this;
        }

        public int cursorColor() {
            return cursorColor;
        }

        public ScrollerMode viewMode() {
            return viewMode;
        }

        public ScrollDisplay verticalScrollDisplay() {
            return verticalScrollDisplay;
        }

        public IGuiTexture focusOverlay() {
            return focusOverlay;
        }
    }
}
