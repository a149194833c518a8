// Stand-in for KubeJS's `RotationAxis` script binding (RotationAxis); callers only reach the class by name.
package dev.latvian.mods.kubejs.util;

public final class RotationAxis {
    private RotationAxis() {
    }
}
