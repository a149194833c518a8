// Stand-in for DataFixerUpper's record builder: collects map fields (and errors) and builds the map value.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Only fields and errors are kept: DataFixerUpper's RecordBuilder is an interface whose builders
 * also carry a Lifecycle, and this class keeps none.
 */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> fields = new LinkedHashMap<>();
    private Supplier<String> error;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        fields.put(ops.createString(key), value);
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.resultOrPartial().ifPresent(v -> add(key, v));
        value.error().ifPresent(e -> withError(e.messageSupplier()));
        return this;
    }

    public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
        key.error().ifPresent(e -> withError(e.messageSupplier()));
        value.error().ifPresent(e -> withError(e.messageSupplier()));
        key.resultOrPartial().ifPresent(k -> value.resultOrPartial().ifPresent(v -> fields.put(k, v)));
        return this;
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        result.error().ifPresent(e -> withError(e.messageSupplier()));
        return this;
    }

    private void withError(Supplier<String> message) {
        Supplier<String> old = error;
        error = old == null ? message : () -> old.get() + "; " + message.get();
    }

    /** Merges the fields into {@code prefix} (a map or empty). */
    public DataResult<T> build(T prefix) {
        DataResult<T> built = ops.mergeToMap(prefix, fields);
        if (error == null) {
            return built;
        }
        Supplier<String> message = error;
        return built.resultOrPartial().map(v -> DataResult.error(message, v)).orElseGet(() -> DataResult.error(message));
    }
}
