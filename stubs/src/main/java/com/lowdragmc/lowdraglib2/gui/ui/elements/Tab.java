// Stand-in for LDLib2's tab header of a tab view: a text child and a handler run when the tab is selected.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Tab extends UIElement {
    public final TextElement text = new Label();
    @Nullable
    private Runnable onTabSelected;

    public Tab() {
        addChild(text);
    }

    public Tab setText(Component text) {
        this.text.setText(text);
        return this;
    }

    public Tab setOnTabSelected(@Nullable Runnable onTabSelected) {
        this.onTabSelected = onTabSelected;
        return this;
    }

    /** Runs the selection handler; the tab view calls it when a click selects this tab. */
    void selected() {
        if (onTabSelected != null) {
            onTabSelected.run();
        }
    }
}
