// Stand-in for LDLib2's styled run of code text: the text and its style.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor;

import net.minecraft.network.chat.Style;

public record StyledText(String text, Style style) {
}
