package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** The small marker on a row or node that has quests the player has not opened yet. */
public final class UnreadDot extends UIElement {
    public UnreadDot() {
        addClass("eq_unread");
        // The dot marks its parent; clicks go through to the row or node under it.
        setAllowHitTest(false);
    }
}
