// Stand-in for Minecraft's NBT format operations: codecs read and write NBT tags through these.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        return switch (value) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(value.doubleValue());
        };
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(p -> tag.put(((StringTag) p.getFirst()).value(), p.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag list -> DataResult.success(list.stream());
            case IntArrayTag array -> DataResult.success(java.util.Arrays.stream(array.values()).mapToObj(IntTag::valueOf));
            case LongArrayTag array -> DataResult.success(java.util.Arrays.stream(array.values()).mapToObj(LongTag::valueOf));
            case ByteArrayTag array -> {
                List<Tag> out = new ArrayList<>();
                for (byte b : array.values()) out.add(ByteTag.valueOf(b));
                yield DataResult.success(out.stream());
            }
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        return input instanceof CompoundTag compound
                ? DataResult.success(compound.keySet().stream().map(key -> Pair.of((Tag) StringTag.valueOf(key), compound.get(key))))
                : DataResult.error(() -> "Not a compound: " + input);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) {
            return DataResult.error(() -> "Not a compound: " + map, map);
        }
        if (!(key instanceof StringTag name)) {
            return DataResult.error(() -> "Key is not a string: " + key, map);
        }
        CompoundTag out = map instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
        out.put(name.value(), value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (!(list instanceof ListTag) && list != EndTag.INSTANCE) {
            return DataResult.error(() -> "Not a list: " + list, list);
        }
        ListTag out = list instanceof ListTag existing ? existing.copy() : new ListTag();
        out.add(value);
        return DataResult.success(out);
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            CompoundTag out = compound.copy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case EndTag end -> outOps.empty();
            case ByteTag b -> outOps.createByte(b.value());
            case NumericTag number -> outOps.createNumeric(number.box());
            case StringTag string -> outOps.createString(string.value());
            case CompoundTag compound -> convertMap(outOps, compound);
            default -> convertList(outOps, input);
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
