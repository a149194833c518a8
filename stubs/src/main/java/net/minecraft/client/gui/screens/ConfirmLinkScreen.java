// Stand-in for the game's link prompt: Enter answers yes and Escape no; the answer goes to its callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ConfirmLinkScreen extends Screen {
    private final BooleanConsumer callback;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(Component.literal(url));
        this.callback = callback;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_ESCAPE) {
            callback.accept(event.key() == GLFW.GLFW_KEY_ENTER);
            return true;
        }
        return super.keyPressed(event);
    }
}
