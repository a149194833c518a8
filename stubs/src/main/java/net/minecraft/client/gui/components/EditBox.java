// Stand-in for the game's text box widget: it takes typed input while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;

public class EditBox implements GuiEventListener {
    private boolean focused;

    public boolean canConsumeInput() {
        return focused;
    }
}
