// Stand-in for LDLib2's styled line of code: its runs of styled text in order.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor;

import java.util.List;

public record StyledLine(List<StyledText> text) {
}
