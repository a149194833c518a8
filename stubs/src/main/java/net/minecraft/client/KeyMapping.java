// Stand-in for the game's key binding: a bound key and the presses not yet consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class KeyMapping {

    private final String name;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
    }

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** Binds the mapping to another key, as the controls screen or options.txt does. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    /** Counts one press of the bound key; the start calls this for each key line that matches it. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Whether a key press is this mapping's key. */
    public boolean matches(KeyEvent event) {
        return !isUnbound() && event.key() == getKey().getValue();
    }

    public boolean isUnbound() {
        return key.getValue() == GLFW.GLFW_KEY_UNKNOWN;
    }

    /** The bound key's name: its letter or digit, else its key code. */
    public Component getTranslatedKeyMessage() {
        int code = key.getValue();
        if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z || code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) {
            return Component.literal(String.valueOf((char) code));
        }
        return Component.literal(String.valueOf(code));
    }

    /** Whether the bound key is held now; a key line presses and releases its key as one click, so none is held. */
    public boolean isDown() {
        return false;
    }

    public record Category(Identifier id) {
    }
}
