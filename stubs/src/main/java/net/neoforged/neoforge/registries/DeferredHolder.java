// Stand-in for NeoForge's deferred holder: a registry entry by id, its value looked up once registration has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /** The registered value; throws when registration has not run yet. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.getValue(key.registry());
        R value = registry == null ? null : registry.getOptional(key.identifier()).orElse(null);
        if (value == null) {
            throw new IllegalStateException("Registry entry not present: " + key.identifier());
        }
        return (T) value;
    }
}
