// Stand-in for DataFixerUpper's Java object format: numbers, strings, booleans, lists and maps as plain Java values.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.datafixers.util.Unit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class JavaOps implements DynamicOps<Object> {
    public static final JavaOps INSTANCE = new JavaOps();

    private JavaOps() {
    }

    @Override
    public Object empty() {
        return Unit.INSTANCE;
    }

    @Override
    public Object createNumeric(Number value) {
        return value;
    }

    @Override
    public Object createString(String value) {
        return value;
    }

    @Override
    public Object createBoolean(boolean value) {
        return value;
    }

    @Override
    public Object createList(Stream<Object> input) {
        return input.toList();
    }

    @Override
    public Object createMap(Stream<Pair<Object, Object>> map) {
        Map<Object, Object> out = new LinkedHashMap<>();
        map.forEach(p -> out.put(p.getFirst(), p.getSecond()));
        return out;
    }

    @Override
    public DataResult<Number> getNumberValue(Object input) {
        if (input instanceof Number n) {
            return DataResult.success(n);
        }
        if (input instanceof Boolean b) {
            return DataResult.success(b ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Object input) {
        return input instanceof Boolean b ? DataResult.success(b) : getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    @Override
    public DataResult<String> getStringValue(Object input) {
        return input instanceof String s ? DataResult.success(s) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Object>> getStream(Object input) {
        return input instanceof List<?> l ? DataResult.success(l.stream().map(o -> (Object) o))
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Object, Object>>> getMapValues(Object input) {
        return input instanceof Map<?, ?> m ? DataResult.success(m.entrySet().stream().map(e -> Pair.of((Object) e.getKey(), (Object) e.getValue())))
                : DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public DataResult<Object> mergeToMap(Object map, Object key, Object value) {
        if (map != empty() && !(map instanceof Map<?, ?>)) {
            return DataResult.error(() -> "Not a map: " + map, map);
        }
        Map<Object, Object> out = new LinkedHashMap<>(map instanceof Map<?, ?> m ? m : Map.of());
        out.put(key, value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Object> mergeToList(Object list, Object value) {
        if (list != empty() && !(list instanceof List<?>)) {
            return DataResult.error(() -> "Not a list: " + list, list);
        }
        List<Object> out = new ArrayList<>(list instanceof List<?> l ? l : List.of());
        out.add(value);
        return DataResult.success(out);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Object input) {
        if (input == Unit.INSTANCE) {
            return outOps.empty();
        }
        if (input instanceof Map<?, ?>) {
            return convertMap(outOps, input);
        }
        if (input instanceof List<?>) {
            return convertList(outOps, input);
        }
        if (input instanceof String s) {
            return outOps.createString(s);
        }
        if (input instanceof Boolean b) {
            return outOps.createBoolean(b);
        }
        return switch (input) {
            case Byte b -> outOps.createByte(b);
            case Short s -> outOps.createShort(s);
            case Integer i -> outOps.createInt(i);
            case Long l -> outOps.createLong(l);
            case Float f -> outOps.createFloat(f);
            case Double d -> outOps.createDouble(d);
            case Number n -> outOps.createNumeric(n);
            default -> throw new IllegalStateException("Not a Java value: " + input);
        };
    }
}
