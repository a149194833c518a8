// Stand-in for LDLib2's client access helper: reaches the screen-side widget of a modular UI.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public final class ModularUIClientAccess {
    private ModularUIClientAccess() {
    }

    public static ModularUIWidget getWidget(ModularUI modularUI) {
        return modularUI.getWidget();
    }

    /** The modular UI a screen shows, or null. */
    @Nullable
    public static ModularUI of(@Nullable Screen screen) {
        return screen instanceof ModularUIScreen ui ? ui.getModularUI() : null;
    }
}
