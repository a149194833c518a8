// Stand-in for DataFixerUpper's map view: the entries of one map value, looked up by key.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface MapLike<T> {
    @Nullable
    T get(String key);

    static <T> MapLike<T> of(DynamicOps<T> ops, Map<String, Pair<T, T>> byName) {
        return new MapLike<>() {
            @Override
            public T get(String key) {
                Pair<T, T> p = byName.get(key);
                return p == null ? null : p.getSecond();
            }

            @Override
            public String toString() {
                return "MapLike" + byName.values();
            }
        };
    }
}
