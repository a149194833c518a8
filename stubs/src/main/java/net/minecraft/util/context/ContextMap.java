// Stand-in for Minecraft's context map: typed values by key.
package net.minecraft.util.context;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ContextMap {
    private ContextMap(Map<ContextKey<?>, Object> params) {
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
