// Stand-in for KubeJS's `JsonUtils` script binding (JsonUtils); callers only reach the class by name.
package dev.latvian.mods.kubejs.util;

public final class JsonUtils {
    private JsonUtils() {
    }
}
