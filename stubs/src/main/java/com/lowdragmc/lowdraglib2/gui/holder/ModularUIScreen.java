// Stand-in for LDLib2's screen hosting a modular UI: sizes it, ticks and renders it and passes the game's input to it.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ModularUIScreen extends Screen {
    /** The UI shown; a screen that rebuilds its UI puts the new one here. */
    public ModularUI modularUI;

    public ModularUIScreen(ModularUI modularUI, Component title) {
        super(title);
        this.modularUI = modularUI;
    }

    public ModularUI getModularUI() {
        return modularUI;
    }

    @Override
    protected void init() {
        modularUI.init(width, height);
    }

    @Override
    public void tick() {
        modularUI.tick();
    }

    /** Sends "keyDown" to the focused element (else the root); unless a listener stopped it, Escape closes. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (ModularUIClientAccess.getWidget(modularUI).keyPressed(event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return ModularUIClientAccess.getWidget(modularUI).charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return ModularUIClientAccess.getWidget(modularUI).mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return ModularUIClientAccess.getWidget(modularUI).mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return ModularUIClientAccess.getWidget(modularUI).mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public void mouseMoved(double x, double y) {
        ModularUIClientAccess.getWidget(modularUI).mouseMoved(x, y);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        modularUI.frame();
        ModularUIClientAccess.getWidget(modularUI).extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void removed() {
        modularUI.onRemoved();
    }
}
