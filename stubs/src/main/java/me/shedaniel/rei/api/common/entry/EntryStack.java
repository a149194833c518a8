// Stand-in for REI's entry stack: one entry of REI's list, holding its value (an item stack, a fluid, ...).
package me.shedaniel.rei.api.common.entry;

public final class EntryStack<T> {
    private final T value;

    private EntryStack(T value) {
        this.value = value;
    }

    public static <T> EntryStack<T> of(T value) {
        return new EntryStack<>(value);
    }

    public T getValue() {
        return value;
    }
}
