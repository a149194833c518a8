// Stand-in for KubeJS's `ID` script binding (ID); callers only reach the class by name.
package dev.latvian.mods.kubejs.util;

public final class ID {
    private ID() {
    }
}
