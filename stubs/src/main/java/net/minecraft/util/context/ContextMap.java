// Stand-in for Minecraft's context map and its builder.
package net.minecraft.util.context;

public final class ContextMap {
    private ContextMap() {
    }

    public static final class Builder {
        public <T> Builder withParameter(ContextKey<T> key, T value) {
            return this;
        }

        public ContextMap create() {
            return new ContextMap();
        }
    }
}
