package dev.pellatec.kubejsstudio.client.ui.kit;

import java.util.Arrays;
import java.util.List;

/**
 * Soft-wrap layout: splits a document's lines into display rows that fit a width, breaking after
 * runs of spaces or tabs where possible, with each char's width measured through {@link Metrics}.
 */
public final class WrapLayout {

    public interface Metrics {

        /** Advance of the char at ({@code line}, {@code col}). */
        float charWidth(int line, int col);
    }

    private boolean enabled;
    /** Display rows in order: row r belongs to line rowLine[r], chars [rowStart[r], rowEnd[r]). */
    private int rows;
    private int[] rowLine = new int[0];
    private int[] rowStart = new int[0];
    private int[] rowEnd = new int[0];
    /** firstRow[l] = the display row where line l begins; a final slot holds the total row count. */
    private int[] firstRow = new int[1];

    public boolean enabled() {
        return enabled;
    }

    public int rowCount() {
        return rows;
    }

    /** Document line the row belongs to. */
    public int rowLine(int row) {
        return rowLine[clamp(row)];
    }

    public int rowStart(int row) {
        return rowStart[clamp(row)];
    }

    public int rowEnd(int row) {
        return rowEnd[clamp(row)];
    }

    /** First display row of a document line. */
    private int firstRow(int line) {
        // Line is clamped into [0, n - 1], so out-of-range lines map to the first or last line.
        return firstRow[Math.max(0, Math.min(line, firstRow.length - 2))];
    }

    private int rowsIn(int line) {
        int i = Math.max(0, Math.min(line, firstRow.length - 2));
        return Math.max(1, firstRow[i + 1] - firstRow[i]);
    }

    /** Display row holding ({@code line}, {@code col}): a boundary belongs to the row it starts. */
    public int rowOf(int line, int col) {
        int first = firstRow(line);
        int last = first + rowsIn(line) - 1;
        // A col equal to a row's end goes to the next row. With rows [0,10) and [10,15), col 10 is
        // in row 1. The last row takes every col from its start on, including the line end.
        for (int r = first; r < last; r++) if (col < rowEnd[r]) return r;
        return last;
    }

    /**
     * Refit every line to {@code width}; {@code on} off (or a non-positive width) keeps one row per
     * line. Every line, even an empty one, gets at least one row.
     */
    public void rebuild(List<String> lines, boolean on, float width, Metrics metrics) {
        enabled = on && width > 0;
        // An empty document still gets one empty line and one row.
        int n = Math.max(1, lines.size());
        // The array is only reallocated when the line count changes.
        if (firstRow.length != n + 1) firstRow = new int[n + 1];
        rows = 0;
        for (int line = 0; line < n; line++) {
            firstRow[line] = rows;
            String s = line < lines.size() ? lines.get(line) : "";
            if (!enabled) {
                push(line, 0, s.length());
                continue;
            }
            int start = 0;
            // do-while, so an empty line still pushes one row (0, 0).
            do {
                int end = fit(line, s, start, width, metrics);
                push(line, start, end);
                start = end;
            } while (start < s.length());
        }
        firstRow[n] = rows;
    }

    /**
     * The char after the last that fits from {@code start}: bounded by {@code width} but always one
     * char of progress (a char wider than the pane takes a row of its own rather than stalling the
     * fit); a word extends through its trailing spaces, which stay with it.
     */
    private static int fit(int line, String s, int start, float width, Metrics metrics) {
        int len = s.length();
        int col = start;
        int opportunity = -1;
        float w = 0;
        while (col < len) {
            float cw = metrics.charWidth(line, col);
            // col > start forces at least one char per row, so fit always moves forward.
            if (w + cw > width && col > start) break;
            w += cw;
            col++;

            // A break point is the first non-blank after a run of blanks. In "ab  cd" it is col 4,
            // so the spaces stay on the earlier row.
            if (col < len && breakable(s.charAt(col - 1)) && !breakable(s.charAt(col))) {
                opportunity = col;
            }
        }
        // If the rest of the line fits, the row runs to the line end.
        if (col >= len) return len;
        // Example: in "foo barbaz", if the width runs out inside "barbaz", the row is "foo " and
        // the next starts at 4. With no break point past start, the row breaks hard at col.
        return opportunity > start ? opportunity : col;
    }

    private static boolean breakable(char c) {
        return c == ' ' || c == '\t';
    }

    private void push(int line, int start, int end) {
        if (rows == rowLine.length) {
            // Capacity grows to at least 32, then doubles, and all three arrays stay the same
            // length.
            int cap = Math.max(32, rows * 2);
            rowLine = Arrays.copyOf(rowLine, cap);
            rowStart = Arrays.copyOf(rowStart, cap);
            rowEnd = Arrays.copyOf(rowEnd, cap);
        }
        rowLine[rows] = line;
        rowStart[rows] = start;
        rowEnd[rows] = end;
        rows++;
    }

    private int clamp(int row) {
        // Row is clamped into [0, rows - 1].
        return row < 0 ? 0 : Math.min(row, Math.max(0, rows - 1));
    }
}
