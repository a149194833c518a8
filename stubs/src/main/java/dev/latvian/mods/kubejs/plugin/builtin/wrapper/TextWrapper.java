// Stand-in for KubeJS's Text binding: makes literal and translated text components.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class TextWrapper {
    private TextWrapper() {
    }

    /** A component stays itself; anything else becomes its text. */
    public static Component of(Object object) {
        return object instanceof Component c ? c : Component.literal(String.valueOf(object));
    }

    public static MutableComponent translate(String key) {
        return Component.translatable(key);
    }

    public static MutableComponent translate(String key, Object... args) {
        return Component.translatable(key, args);
    }
}
