// Stand-in for LDLib2's UI editor: the id of its menu window.
package com.lowdragmc.lowdraglib2.gui.editor;

import net.minecraft.resources.Identifier;

public final class UIEditor {
    public static final Identifier WINDOW_ID = Identifier.fromNamespaceAndPath("ldlib2", "ui_editor");

    private UIEditor() {
    }
}
