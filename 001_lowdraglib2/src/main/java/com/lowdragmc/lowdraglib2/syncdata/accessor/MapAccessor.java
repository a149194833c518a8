/*
 * Keeps a map in sync through one accessor for keys and one for values. Marks are a LinkedHashMap
 * from each key to its value's mark, so an added, removed or changed entry counts as a change,
 * with keys matched by the map's own equals and hashCode. Encoding turns each entry into a small
 * map with a key field and, unless the value encodes as empty, a value field. Streaming writes a
 * VarInt count, then key and value pairs. Decoding and reading collect the entries in a fresh
 * LinkedHashMap, and fill then copies them into the current map or a new one from the factory.
 */
package com.lowdragmc.lowdraglib2.syncdata.accessor;

import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An accessor for maps of any key type: encoded as a list of {@code {key, value}} entries, so keys need not be
 * strings. The map is filled in place, and each value is read into the one its key had.
 */
final class MapAccessor<K, V> implements IAccessor<Map<K, V>> {
    /**
     * Field names inside each encoded entry; decode looks entries up by these same strings.
     */
    private static final String KEY = "key";
    private static final String VALUE = "value";

    private final IAccessor<K> key;
    private final IAccessor<V> value;
    private final Supplier<Map<K, V>> factory;

    MapAccessor(IAccessor<K> key, IAccessor<V> value, Supplier<Map<K, V>> factory) {
        this.key = key;
        this.value = value;
        this.factory = factory;
    }

    @Override
    @NotNull
    public Object obtainManagedMark(@NotNull Map<K, V> map) {
        Map<K, Object> marks = new LinkedHashMap<>();
        map.forEach((k, v) -> marks.put(k, value.obtainManagedMark(v)));
        return marks;
    }

    @Override
    public boolean areDifferent(@NotNull Object managedMark, @NotNull Map<K, V> map) {
        Map<?, ?> marks = (Map<?, ?>) managedMark;
        // Equal sizes plus every key of the map being present in the marks means the two key sets
        // are equal, so no reverse check is needed.
        if (marks.size() != map.size()) {
            return true;
        }
        for (Map.Entry<K, V> e : map.entrySet()) {
            // A key missing from the marks is a new entry. The value's mark is compared only when
            // the key is there.
            if (!marks.containsKey(e.getKey()) || value.areDifferent(marks.get(e.getKey()), e.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <D> D encode(DynamicOps<D> ops, Map<K, V> map, boolean sync) {
        List<D> entries = new ArrayList<>(map.size());
        map.forEach((k, v) -> {
            var entry = ops.mapBuilder().add(KEY, key.encode(ops, k, sync));
            D data = value.encode(ops, v, sync);
            // A value that encodes as empty, such as a null wrapped by a nullable accessor, leaves
            // out the value field. Decode then hands the format's empty value back in its place,
            // so an entry for key k with a null value encodes as just {key: k} and still
            // round-trips.
            if (!ops.empty().equals(data)) {
                entry.add(VALUE, data);
            }
            entries.add(entry.build(ops.empty()).getOrThrow());
        });
        return ops.createList(entries.stream());
    }

    @Override
    public <D> Map<K, V> decode(DynamicOps<D> ops, D data, @Nullable Map<K, V> current, boolean sync) {
        Map<K, V> values = new LinkedHashMap<>();
        for (D item : ops.getList(data).getOrThrow()) {
            MapLike<D> entry = ops.getMap(item).getOrThrow();
            D keyData = entry.get(KEY);
            // An entry with no key field is skipped rather than failing the whole map.
            if (keyData == null) {
                continue;
            }
            // Keys decode with no current value. The previous value is then found in current by an
            // equal key, so a value changed in place is written into the object it had.
            K k = key.decode(ops, keyData, null, sync);
            D valueData = entry.get(VALUE);
            V previous = current == null ? null : current.get(k);
            V v;
            try {
                v = value.decode(ops, valueData == null ? ops.empty() : valueData, previous, sync);
            } catch (RuntimeException e) {
                // A value that fails to decode is kept as null under its key, so the entry
                // survives.
                v = null;
            }
            // If the same key appears twice, the later entry replaces the earlier one.
            values.put(k, v);
        }
        return fill(current, values);
    }

    @Override
    public void write(RegistryFriendlyByteBuf buf, Map<K, V> map) {
        VarInt.write(buf, map.size());
        map.forEach((k, v) -> {
            key.write(buf, k);
            value.write(buf, v);
        });
    }

    @Override
    public Map<K, V> read(RegistryFriendlyByteBuf buf, @Nullable Map<K, V> current) {
        int size = VarInt.read(buf);
        Map<K, V> values = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            K k = key.read(buf, null);
            // Unlike decode, a failing key or value read is not caught here and ends the whole
            // read.
            values.put(k, value.read(buf, current == null ? null : current.get(k)));
        }
        return fill(current, values);
    }

    /** Puts the entries into the current map, or into a new one when there is none or it cannot change. */
    private Map<K, V> fill(@Nullable Map<K, V> current, Map<K, V> values) {
        if (current != null) {
            try {
                // All entries were collected before this clear, so the current.get lookups above
                // still saw the old values.
                current.clear();
                current.putAll(values);
                return current;
            } catch (UnsupportedOperationException e) {
                // An unmodifiable map is replaced.
            }
        }
        Map<K, V> created = factory.get();
        created.putAll(values);
        return created;
    }
}
