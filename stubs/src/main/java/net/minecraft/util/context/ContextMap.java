// Stand-in for Minecraft's context map: typed values by key.
package net.minecraft.util.context;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.Nullable;

public final class ContextMap {
    private final Map<ContextKey<?>, Object> params;

    private ContextMap(Map<ContextKey<?>, Object> params) {
        this.params = params;
    }

    public boolean has(ContextKey<?> key) {
        return params.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrThrow(ContextKey<T> key) {
        T value = (T) params.get(key);
        if (value == null) {
            throw new NoSuchElementException(key.name().toString());
        }
        return value;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) {
        return (T) params.get(key);
    }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> params = new IdentityHashMap<>();

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        public ContextMap create() {
            return new ContextMap(new IdentityHashMap<>(params));
        }
    }
}
