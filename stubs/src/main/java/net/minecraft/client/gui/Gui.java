// Stand-in for the game's in-game HUD: holds the chat and the mods' HUD layers, shows overlay messages, and reaches the toasts and the open screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.GuiLayer;

import org.jetbrains.annotations.Nullable;

public class Gui {

    private final ChatComponent chat = new ChatComponent();
    private final List<GuiLayer> layers = new ArrayList<>();

    public void addLayers(List<GuiLayer> added) {
        layers.addAll(added);
    }

    /** Draws one frame of the HUD: every layer in turn. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (GuiLayer layer : layers) {
            layer.render(graphics, deltaTracker);
        }
    }

    /** Shows a message above the hotbar; printed as an "[overlay]" line. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        System.out.println("[overlay] " + message.getString());
    }

    /** The HUD layers the mods registered, in drawing order. */
    public List<GuiLayer> getLayers() {
        return List.copyOf(layers);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public ToastManager toastManager() {
        return Minecraft.getInstance().getToastManager();
    }

    @Nullable
    public Screen screen() {
        return Minecraft.getInstance().screen;
    }

    public void setScreen(@Nullable Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }
}
