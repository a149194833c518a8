// Stand-in for Minecraft's stream codecs of plain values, collections and codec-backed data (working: real bytes).
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.resources.ResourceKey;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
            (buf, value) -> new FriendlyByteBuf(buf).writeVarLong(value), buf -> new FriendlyByteBuf(buf).readVarLong());
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    /** A var-int length, then the bytes. */
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(FriendlyByteBuf::writeByteArray, FriendlyByteBuf::readByteArray);
    /** A var-int byte length, then the UTF-8 bytes. */
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buf, tag) -> new FriendlyByteBuf(buf).writeNbt(tag), buf -> new FriendlyByteBuf(buf).readNbt());

    /** Values written as NBT through their codec, with the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of((buf, value) -> {
            // The tag is wrapped in a compound under "v", so the bytes differ from the game's. The
            // game writes the bare tag, of any type, under a size limit, and reports failures as
            // encoder and decoder exceptions.
            Tag tag = codec.encodeStart(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), value).getOrThrow();
            CompoundTag wrapper = new CompoundTag();
            wrapper.put("v", tag);
            buf.writeNbt(wrapper);
        }, buf -> {
            CompoundTag wrapper = buf.readNbt();
            Tag tag = wrapper == null ? null : wrapper.get("v");
            if (tag == null) {
                throw new IllegalStateException("Missing value");
            }
            return codec.parse(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
        });
    }

    /** Registry entries written by their number in the buffer's registry. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buf, value) -> {
            int id = buf.registryAccess().lookupOrThrow(key).getId(value);
            if (id < 0) {
                throw new IllegalStateException("Unregistered value in " + key.identifier() + ": " + value);
            }
            VarInt.write(buf, id);
        }, buf -> {
            int id = VarInt.read(buf);
            T value = buf.registryAccess().lookupOrThrow(key).byId(id);
            if (value == null) {
                throw new IllegalStateException("Unknown id " + id + " in " + key.identifier());
            }
            return value;
        });
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buffer, v));
        }, buffer -> buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty());
    }

    /** A var-int count, then each element. */
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buffer, value) -> {
            VarInt.write(buffer, value.size());
            for (V v : value) {
                codec.encode(buffer, v);
            }
        }, buffer -> {
            int size = VarInt.read(buffer);
            // The count read from the stream goes straight to the factory, here and in map. The
            // game caps this initial capacity at 65536, so a huge count does not allocate up
            // front.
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
            VarInt.write(buffer, value.size());
            value.forEach((k, v) -> {
                keys.encode(buffer, k);
                values.encode(buffer, v);
            });
        }, buffer -> {
            int size = VarInt.read(buffer);
            M out = factory.apply(size);
            for (int i = 0; i < size; i++) {
                K k = keys.decode(buffer);
                out.put(k, values.decode(buffer));
            }
            return out;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buffer, value) -> VarInt.write(buffer, toId.applyAsInt(value)),
                buffer -> byId.apply(VarInt.read(buffer)));
    }
}
