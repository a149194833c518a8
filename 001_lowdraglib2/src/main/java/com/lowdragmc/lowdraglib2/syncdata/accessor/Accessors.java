/*
 * forField is the entry point. It sends primitive fields straight to forType, codec-annotated
 * fields to forCodec, and every other field to forType, and it wraps non-primitive results in
 * NullableAccessor. forType resolves a declared type in a fixed order: exact direct classes,
 * arrays, collections, maps, managed objects, ValueIOSerializable values, enums, then items,
 * blocks and fluids. It recurses into element, key and value types. The direct table is filled
 * once by the static block and only read after that; enum accessors are built on first ask and
 * cached.
 */
package com.lowdragmc.lowdraglib2.syncdata.accessor;

import com.lowdragmc.lowdraglib2.syncdata.IManaged;
import com.lowdragmc.lowdraglib2.syncdata.accessor.direct.CustomDirectAccessor;
import com.lowdragmc.lowdraglib2.syncdata.accessor.readonly.ValueIOSerializableReadOnlyAccessor;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.mark.MarkStrategies;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Finds the accessor for a managed field from its declared type: primitives and common game values are written
 * directly, {@link ValueIOSerializable} values in place, nested {@link IManaged} objects field by field, and
 * arrays, lists, sets and maps element by element. A {@link ManagedCodec} field uses the codecs it names.
 */
public final class Accessors {
    /**
     * This one instance serves as both the reader and the writer of every ValueIOSerializable
     * accessor.
     */
    private static final ValueIOSerializableReadOnlyAccessor VALUE_IO = new ValueIOSerializableReadOnlyAccessor();
    /**
     * forType checks this exact-class table first; a boxed class and its primitive class map to
     * the same accessor.
     */
    private static final Map<Class<?>, IAccessor<?>> DIRECT = new LinkedHashMap<>();
    /**
     * Holds enum accessors by enum class. Each is built on first ask, and the map is guarded by
     * locking on itself.
     */
    private static final Map<Class<?>, IAccessor<?>> ENUMS = new LinkedHashMap<>();

    static {
        // Integers and longs travel as var-ints. Small non-negative values take one byte, while
        // negatives take the longest form: five bytes for an int and ten for a long.
        direct(Integer.class, Codec.INT, ByteBufCodecs.VAR_INT, int.class);
        direct(Long.class, Codec.LONG, ByteBufCodecs.VAR_LONG, long.class);
        direct(Float.class, Codec.FLOAT, ByteBufCodecs.FLOAT, float.class);
        direct(Double.class, Codec.DOUBLE, ByteBufCodecs.DOUBLE, double.class);
        direct(Boolean.class, Codec.BOOL, ByteBufCodecs.BOOL, boolean.class);
        direct(String.class, Codec.STRING, ByteBufCodecs.STRING_UTF8);
        // A UUID is saved as its text, and a parse error becomes a DataResult error instead of an
        // exception. It is sent as two longs, sixteen bytes.
        direct(UUID.class, Codec.STRING.comapFlatMap(Accessors::uuid, UUID::toString), StreamCodec.of((buf, uuid) -> {
            buf.writeLong(uuid.getMostSignificantBits());
            buf.writeLong(uuid.getLeastSignificantBits());
        }, buf -> new UUID(buf.readLong(), buf.readLong())));
        direct(Identifier.class, Identifier.CODEC, Identifier.STREAM_CODEC);
        // Block states, vectors and stacks are sent by wrapping their save codec in the
        // registry-aware byte-buffer adapter.
        direct(BlockState.class, BlockState.CODEC, ByteBufCodecs.fromCodecWithRegistries(BlockState.CODEC));
        // copyMark gets a function that returns a new object for a mutable value, here and for
        // Vector3f below. So later in-place changes to the field's object do not reach the copy.
        DIRECT.put(BlockPos.class, CustomDirectAccessor.builder(BlockPos.class).codec(BlockPos.CODEC)
                .streamCodec(BlockPos.STREAM_CODEC).copyMark(BlockPos::immutable).build());
        DIRECT.put(Vector3f.class, CustomDirectAccessor.builder(Vector3f.class).codec(ExtraCodecs.VECTOR3F)
                .streamCodec(ByteBufCodecs.fromCodecWithRegistries(ExtraCodecs.VECTOR3F)).copyMark(Vector3f::new).build());
        DIRECT.put(ItemStack.class, CustomDirectAccessor.builder(ItemStack.class).codec(ItemStack.OPTIONAL_CODEC)
                .streamCodec(ByteBufCodecs.fromCodecWithRegistries(ItemStack.OPTIONAL_CODEC)).codecMark().build());
        DIRECT.put(FluidStack.class, CustomDirectAccessor.builder(FluidStack.class).codec(FluidStack.OPTIONAL_CODEC)
                .streamCodec(ByteBufCodecs.fromCodecWithRegistries(FluidStack.OPTIONAL_CODEC)).codecMark().build());
    }

    private Accessors() {
    }

    /**
     * Registers one accessor under the boxed class and under each listed primitive; String, UUID
     * and the game types pass no primitives.
     */
    private static <T> void direct(Class<T> type, Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec,
                                   Class<?>... primitives) {
        var accessor = CustomDirectAccessor.builder(type).codec(codec).streamCodec(streamCodec).build();
        DIRECT.put(type, accessor);
        for (Class<?> primitive : primitives) {
            DIRECT.put(primitive, accessor);
        }
    }

    private static DataResult<UUID> uuid(String text) {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Not a UUID: " + text);
        }
    }

    /**
     * The accessor of a field; null may stand in any but a primitive field. The codec methods a {@link ManagedCodec}
     * names are looked up on the owner's class and called on the owner when not static, so such a field needs its
     * owner; no other field does.
     */
    @SuppressWarnings("unchecked")
    public static IAccessor<Object> forField(Field field, @Nullable Object owner) {
        // A primitive field can never hold null, so its accessor stays unwrapped; for example, int
        // resolves through the table to the Integer accessor.
        if (field.getType().isPrimitive()) {
            return (IAccessor<Object>) forType(field.getType());
        }
        ManagedCodec managedCodec = field.getAnnotation(ManagedCodec.class);
        // If a ManagedCodec field is resolved without an owner, requireNonNull throws a
        // NullPointerException naming owner.
        IAccessor<?> accessor = managedCodec == null ? forType(field.getGenericType())
                : forCodec(field, Objects.requireNonNull(owner, "owner"), managedCodec);
        return new NullableAccessor<>((IAccessor<Object>) accessor);
    }

    /** A codec field: its encoded form marks it, after any mark strategy that claims its value. */
    @SuppressWarnings("unchecked")
    private static IAccessor<?> forCodec(Field field, Object owner, ManagedCodec annotation) {
        Codec<Object> codec = (Codec<Object>) call(owner, annotation.value());
        // An empty streamCodec name derives the network form from the save codec; otherwise the
        // named method supplies it.
        StreamCodec<? super RegistryFriendlyByteBuf, Object> streamCodec = annotation.streamCodec().isEmpty()
                ? ByteBufCodecs.fromCodecWithRegistries(codec)
                : (StreamCodec<? super RegistryFriendlyByteBuf, Object>) call(owner, annotation.streamCodec());
        var accessor = new CustomDirectAccessor<>((Class<Object>) field.getType(), true, codec, streamCodec, null);
        return new StrategyMarked<>(accessor, MarkStrategies.orElse(accessor));
    }

    /** Calls the holder's method of that name that takes no parameters, static or on the owner. */
    private static Object call(Object owner, String name) {
        // The search starts at the owner's own class and then moves up through each superclass, so
        // a subclass method hides a same-named one above it. Interfaces are not searched.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    try {
                        // setAccessible lets private methods be called, and a static method is
                        // invoked without a receiver.
                        method.setAccessible(true);
                        return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : owner);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot call " + name + " of " + owner.getClass().getName(), e);
                    }
                }
            }
        }
        // Reached only when no class in the chain declares a matching method.
        throw new IllegalArgumentException("No method " + name + "() in " + owner.getClass().getName());
    }

    /** The accessor of values of a declared type; throws for a type no accessor covers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static IAccessor<?> forType(Type type) {
        // raw reduces generic types to a class: for example, List<String> becomes List, and the
        // wildcard ? extends Number becomes Number.
        Class<?> raw = raw(type);
        // An exact match wins before any rule below, so a subclass of a listed class does not
        // match here.
        IAccessor<?> direct = DIRECT.get(raw);
        if (direct != null) {
            return direct;
        }
        if (raw.isArray()) {
            // The generic component keeps its type arguments, so List<String>[] resolves its
            // elements as List<String>. A plain array uses its class's component type.
            Type component = type instanceof GenericArrayType array ? array.getGenericComponentType() : raw.getComponentType();
            // Primitive elements are not wrapped. int[] gets the bare Integer accessor with
            // int.class as its component, while String[] wraps each element so it can be null.
            IAccessor<?> element = raw.getComponentType().isPrimitive() ? forType(component) : new NullableAccessor<>(forType(component));
            return new ArrayAccessor(raw.getComponentType(), (IAccessor<Object>) element);
        }
        // Collections are tested before managed objects, so a class that is both is handled as a
        // collection.
        if (Collection.class.isAssignableFrom(raw)) {
            IAccessor<?> element = new NullableAccessor<>(forType(argument(type, 0)));
            // A declared set falls back to LinkedHashSet and any other collection to ArrayList,
            // both keeping order. A declared HashSet is still built as a HashSet.
            return new CollectionAccessor<>((IAccessor<Object>) element, factory(raw, Set.class.isAssignableFrom(raw) ? LinkedHashSet::new : ArrayList::new));
        }
        if (Map.class.isAssignableFrom(raw)) {
            // Map keys are not wrapped for null, unlike values. A map or collection declared
            // without type arguments throws in argument.
            IAccessor<?> key = forType(argument(type, 0));
            IAccessor<?> value = new NullableAccessor<>(forType(argument(type, 1)));
            return new MapAccessor<>((IAccessor<Object>) key, (IAccessor<Object>) value, factory(raw, LinkedHashMap::new));
        }
        if (IManaged.class.isAssignableFrom(raw)) {
            return ManagedAccessor.INSTANCE;
        }
        if (ValueIOSerializable.class.isAssignableFrom(raw)) {
            return new ReadOnlyAccessor<ValueIOSerializable>(raw, VALUE_IO, VALUE_IO);
        }
        if (raw.isEnum()) {
            synchronized (ENUMS) {
                // Built once per enum class; later lookups return the cached accessor.
                return ENUMS.computeIfAbsent(raw, e -> enumAccessor((Class) e));
            }
        }
        // Any subclass of Item, Block or Fluid maps to the whole registry, so decoding may give
        // any entry of it. A new accessor is made on each call.
        if (Item.class.isAssignableFrom(raw)) {
            return registryAccessor(BuiltInRegistries.ITEM);
        }
        if (Block.class.isAssignableFrom(raw)) {
            return registryAccessor(BuiltInRegistries.BLOCK);
        }
        if (Fluid.class.isAssignableFrom(raw)) {
            return registryAccessor(BuiltInRegistries.FLUID);
        }
        throw new IllegalArgumentException("No accessor for managed values of type " + type.getTypeName());
    }

    private static <T> IAccessor<T> registryAccessor(Registry<T> registry) {
        // The value class is given as Object because the accessor covers every entry of the
        // registry. Values are saved by registry name and travel by numeric registry id.
        return CustomDirectAccessor.builder(Accessors.<T>anyClass()).codec(registry.byNameCodec())
                .streamCodec(ByteBufCodecs.registry(registry.key())).build();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> anyClass() {
        return (Class<T>) (Class<?>) Object.class;
    }

    private static <E extends Enum<E>> IAccessor<E> enumAccessor(Class<E> type) {
        // The constants are read once and captured by both codecs.
        E[] constants = type.getEnumConstants();
        // Values are sent by ordinal as a var-int, so both sides must share the constant order,
        // and an ordinal outside the array throws when read.
        return CustomDirectAccessor.builder(type)
                .codec(Codec.STRING.comapFlatMap(name -> {
                    for (E constant : constants) {
                        if (constant.name().equals(name)) {
                            return DataResult.success(constant);
                        }
                    }
                    return DataResult.error(() -> "No " + type.getSimpleName() + " named " + name);
                }, Enum::name))
                .streamCodec(ByteBufCodecs.VAR_INT.map(i -> constants[i], Enum::ordinal))
                .build();
    }

    /** A new empty collection or map of the declared class when it can be made, else of {@code fallback}. */
    @SuppressWarnings("unchecked")
    private static <C> Supplier<C> factory(Class<?> raw, Supplier<?> fallback) {
        // Only a concrete class is tried; interfaces and abstract classes go straight to the
        // fallback.
        if (!raw.isInterface() && !Modifier.isAbstract(raw.getModifiers())) {
            try {
                // The constructor is looked up now, but the instance is made each time the
                // supplier runs. A failure then surfaces as IllegalStateException.
                var constructor = raw.getDeclaredConstructor();
                return () -> {
                    try {
                        return (C) constructor.newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot make a new " + raw.getName(), e);
                    }
                };
            } catch (NoSuchMethodException e) {
                // Falls back below.
            }
        }
        return (Supplier<C>) fallback;
    }

    private static Class<?> raw(Type type) {
        // Recurses until a class is reached. A generic array rebuilds its array class, so
        // List<String>[] becomes List[].
        return switch (type) {
            case Class<?> c -> c;
            case ParameterizedType p -> raw(p.getRawType());
            case GenericArrayType a -> raw(a.getGenericComponentType()).arrayType();
            // Only the first bound counts: ? super X has the upper bound Object, and T extends A &
            // B reduces to A.
            case WildcardType w -> raw(w.getUpperBounds()[0]);
            case TypeVariable<?> v -> raw(v.getBounds()[0]);
            default -> throw new IllegalArgumentException("Unknown type " + type);
        };
    }

    private static Type argument(Type type, int index) {
        // Index 0 is the element or key type, and index 1 is a map's value type.
        if (type instanceof ParameterizedType p) {
            return p.getActualTypeArguments()[index];
        }
        throw new IllegalArgumentException("Managed " + type.getTypeName() + " needs its element types declared");
    }

    /** A codec accessor whose marks come from the registered mark strategies first, then its own encoded form. */
    private record StrategyMarked<T>(IAccessor<T> accessor, IMarkFunction<T, Object> marks)
            implements MarkedAccessor<T> {
        /**
         * Each codec method below passes straight to the wrapped accessor; the record's marks
         * component is held alongside it.
         */
        @Override
        public <D> D encode(DynamicOps<D> ops, T value, boolean sync) {
            return accessor.encode(ops, value, sync);
        }

        @Override
        public <D> T decode(DynamicOps<D> ops, D data, @Nullable T current, boolean sync) {
            return accessor.decode(ops, data, current, sync);
        }

        @Override
        public void write(RegistryFriendlyByteBuf buf, T value) {
            accessor.write(buf, value);
        }

        @Override
        public T read(RegistryFriendlyByteBuf buf, @Nullable T current) {
            return accessor.read(buf, current);
        }
    }
}
