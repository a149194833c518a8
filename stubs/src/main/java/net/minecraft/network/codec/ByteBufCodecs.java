// Stand-in for Minecraft's stream codecs of plain values, collections and codec-backed data (working: real bytes).
package net.minecraft.network.codec;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(FriendlyByteBuf::writeByteArray, FriendlyByteBuf::readByteArray);

    /** A codec's value as its JSON text, read and written with the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of(
                (buffer, value) -> FriendlyByteBuf.writeUtf(buffer, codec.encodeStart(
                        buffer.registryAccess().createSerializationContext(JsonOps.INSTANCE), value).getOrThrow().toString()),
                buffer -> codec.parse(buffer.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                        JsonParser.parseString(FriendlyByteBuf.readUtf(buffer))).getOrThrow());
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buffer, v));
        }, buffer -> buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty());
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buffer, value) -> {
            FriendlyByteBuf.writeVarInt(buffer, value.size());
            for (V v : value) {
                codec.encode(buffer, v);
            }
        }, buffer -> {
            int size = FriendlyByteBuf.readVarInt(buffer);
            C out = factory.apply(size);
            for (int i = 0; i < size; i++) {
                out.add(codec.decode(buffer));
            }
            return out;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return StreamCodec.of((buffer, value) -> {
            FriendlyByteBuf.writeVarInt(buffer, value.size());
            value.forEach((k, v) -> {
                keys.encode(buffer, k);
                values.encode(buffer, v);
            });
        }, buffer -> {
            int size = FriendlyByteBuf.readVarInt(buffer);
            M out = factory.apply(size);
            for (int i = 0; i < size; i++) {
                K k = keys.decode(buffer);
                out.put(k, values.decode(buffer));
            }
            return out;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buffer, value) -> FriendlyByteBuf.writeVarInt(buffer, toId.applyAsInt(value)),
                buffer -> byId.apply(FriendlyByteBuf.readVarInt(buffer)));
    }
}
