// Stand-in for DataFixerUpper's result: a value, or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Keeps the value, a lazy message and a partial flag in one class; unlike DataFixerUpper's
 * DataResult it carries no Lifecycle, and members such as apply2, promotePartial and setLifecycle
 * do not exist here.
 */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;
    private final boolean hasValue;

    private DataResult(R value, Supplier<String> message, boolean hasValue) {
        this.value = value;
        this.message = message;
        this.hasValue = hasValue;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null, true);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message, false);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, message, true);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<R> resultOrPartial() {
        return hasValue ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return message == null ? Optional.empty() : Optional.of(new Error<>(message, hasValue ? Optional.ofNullable(value) : Optional.empty()));
    }

    public DataResult<R> ifError(Consumer<Error<R>> action) {
        error().ifPresent(action);
        return this;
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (message != null) {
            throw exception.apply(message.get());
        }
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return new DataResult<>(hasValue ? function.apply(value) : null, message, hasValue);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (!hasValue) {
            return new DataResult<>(null, message, false);
        }
        DataResult<T> next = function.apply(value);
        if (message == null) {
            return next;
        }
        Supplier<String> merged = next.message == null ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.value, merged, next.hasValue);
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        return message == null ? this : new DataResult<>(value, () -> function.apply(message.get()), hasValue);
    }

    @Override
    public String toString() {
        return message == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "'" + (hasValue ? ": " + value : "") + "]";
    }

    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
