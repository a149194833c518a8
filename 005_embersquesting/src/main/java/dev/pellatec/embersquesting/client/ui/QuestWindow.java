package dev.pellatec.embersquesting.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * The quest screen waiting behind another screen: a link prompt or the chat opened from a
 * description takes the window for a moment, and the quest screen, its UI kept, comes back
 * after. Restyling reaches it there too.
 */
public final class QuestWindow {
    @Nullable
    private static QuestScreen waiting;

    private QuestWindow() {
    }

    /** The quest screen set aside while another screen is shown; null when none is. */
    @Nullable
    public static QuestScreen screen() {
        Screen shown = Minecraft.getInstance().screen;
        if (waiting != null && (shown == null || shown instanceof QuestScreen)) waiting = null;
        return waiting;
    }

    /** A quest screen gave the window to another screen. */
    static void setAside(QuestScreen screen) {
        waiting = screen;
    }
}
