// Stand-in for the game's in-game HUD: holds the chat and the mods' HUD layers, and shows overlay messages.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.GuiLayer;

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
}
