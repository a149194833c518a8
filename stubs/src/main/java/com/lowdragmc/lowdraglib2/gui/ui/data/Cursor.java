// Stand-in for LDLib2's text cursor position: a line and a column.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public record Cursor(int line, int col) {
}
