package dev.pellatec.kubejsstudio.client.ui.kit;

import java.util.ArrayList;
import java.util.List;

/**
 * Line diff for the apply review: the old and new texts as one listing of unchanged, removed and
 * added lines, built from a longest common subsequence of lines.
 */
public final class DiffLines {

    /**
     * Above this many table cells (changed old lines times changed new lines) the middle block is
     * shown as removed-then-added instead of building the table, which keeps memory bounded on
     * large rewrites.
     */
    private static final long MAX_CELLS = 4_000_000L;

    /** How a line relates the two texts. */
    public enum Kind { ADD, DEL, SAME }

    /** One listed line: unchanged, only in the old text, or only in the new text. */
    public record Line(Kind kind, String text) {
    }

    /**
     * Every line of both texts in reading order. At each change, removed lines come before the
     * lines that replace them.
     */
    public static List<Line> diff(List<String> oldLines, List<String> newLines) {
        List<Line> out = new ArrayList<>(Math.max(oldLines.size(), newLines.size()));
        // The common head and tail are matched directly, so the table only covers the changed
        // middle. For a one-line edit in a long file that table is a single cell.
        int head = 0;
        int max = Math.min(oldLines.size(), newLines.size());
        while (head < max && oldLines.get(head).equals(newLines.get(head))) head++;
        int oldEnd = oldLines.size();
        int newEnd = newLines.size();
        while (oldEnd > head && newEnd > head && oldLines.get(oldEnd - 1).equals(newLines.get(newEnd - 1))) {
            oldEnd--;
            newEnd--;
        }
        for (int i = 0; i < head; i++) out.add(new Line(Kind.SAME, oldLines.get(i)));
        middle(oldLines.subList(head, oldEnd), newLines.subList(head, newEnd), out);
        for (int i = oldEnd; i < oldLines.size(); i++) out.add(new Line(Kind.SAME, oldLines.get(i)));
        return out;
    }

    /** The changed middle: an LCS walk, or a plain replace when the table would be too large. */
    private static void middle(List<String> a, List<String> b, List<Line> out) {
        int n = a.size();
        int m = b.size();
        if ((long) n * m > MAX_CELLS) {
            for (String s : a) out.add(new Line(Kind.DEL, s));
            for (String s : b) out.add(new Line(Kind.ADD, s));
            return;
        }
        // lcs[i][j] is the length of the longest common subsequence of a[i..] and b[j..], so the
        // walk below can go forwards from the top and still make optimal choices.
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = a.get(i).equals(b.get(j))
                        ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        while (i < n && j < m) {
            if (a.get(i).equals(b.get(j))) {
                out.add(new Line(Kind.SAME, a.get(i)));
                i++;
                j++;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                // On a tie the old line goes first, so a replaced block reads as its removed
                // lines followed by the added ones.
                out.add(new Line(Kind.DEL, a.get(i++)));
            } else {
                out.add(new Line(Kind.ADD, b.get(j++)));
            }
        }
        while (i < n) out.add(new Line(Kind.DEL, a.get(i++)));
        while (j < m) out.add(new Line(Kind.ADD, b.get(j++)));
    }

    private DiffLines() {
    }
}
