// Stand-in for LDLib2's screen of a modular UI with a container menu.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.network.chat.Component;

public class ModularUIContainerScreen extends ModularUIScreen {

    public ModularUIContainerScreen(ModularUI modularUI, Component title) {
        super(modularUI, title);
    }
}
