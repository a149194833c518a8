// Stand-in for Minecraft's component patch: values set on a stack and components removed from its item's defaults.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.RecordBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** {@code {"minecraft:custom_name": …, "!minecraft:food": {}}}: set values, and removals marked with '!'. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
                StringBuilder errors = new StringBuilder();
                entries.forEach(p -> {
                    String key = ops.getStringValue(p.getFirst()).result().orElse("");
                    boolean removed = key.startsWith("!");
                    Identifier id = Identifier.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null || type.isTransient()) {
                        errors.append("Unknown component type: ").append(key).append("; ");
                    } else if (removed) {
                        map.put(type, Optional.empty());
                    } else {
                        DataResult<?> value = type.codecOrThrow().parse(ops, p.getSecond());
                        value.error().ifPresent(e -> errors.append(key).append(": ").append(e.message()).append("; "));
                        value.result().ifPresent(v -> map.put(type, Optional.of(v)));
                    }
                });
                if (errors.length() > 0) {
                    String message = errors.toString();
                    return DataResult.error(() -> message);
                }
                return DataResult.success(Pair.of(new DataComponentPatch(map), input));
            });
        }

        @Override
        public <T> DataResult<T> encode(DataComponentPatch input, DynamicOps<T> ops, T prefix) {
            RecordBuilder<T> builder = ops.mapBuilder();
            input.map.forEach((type, value) -> {
                String key = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                if (value.isEmpty()) {
                    builder.add("!" + key, ops.emptyMap());
                } else if (!type.isTransient()) {
                    builder.add(key, encodeValue(type, value.get(), ops));
                }
            });
            return builder.build(prefix);
        }

        @SuppressWarnings("unchecked")
        private <V, T> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
            return type.codecOrThrow().encodeStart(ops, (V) value);
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public Map<DataComponentType<?>, Optional<?>> entries() {
        return map;
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return map.entrySet();
    }

    /** The value set for the type, empty when the patch removes it, null when the patch leaves it alone. */
    @Nullable
    public Optional<?> getPatch(DataComponentType<?> type) {
        return map.get(type);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /** This patch without the types the predicate picks. */
    public DataComponentPatch forget(Predicate<DataComponentType<?>> drop) {
        Map<DataComponentType<?>, Optional<?>> kept = new LinkedHashMap<>(map);
        kept.keySet().removeIf(drop);
        return new DataComponentPatch(kept);
    }

    /** The values the patch sets, and the types it removes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SplitResult split() {
        List<TypedDataComponent<?>> added = new ArrayList<>();
        Set<DataComponentType<?>> removed = new LinkedHashSet<>();
        map.forEach((type, value) -> {
            if (value.isPresent()) {
                added.add(new TypedDataComponent(type, value.get()));
            } else {
                removed.add(type);
            }
        });
        return new SplitResult(List.copyOf(added), Set.copyOf(removed));
    }

    /**
     * This stub gives the added values as a list of typed components, where Minecraft's
     * SplitResult holds them as a DataComponentMap.
     */
    public record SplitResult(List<TypedDataComponent<?>> added, Set<DataComponentType<?>> removed) {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && map.equals(p.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + map;
    }
}
