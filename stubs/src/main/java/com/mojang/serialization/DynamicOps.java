// Stand-in for DataFixerUpper's format operations: builds and reads values of one data format (JSON).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Adds {@code key: value} to a map (or to empty), giving the new map. */
    DataResult<T> mergeToMap(T map, T key, T value);

    /** Adds {@code value} to a list (or to empty), giving the new list. */
    DataResult<T> mergeToList(T list, T value);

    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(stream -> {
            Map<String, Pair<T, T>> byName = new LinkedHashMap<>();
            stream.forEach(p -> getStringValue(p.getFirst()).result().ifPresent(k -> byName.put(k, p)));
            return MapLike.of(this, byName);
        });
    }

    default DataResult<List<T>> getList(T input) {
        return getStream(input).map(s -> s.collect(Collectors.toList()));
    }

    /** Adds the entries; no entries onto the empty value is an empty map, as every format here makes it. */
    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        if (values.isEmpty() && Objects.equals(map, empty())) {
            return DataResult.success(createMap(Stream.empty()));
        }
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) {
            result = result.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        }
        return result;
    }

    /** Appends the values; an empty list onto the empty value is an empty list, as every format here makes it. */
    default DataResult<T> mergeToList(T list, List<T> values) {
        if (values.isEmpty() && Objects.equals(list, empty())) {
            return DataResult.success(createList(Stream.empty()));
        }
        DataResult<T> result = DataResult.success(list);
        for (T v : values) {
            result = result.flatMap(l -> mergeToList(l, v));
        }
        return result;
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElseGet(Stream::empty).map(e -> convertTo(outOps, e)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElseGet(Stream::empty)
                .map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
    }
}
