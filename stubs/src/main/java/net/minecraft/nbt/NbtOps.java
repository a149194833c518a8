// Stand-in for Minecraft's NBT format operations.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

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
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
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
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(list.stream());
        }
        if (input instanceof ByteArrayTag a) {
            Stream.Builder<Tag> b = Stream.builder();
            for (byte v : a.values()) {
                b.add(ByteTag.valueOf(v));
            }
            return DataResult.success(b.build());
        }
        if (input instanceof IntArrayTag a) {
            Stream.Builder<Tag> b = Stream.builder();
            for (int v : a.values()) {
                b.add(IntTag.valueOf(v));
            }
            return DataResult.success(b.build());
        }
        if (input instanceof LongArrayTag a) {
            Stream.Builder<Tag> b = Stream.builder();
            for (long v : a.values()) {
                b.add(LongTag.valueOf(v));
            }
            return DataResult.success(b.build());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c) {
            return DataResult.success(c.keySet().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag k)) {
            return DataResult.error(() -> "key is not a string: " + key, map);
        }
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(k.value(), value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (!(list instanceof ListTag) && !(list instanceof EndTag)) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        ListTag out = list instanceof ListTag l ? l.copy() : new ListTag();
        out.add(value);
        return DataResult.success(out);
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag out = c.copy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked")
            U same = (U) input;
            return same;
        }
        if (input instanceof EndTag) {
            return outOps.empty();
        }
        if (input instanceof ByteTag b) {
            return outOps.createByte(b.value());
        }
        if (input instanceof ShortTag s) {
            return outOps.createShort(s.value());
        }
        if (input instanceof IntTag i) {
            return outOps.createInt(i.value());
        }
        if (input instanceof LongTag l) {
            return outOps.createLong(l.value());
        }
        if (input instanceof FloatTag f) {
            return outOps.createFloat(f.value());
        }
        if (input instanceof DoubleTag d) {
            return outOps.createDouble(d.value());
        }
        if (input instanceof StringTag s) {
            return outOps.createString(s.value());
        }
        if (input instanceof CompoundTag) {
            return convertMap(outOps, input);
        }
        return convertList(outOps, input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
