// Stand-in for NeoForge's mod-bus event that collects the HUD layers, drawn in the order registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<GuiLayer> layers = new ArrayList<>();

    /** Adds a layer drawn above all others registered so far. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        layers.add(layer);
    }

    public List<GuiLayer> getLayers() {
        return layers;
    }
}
