/*
 * Holds this mod's key mappings in one shared category and turns their raw click counts into
 * single fresh presses. Menus or tick handlers call tapped once per tick for each key, and the
 * shared held set remembers which keys were already down on the previous check. The two toggle
 * methods flip one client setting, store the new settings and show the new state as an overlay
 * message.
 */
package dev.pellatec.embersquesting.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class EqKeys {
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
            Identifier.fromNamespaceAndPath("embersquesting", "main"));
    public static final KeyMapping OPEN = new KeyMapping("key.embersquesting.open", GLFW.GLFW_KEY_K, CATEGORY);
    /**
     * A key code of -1 is GLFW's unknown key, so tracker and debug start with no key assigned.
     */
    public static final KeyMapping TRACKER = new KeyMapping("key.embersquesting.tracker", -1, CATEGORY);
    public static final KeyMapping DEBUG = new KeyMapping("key.embersquesting.debug", -1, CATEGORY);
    public static final KeyMapping LAYER_UP = new KeyMapping("key.embersquesting.layer_up", GLFW.GLFW_KEY_UP, CATEGORY);
    public static final KeyMapping LAYER_DOWN = new KeyMapping("key.embersquesting.layer_down", GLFW.GLFW_KEY_DOWN, CATEGORY);
    public static final KeyMapping PREVIEW_LEFT = new KeyMapping("key.embersquesting.preview_left", GLFW.GLFW_KEY_LEFT, CATEGORY);
    public static final KeyMapping PREVIEW_MISSING = new KeyMapping("key.embersquesting.preview_missing", GLFW.GLFW_KEY_B, CATEGORY);
    public static final KeyMapping PREVIEW_RIGHT = new KeyMapping("key.embersquesting.preview_right", GLFW.GLFW_KEY_RIGHT, CATEGORY);

    /** Keys physically held since the last tick; separates a press from a hold. */
    private static final Set<KeyMapping> held = new HashSet<>();

    private EqKeys() {}

    /**
     * True only for a fresh press: consumes all pending clicks and ignores
     * them while the key is still held from before.
     */
    public static boolean tapped(KeyMapping key) {
        // Draining every queued click keeps stale clicks from firing on a later tick.
        boolean clicked = false;
        while (key.consumeClick()) {
            clicked = true;
        }
        // A click only counts if the key was not already recorded as held: on the first tick of a
        // press this is true and the key is then added, while later clicks during the same hold
        // return false until a tick sees the key released and removes it.
        boolean fresh = clicked && !held.contains(key);
        if (key.isDown()) {
            held.add(key);
        } else {
            held.remove(key);
        }
        return fresh;
    }

    public static void toggleTracker() {
        ClientSettings settings = ClientSettings.get();
        ClientSettings.Tracker t = settings.tracker();
        boolean on = !t.enabled();
        // Rebuilds the whole Tracker record, copying every field except enabled, so a new Tracker
        // component must be added here too or this constructor call stops compiling.
        ClientSettings.set(settings.withTracker(
                new ClientSettings.Tracker(on, t.corner(), t.x(), t.y(), t.scale(), t.background(), t.max(),
                        t.bars(), t.autoPin(), t.autoUnpin())));
        Minecraft.getInstance().gui.setOverlayMessage(
                Component.translatable(on ? "embersquesting.hud.tracker_on" : "embersquesting.hud.tracker_off"), false);
    }

    public static void toggleDebug() {
        ClientSettings settings = ClientSettings.get();
        boolean on = !settings.debug().enabled();
        // Debug settings offer withEnabled, so only the flag is replaced.
        ClientSettings.set(settings.withDebug(settings.debug().withEnabled(on)));
        Minecraft.getInstance().gui.setOverlayMessage(
                Component.translatable(on ? "embersquesting.hud.debug_on" : "embersquesting.hud.debug_off"), false);
    }
}
