package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/** A text field that shows its whole value wrapped over several lines instead of one truncated row. */
public class WrapField extends TextArea {
    private Runnable onChanged;
    private boolean syncing;
    private int lastH = -1;

    public WrapField() {
        // Re-wrapping sets the lines again, which fires this responder; ignore our own wrap pass.
        setLinesResponder(lines -> {
            // This is set while this class writes lines itself, so only edits by the user reach
            // onChanged.
            if (syncing) return;
            resync(true);
            if (onChanged != null) onChanged.run();
        });
        // Re-wrap when the layout changes.
        addEventListener("layoutChanged", e -> { if (!syncing) resync(false); });
    }

    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    public void setText(String value) {
        syncing = true;
        // A null value is shown as an empty field.
        setLines(new String[] { value == null ? "" : value }, false);
        syncing = false;
        resync(false);
    }

    public String getText() {
        // Rows are slices of one value with no separators added, since break spaces stay at the
        // end of their row; joining with "" restores the exact text.
        return String.join("", getLines());
    }

    /** Re-wraps the text so physical rows match the widget width, preserving the logical cursor. */
    private void resync(boolean keepCursor) {
        float width = getContentWidth() - 10f; // offset for the textarea gutter/padding
        if (width <= 8f) return; // not measured yet; the layoutChanged pass catches up
        List<String> old = getLines();
        String logical = String.join("", old);
        int offset = -1;
        if (keepCursor) {
            // This turns (row, column) into a logical offset. For rows "ab " and "cd" with the
            // cursor at row 1, column 1, the offset is 3 + 1 = 4.
            offset = getCursorCol();
            for (int i = 0; i < getCursorLine() && i < old.size(); i++) offset += old.get(i).length();
        }
        List<String> segs = wrapText(Minecraft.getInstance().font, logical, width);
        syncing = true;
        // Lines are only reset when the wrap changed, so the cursor is left alone otherwise.
        if (!segs.equals(old)) {
            setLines(segs.toArray(String[]::new), false);
            if (offset >= 0) {
                int line = 0;
                // The cursor only moves to the next row when it is past this row's end. An offset
                // equal to the row length stays at the row end, and the last row absorbs any
                // remainder.
                for (; line < segs.size() - 1 && offset > segs.get(line).length(); line++) {
                    offset -= segs.get(line).length();
                }
                setCursor(line, Math.min(offset, segs.get(line).length()));
            }
        }
        // Grow to fit the wrapped lines, with a minimum height of 14.
        int h = Math.max(14, segs.size() * 11 + 4);
        if (h != lastH) {
            lastH = h;
            layout(l -> l.height(h));
        }
        syncing = false;
    }

    /** Word-wraps a run of text so every physical row fits in {@code width} (one logical value, many rows). */
    private static List<String> wrapText(Font font, String s, float width) {
        List<String> out = new ArrayList<>();
        int start = 0;
        int lastSpace = -1;
        float w = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            float cw = font.width(String.valueOf(ch));
            // Requiring i > start puts at least one character on every row, even one wider than
            // width, so no empty rows are produced.
            if (w + cw > width && i > start) {
                // The break goes after the last space when there is one; otherwise a long word is
                // split at i.
                int brk = lastSpace > start ? lastSpace + 1 : i;
                out.add(s.substring(start, brk));
                start = brk;
                lastSpace = -1;
                // The width is recomputed for the characters carried onto the new row.
                w = font.width(s.substring(start, i));
            }
            if (ch == ' ') lastSpace = i;
            w += cw;
        }
        // The final piece is always added, so even empty text yields one row.
        out.add(s.substring(start));
        return out;
    }
}
