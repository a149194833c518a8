// Stand-in for KubeJS's `JsonIO` script binding (JsonIO); callers only reach the class by name.
package dev.latvian.mods.kubejs.util;

public final class JsonIO {
    private JsonIO() {
    }
}
