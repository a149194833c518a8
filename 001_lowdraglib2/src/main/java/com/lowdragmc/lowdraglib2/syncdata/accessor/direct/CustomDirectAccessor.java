package com.lowdragmc.lowdraglib2.syncdata.accessor.direct;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.syncdata.accessor.IAccessor;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JavaOps;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An accessor for values that are replaced rather than changed in place, through a codec and a stream codec.
 * <p>
 * Its mark is, by choice: the value's encoded form ({@code codecMark}), so a value changed in place is noticed
 * without the mark sharing any of its state; a copy made by {@code copyMark}, compared by equality; or else the value
 * itself, compared by equality, which suits immutable values.
 */
public class CustomDirectAccessor<T> implements IAccessor<T> {
    private final Class<T> type;
    private final boolean codecMark;
    private final Codec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
    @Nullable
    private final UnaryOperator<T> copyMark;

    public CustomDirectAccessor(Class<T> type, boolean codecMark, Codec<T> codec,
                                StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec, @Nullable UnaryOperator<T> copyMark) {
        this.type = type;
        this.codecMark = codecMark;
        this.codec = codec;
        this.streamCodec = streamCodec;
        this.copyMark = copyMark;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    /** The encoded form of a value, as a mark: the encoding may be the format's empty value, so it is wrapped. */
    private record Encoded(@Nullable Object data) {
    }

    private Encoded encoded(T value) {
        var ops = Platform.getFrozenRegistry().createSerializationContext(JavaOps.INSTANCE);
        var result = codec.encodeStart(ops, value);
        return new Encoded(comparable(result.result().orElseGet(() -> result.error().map(e -> e.message()).orElse(null))));
    }

    /** Turns int and long arrays, also within lists and maps, into lists, so that equality compares contents. */
    @Nullable
    private static Object comparable(@Nullable Object data) {
        if (data instanceof int[] ints) {
            return Arrays.stream(ints).boxed().toList();
        }
        if (data instanceof long[] longs) {
            return Arrays.stream(longs).boxed().toList();
        }
        if (data instanceof List<?> list) {
            return list.stream().map(CustomDirectAccessor::comparable).toList();
        }
        if (data instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(comparable(k), comparable(v)));
            return copy;
        }
        return data;
    }

    @Override
    @NotNull
    public Object obtainManagedMark(@NotNull T value) {
        if (codecMark) {
            return encoded(value);
        }
        return copyMark != null ? copyMark.apply(value) : value;
    }

    @Override
    public boolean areDifferent(@NotNull Object managedMark, @NotNull T value) {
        return codecMark ? !managedMark.equals(encoded(value)) : !Objects.equals(managedMark, value);
    }

    /** A subclass's own {@link #areDifferent} decides; otherwise the encoding is made once for both steps. */
    @Override
    @Nullable
    public Object updateMark(@NotNull Object managedMark, @NotNull T value) {
        if (getClass() != CustomDirectAccessor.class || !codecMark) {
            return IAccessor.super.updateMark(managedMark, value);
        }
        Encoded now = encoded(value);
        return now.equals(managedMark) ? null : now;
    }

    @Override
    public <D> D encode(DynamicOps<D> ops, T value, boolean sync) {
        return codec.encodeStart(ops, value).getOrThrow();
    }

    @Override
    public <D> T decode(DynamicOps<D> ops, D data, @Nullable T current, boolean sync) {
        return codec.parse(ops, data).getOrThrow();
    }

    @Override
    public void write(RegistryFriendlyByteBuf buf, T value) {
        streamCodec.encode(buf, value);
    }

    @Override
    public T read(RegistryFriendlyByteBuf buf, @Nullable T current) {
        return streamCodec.decode(buf);
    }

    @Override
    public String toString() {
        return "CustomDirectAccessor[" + type.getSimpleName() + "]";
    }

    /** Builds an accessor; the mark settings may come in any order, the last one given counting. */
    public static final class Builder<T> {
        private final Class<T> type;
        @Nullable
        private Codec<T> codec;
        @Nullable
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private boolean codecMark;
        @Nullable
        private UnaryOperator<T> copyMark;

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> codec(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> streamCodec(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /** Marks values by their encoded form. */
        public Builder<T> codecMark() {
            this.codecMark = true;
            this.copyMark = null;
            return this;
        }

        /** Marks values by a copy that {@code copy} makes. */
        public Builder<T> copyMark(UnaryOperator<T> copy) {
            this.copyMark = copy;
            this.codecMark = false;
            return this;
        }

        public CustomDirectAccessor<T> build() {
            return new CustomDirectAccessor<>(type, codecMark,
                    Objects.requireNonNull(codec, "codec"), Objects.requireNonNull(streamCodec, "streamCodec"), copyMark);
        }
    }
}
