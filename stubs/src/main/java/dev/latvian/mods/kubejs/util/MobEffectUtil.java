// Stand-in for KubeJS's `MobEffectUtil` script binding (MobEffectUtil); callers only reach the class by name.
package dev.latvian.mods.kubejs.util;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }
}
