// Stand-in for KubeJS's `ParticleOptions` script binding (ParticleOptionsWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class ParticleOptionsWrapper {
    private ParticleOptionsWrapper() {
    }
}
