package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of ingredient cells as a shaped recipe: the pattern rows trimmed to the filled area, and
 * the key from each symbol to its ingredient. Equal cells share a symbol; symbols are A, B, C, …
 * in reading order, and an empty cell is a space.
 */
public record ShapedPattern(List<String> pattern, Map<Character, String> key) {

    /** A 3×3 grid, row by row. */
    public static ShapedPattern of(String[] grid) {
        return ofGrid(grid, 3, 3);
    }

    /** A {@code w × h} grid, row by row; null and blank cells are empty. */
    public static ShapedPattern ofGrid(String[] grid, int w, int h) {
        int top = h, bottom = -1, left = w, right = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (filled(grid, y * w + x)) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        Map<String, Character> symbols = new LinkedHashMap<>();
        Map<Character, String> key = new LinkedHashMap<>();
        List<String> pattern = new ArrayList<>();
        for (int y = top; y <= bottom; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = left; x <= right; x++) {
                int i = y * w + x;
                if (!filled(grid, i)) {
                    row.append(' ');
                    continue;
                }
                char c = symbols.computeIfAbsent(grid[i], s -> (char) ('A' + symbols.size()));
                key.putIfAbsent(c, grid[i]);
                row.append(c);
            }
            pattern.add(row.toString());
        }
        return new ShapedPattern(List.copyOf(pattern), key);
    }

    private static boolean filled(String[] grid, int i) {
        return i < grid.length && grid[i] != null && !grid[i].isBlank();
    }
}
