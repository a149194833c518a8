// Stand-in for DataFixerUpper's map view: the entries of one map value, in order or looked up by key.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public interface MapLike<T> {
    @Nullable
    T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> of(DynamicOps<T> ops, Map<String, Pair<T, T>> byName) {
        return new MapLike<>() {
            @Override
            public T get(String key) {
                Pair<T, T> p = byName.get(key);
                return p == null ? null : p.getSecond();
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return byName.values().stream();
            }

            @Override
            public String toString() {
                return "MapLike" + byName.values();
            }
        };
    }
}
