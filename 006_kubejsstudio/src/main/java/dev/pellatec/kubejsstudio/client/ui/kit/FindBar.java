package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Find / replace bar, absolutely positioned over the editor's top-right corner.
 *
 * Matches are drawn through an overlay painter registered with the editor and
 * clipped to the text area.
 *
 * This layer owns find/replace and their highlights; navigation and caret placement
 * live in {@link StudioEditor}.
 */
public final class FindBar extends UIElement {

    /** One short field for the query and one for the replacement — wide enough for a
     *  token or two. */
    private static final int FIELD_W = 110;

    private final StudioEditor editor;

    private final TextField field = new TextField();
    private final TextField replaceField = new TextField();
    private final Label counter = new Label();
    /** The replace row — hidden until replace opens. */
    private final UIElement replaceRow;

    private final List<StudioEditor.Span> matches = new ArrayList<>();
    /**
     * Kept in a field because each evaluation of this::drawMatches makes a new object, so adding
     * one reference and removing another would not match.
     */
    private final Consumer<GUIContext> painter = this::drawMatches;

    private String query = "";
    private boolean matchCase;
    private boolean wholeWord;
    private boolean useRegex;
    private boolean badPattern;
    /** Index of the current (active) match, -1 when there are none. */
    private int active = -1;

    /**
     * Registers the match painter with the editor; detach() must run when the bar goes away, or
     * the editor keeps calling drawMatches.
     */
    FindBar(StudioEditor editor) {
        this.editor = editor;
        addClass("find-bar");
        // Float above the editor's other children.
        this.getStyle().zIndex(200);
        // Absolutely positioned over the editor's top-right corner, rows stacked.
        layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.flexDirection(FlexDirection.COLUMN);
            l.top(3);
            l.right(12);
            l.gapAll(2);
        });

        field.textFieldStyle(s -> s.placeholder(Component.literal("find")));
        // Short: the query is a token or two, not a sentence — and flexShrink(0) keeps
        // the flex-centering row from crushing it.
        field.layout(l -> {
            l.width(FIELD_W);
            l.flexShrink(0);
        });
        // The text responder fires on every edit of the query, so typing moves to the first match
        // and scrolls to it each time.
        field.setTextResponder(q -> {
            query = q == null ? "" : q;
            search();
            // A new query always starts at the first match rather than keeping the old index.
            active = matches.isEmpty() ? -1 : 0;
            if (active >= 0) editor.revealSpan(matches.get(active));
            refreshCounter();
        });

        counter.addClass("muted");
        // The counter tracks result state ("3 of 12" / "No results" / "Bad regex") —
        // HIDE keeps the longer readings on one line at a fixed width.
        counter.textStyle(s -> s.textWrap(TextWrap.HIDE));
        counter.layout(l -> {
            l.width(52);
            l.flexShrink(0);
        });

        UIElement findRow = row();
        findRow.addChildren(
                field, counter,
                arrow(Arrow.Dir.UP, "Previous match", this::prev),
                arrow(Arrow.Dir.DOWN, "Next match", this::next),
                toggle("Aa", "Match case", () -> matchCase, v -> matchCase = v),
                toggle("ab", "Whole word", () -> wholeWord, v -> wholeWord = v),
                toggle(".*", "Regular expression", () -> useRegex, v -> useRegex = v),
                icon("\u00d7", "Close", editor::closeFind));

        replaceField.textFieldStyle(s -> s.placeholder(Component.literal("replace")));
        replaceField.layout(l -> {
            l.width(FIELD_W);
            l.flexShrink(0);
        });

        replaceRow = row();
        replaceRow.addChildren(
                replaceField,
                wide("Replace", "Replace this match", this::replaceOne),
                wide("All", "Replace every match", this::replaceAll));
        // Hidden by default; the second row joins on open(true) or showReplace().
        replaceRow.setDisplay(false);
        this.addChildren(findRow, replaceRow);

        // Consume handled keys so they don't leak to the document shortcuts while the
        // bar's fields have focus.
        addEventListener("keyDown", this::onKey);

        editor.addOverlayPainter(painter);
    }

    public String name() {
        return "find-bar";
    }

    private static UIElement row() {
        return new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(2);
        });
    }

    /** Small fixed-width glyph button. {@code tip} becomes a hover tooltip stating
     *  what the icon does. */
    private Button icon(String text, String tip, Runnable action) {
        Button b = new Button().setText(text).setOnClick(e -> action.run());
        b.layout(l -> {
            l.width(14);
            l.flexShrink(0);
        });
        b.style(s -> s.tooltips(tip));
        return b;
    }

    /**
     * Icon-only prev/next. Unlike the "Aa/ab/.*" toggles these have no label to
     * explain them, so the tooltip carries the meaning. The glyphs are the fallback
     * when vector arrows are off.
     */
    private Button arrow(Arrow.Dir dir, String tip, Runnable action) {
        Button b = icon(Arrow.glyph(dir), tip, action);
        // Vector mode: strip the glyph and draw the shared vector arrow instead.
        if (Arrow.vector()) b.noText().addChild(new Arrow(dir));
        return b;
    }

    /** Wide one-word button taking its natural width — for the replace row. */
    private Button wide(String text, String tip, Runnable action) {
        Button b = new Button().setText(text).setOnClick(e -> action.run());
        b.layout(l -> l.flexShrink(0));
        b.style(s -> s.tooltips(tip));
        return b;
    }

    /** Option toggle; the lit state rides the "find-toggle-on" class so themes can
     *  restyle it wholesale. */
    private Button toggle(String text, String tip, BooleanSupplier get, Consumer<Boolean> set) {
        Button b = icon(text, tip, () -> {});
        // Toggling an option re-searches and clamps the current index but does not scroll the
        // editor to a match.
        b.setOnClick(e -> {
            boolean on = !get.getAsBoolean();
            set.accept(on);
            if (on) b.addClass("find-toggle-on"); else b.removeClass("find-toggle-on");
            search();
            clampActive();
            refreshCounter();
        });
        return b;
    }

    // --- lifecycle ---------------------------------------------------------------

    /** Opens fresh: re-searches and keeps the current match in range. With a non-empty
     *  {@code seed} that differs from the query, the query is replaced. */
    void open(boolean replace, String seed) {
        if (replace) replaceRow.setDisplay(true);
        // A seed equal to the current query takes the else branch, which refreshes the results
        // without resetting the current match to the first.
        if (seed != null && !seed.isEmpty() && !seed.equals(query)) {
            field.setText(seed, true);
            // setTextResponder re-searches and picks active
        } else {
            search();
            clampActive();
            refreshCounter();
        }
        field.focus();
    }

    /** Teardown: stop painting match highlights. */
    void detach() {
        // Removes the same painter instance that the constructor registered.
        editor.removeOverlayPainter(painter);
    }

    /** Closing routes through the editor so the close work lives in one place. */
    public void close() {
        editor.closeFind();
    }

    /** The text changed under us — re-search and keep the index near where it was. */
    void onTextChanged() {
        search();
        clampActive();
        refreshCounter();
    }

    // --- navigation --------------------------------------------------------------

    void next() {
        step(1);
    }

    void prev() {
        step(-1);
    }

    /** Reveals the replace row and focuses its field. */
    void showReplace() {
        replaceRow.setDisplay(true);
        replaceField.focus();
    }

    void focusField() {
        field.focus();
    }

    private void step(int dir) {
        if (matches.isEmpty()) return;
        // With no current match, forward starts at the first match and back starts at the last.
        // Otherwise the index wraps, e.g. 3 matches, index 0, step -1 gives floorMod(-1, 3) = 2.
        active = active < 0 ? (dir > 0 ? 0 : matches.size() - 1) : Math.floorMod(active + dir, matches.size());
        editor.revealSpan(matches.get(active));
        refreshCounter();
    }

    private void clampActive() {
        // Stays -1 only when there are no matches; a -1 index with matches present becomes 0, and
        // an index past the end drops to the last match.
        active = matches.isEmpty() ? -1 : Mth.clamp(active, 0, matches.size() - 1);
    }

    // --- search ------------------------------------------------------------------

    private void search() {
        // Each search resets the error state, so a bad regex is flagged only until the next valid
        // query.
        matches.clear();
        badPattern = false;
        field.removeClass("find-error");
        // An empty query yields no matches and no error; refreshCounter then shows an empty
        // counter.
        if (query.isEmpty()) return;
        Pattern pattern;
        try {
            // Non-regex search is the quoted query; regex mode trusts Pattern's syntax.
            String body = useRegex ? query : Pattern.quote(query);
            // The group keeps an alternation inside the boundaries. For example, "a|b" without the
            // group would become \ba|b\b, which is bounded on one side only.
            if (wholeWord) body = "\\b(?:" + body + ")\\b";
            // A flags value of 0 means a case-sensitive match.
            pattern = Pattern.compile(body, matchCase ? 0 : Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            badPattern = true;
            field.addClass("find-error");
            return;
        }
        String[] lines = editor.getValue();
        for (int row = 0; row < lines.length; row++) {
            Matcher m = pattern.matcher(lines[row]);
            // Matcher.find(int) resets the matcher and throws once from exceeds the line length,
            // hence the <= bound. A zero-width hit moves one character past its start, or the loop
            // would find it forever.
            for (int from = 0; from <= lines[row].length() && m.find(from); from = m.end() > m.start() ? m.end() : m.start() + 1) {
                // Zero-width matches are skipped; the step above still advances past them.
                if (m.end() > m.start()) matches.add(new StudioEditor.Span(row, m.start(), m.end()));
            }
        }
    }

    private void refreshCounter() {
        if (badPattern) {
            counter.setText("Bad regex");
        } else if (matches.isEmpty()) {
            counter.setText(query.isEmpty() ? "" : "No results");
        } else {
            // active below 0 with matches present still reads as "1 of N".
            counter.setText((active < 0 ? 1 : active + 1) + " of " + matches.size());
        }
    }

    // --- replace -----------------------------------------------------------------

    private void replaceOne() {
        if (matches.isEmpty()) return;
        // With no current match, the first match is the one replaced.
        int at = Math.max(active, 0);
        editor.replaceSpans(List.of(matches.get(at)), replaceField.getValue());
        // Stay on the same ordinal position (the list shrank behind it).
        active = matches.isEmpty() ? -1 : Math.min(at, matches.size() - 1);
        if (active >= 0) editor.revealSpan(matches.get(active));
        refreshCounter();
    }

    private void replaceAll() {
        if (matches.isEmpty()) return;
        // A snapshot is passed because matches is a live list that search() clears and refills.
        editor.replaceSpans(List.copyOf(matches), replaceField.getValue());
        active = -1;
        refreshCounter();
    }

    // --- keys --------------------------------------------------------------------

    private void onKey(UIEvent e) {
        // GLFW modifier bits: 1 is Shift and 2 is Control.
        boolean shift = (e.modifiers & 1) != 0, ctrl = (e.modifiers & 2) != 0;
        switch (e.keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_F3 -> {
                // Enter, keypad Enter and F3 all step through matches; holding Shift steps
                // backwards.
                if (shift) prev(); else next();
                e.stopPropagation();
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_F -> {
                // Plain F is not consumed, so it can still be typed into a field.
                if (ctrl) { focusField(); e.stopPropagation(); }
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_H -> {
                if (ctrl) { showReplace(); e.stopPropagation(); }
            }
            default -> {}
        }
    }

    // --- rendering ---------------------------------------------------------------

    /** Match highlights — one row-clipped fill per visual row of each span (a span
     *  crossing a wrap boundary gets two rects). The current match paints stronger
     *  plus an outline, so it reads apart from its peers at a glance. */
    private void drawMatches(GUIContext ctx) {
        if (matches.isEmpty()) return;
        GuiGraphicsExtractor g = ctx.graphics;
        Palette p = Palette.current();
        // Keeps the accent's RGB and replaces its alpha: 0x33 (about 20%) for other matches, 0x66
        // (about 40%) for the current one.
        int soft = (p.accent() & 0x00FFFFFF) | 0x33000000;
        int strong = (p.accent() & 0x00FFFFFF) | 0x66000000;
        int rows = editor.lineCount();

        int left = Math.round(editor.textLeft()), top = Math.round(editor.textTop());
        int w = Math.round(editor.textWidth()), h = Math.round(editor.textHeight());
        float lh = editor.lineHeight();
        float glyphH = editor.getTextAreaStyle().fontSize();
        // Clips every highlight to the text area. It must be paired with disableScissor below.
        g.enableScissor(left, top, left + w, top + h);
        for (int i = 0; i < matches.size(); i++) {
            StudioEditor.Span s = matches.get(i);
            // Skips spans whose line no longer exists in the editor.
            if (s.row() >= rows) continue;
            int r0 = editor.visualRow(s.row(), s.from());
            int r1 = editor.visualRow(s.row(), s.to());
            for (int row = r0; row <= r1; row++) {
                int from = Math.max(s.from(), editor.rowStart(row));
                int to = Math.min(s.to(), editor.rowEnd(row));
                // Skips a visual row that the span only touches at its edge, e.g. a span ending
                // exactly where that row starts.
                if (to <= from) continue;
                float y = editor.screenYForRow(row);
                // Skips rows fully above or below the visible text area.
                if (y + lh < top || y > top + h) continue;
                int x0 = Math.round(editor.screenXInRow(row, from));
                int x1 = Math.round(editor.screenXInRow(row, to));
                // Height is the glyph size rather than the line height, so the fill covers the
                // text and not the line spacing.
                int y0 = Math.round(y), y1 = Math.round(y + glyphH);
                g.fill(x0, y0, x1, y1, i == active ? strong : soft);
                if (i == active) g.outline(x0 - 1, y0 - 1, x1 - x0 + 2, y1 - y0 + 2, p.accent());
            }
        }
        g.disableScissor();
    }

}
