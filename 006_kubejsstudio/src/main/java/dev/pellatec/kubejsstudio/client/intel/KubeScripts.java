package dev.pellatec.kubejsstudio.client.intel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Triggers a client-side KubeJS script reload. Reaches {@code KubeJS#getClientScriptManager()} reflectively and
 * invokes its {@code reload}, accepting either the zero-arg form or a single resource-manager parameter.
 */
public final class KubeScripts {

    /** Reload client KubeJS scripts. Returns {@code true} if a reload was invoked (even if it threw), {@code false} otherwise. */
    public static boolean reloadClient() {
        try {
            Object manager = Class.forName("dev.latvian.mods.kubejs.KubeJS")
                    .getMethod("getClientScriptManager").invoke(null);
            // No client manager means there is nothing to reload.
            if (manager == null) return false;
            // getMethods has no defined order, so if both reload forms exist either may run; only
            // the first match is invoked.
            for (Method m : manager.getClass().getMethods()) {
                if (!m.getName().equals("reload")) continue;
                try {
                    if (m.getParameterCount() == 0) {
                        m.invoke(manager);
                        return true;
                    }
                    // isAssignableFrom also accepts a parameter typed as a supertype of
                    // ResourceManager.
                    if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(ResourceManager.class)) {
                        m.invoke(manager, Minecraft.getInstance().getResourceManager());
                        return true;
                    }
                } catch (InvocationTargetException e) {
                    // the reload itself threw (e.g. a script error) — it still ran
                    return true;
                }
            }
            // No usable reload overload was found, so nothing ran.
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private KubeScripts() {}
}
