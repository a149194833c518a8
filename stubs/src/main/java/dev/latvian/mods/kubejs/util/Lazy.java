// Stand-in for KubeJS's lazy value: computed on the first get, then kept.
package dev.latvian.mods.kubejs.util;

import java.util.function.Supplier;

public final class Lazy<T> implements Supplier<T> {
    private final Supplier<T> factory;
    private T value;
    private boolean done;

    private Lazy(Supplier<T> factory) {
        this.factory = factory;
    }

    public static <T> Lazy<T> of(Supplier<T> factory) {
        return new Lazy<>(factory);
    }

    @Override
    public synchronized T get() {
        if (!done) {
            value = factory.get();
            done = true;
        }
        return value;
    }
}
