// Stand-in for Minecraft's component type with its value.
package net.minecraft.core.component;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
    public <V> DataResult<V> encodeValue(DynamicOps<V> ops) {
        return type.codecOrThrow().encodeStart(ops, value);
    }
}
