// Stand-in for KubeJS's Java binding: loads a class by name if the startup class filter allows it.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

import dev.latvian.mods.kubejs.KubeJS;

public final class JavaWrapper {
    private JavaWrapper() {
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        if (!KubeJS.getStartupScriptManager().isClassAllowed(className)) {
            throw new IllegalArgumentException("Class " + className + " is not allowed by the class filter");
        }
        return Class.forName(className);
    }
}
