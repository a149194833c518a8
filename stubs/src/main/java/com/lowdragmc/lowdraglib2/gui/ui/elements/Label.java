// Stand-in for LDLib2's label: a text element.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

public class Label extends TextElement {
}
