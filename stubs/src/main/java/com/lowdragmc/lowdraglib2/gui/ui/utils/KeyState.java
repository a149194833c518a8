// Stand-in for LDLib2's keyboard state: the modifier keys the game holds down.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import net.minecraft.client.Minecraft;

public final class KeyState {
    private KeyState() {
    }

    public static boolean isShiftDown() {
        return Minecraft.getInstance().hasShiftDown();
    }

    public static boolean isCtrlDown() {
        return Minecraft.getInstance().hasControlDown();
    }

    public static boolean isAltDown() {
        return Minecraft.getInstance().hasAltDown();
    }
}
