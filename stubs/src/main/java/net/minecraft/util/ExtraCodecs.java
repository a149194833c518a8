// Stand-in for Minecraft's extra codecs: JSON passthrough and bounded numbers.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.minecraft.resources.RegistryOps;

import org.joml.Vector3f;

public final class ExtraCodecs {
    /** Any value, held as a JSON tree. */
    public static final Codec<JsonElement> JSON = new Codec<>() {
        @Override
        public <T> DataResult<Pair<JsonElement, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(ops.convertTo(JsonOps.INSTANCE, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(JsonElement input, DynamicOps<T> ops, T prefix) {
            DynamicOps<T> target = ops instanceof RegistryOps<T> registryOps ? registryOps.delegate() : ops;
            return DataResult.success(JsonOps.INSTANCE.convertTo(target, input));
        }

        @Override
        public String toString() {
            return "Json";
        }
    };
    /** {@code [x, y, z]}. */
    public static final Codec<Vector3f> VECTOR3F = Codec.FLOAT.listOf().comapFlatMap(
            l -> l.size() == 3 ? DataResult.success(new Vector3f(l.get(0), l.get(1), l.get(2)))
                    : DataResult.error(() -> "Vector needs 3 elements: " + l),
            v -> List.of(v.x(), v.y(), v.z()));
    public static final Codec<Integer> NON_NEGATIVE_INT = Codec.intRange(0, Integer.MAX_VALUE);
    public static final Codec<Integer> POSITIVE_INT = Codec.intRange(1, Integer.MAX_VALUE);

    public static <T> Codec<List<T>> nonEmptyList(Codec<List<T>> codec) {
        return codec.validate(list -> list.isEmpty() ? DataResult.error(() -> "List must have contents") : DataResult.success(list));
    }

    private ExtraCodecs() {
    }
}
