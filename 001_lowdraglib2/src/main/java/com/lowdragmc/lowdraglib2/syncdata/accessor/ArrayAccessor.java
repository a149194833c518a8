/*
 * Maps a Java array of any component type, primitives included, onto a per-element accessor
 * through java.lang.reflect.Array, so one class serves both int[] and Object[]. Marks are an
 * Object[] of element marks, compared length first and then index by index. Encoding builds a list
 * of element data, and streaming writes a VarInt length before the elements. Decoding and reading
 * share target, which reuses the caller's array only when its length matches and otherwise
 * allocates a new one of the component type.
 */
package com.lowdragmc.lowdraglib2.syncdata.accessor;

import com.mojang.serialization.DynamicOps;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An accessor for arrays, of objects or of primitives, element by element. An array of the same length is filled
 * in place; an element that does not decode keeps the array's default there, leaving the others where they were.
 */
final class ArrayAccessor implements IAccessor<Object> {
    /**
     * The element class used to allocate new arrays; for a primitive array it is the primitive
     * class, so Array.newInstance yields, for example, an int[] rather than an Integer[].
     */
    private final Class<?> component;
    private final IAccessor<Object> element;

    ArrayAccessor(Class<?> component, IAccessor<Object> element) {
        this.component = component;
        this.element = element;
    }

    @Override
    @NotNull
    public Object obtainManagedMark(@NotNull Object array) {
        int length = Array.getLength(array);
        Object[] marks = new Object[length];
        for (int i = 0; i < length; i++) {
            // Array.get boxes primitive elements, so the element accessor always receives objects.
            marks[i] = element.obtainManagedMark(Array.get(array, i));
        }
        return marks;
    }

    @Override
    public boolean areDifferent(@NotNull Object managedMark, @NotNull Object array) {
        Object[] marks = (Object[]) managedMark;
        int length = Array.getLength(array);
        // A length change counts as a change without any element being compared, and it keeps the
        // loop below within the mark array's bounds.
        if (marks.length != length) {
            return true;
        }
        for (int i = 0; i < length; i++) {
            if (element.areDifferent(marks[i], Array.get(array, i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <D> D encode(DynamicOps<D> ops, Object array, boolean sync) {
        int length = Array.getLength(array);
        List<D> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            list.add(element.encode(ops, Array.get(array, i), sync));
        }
        return ops.createList(list.stream());
    }

    @Override
    public <D> Object decode(DynamicOps<D> ops, D data, @Nullable Object current, boolean sync) {
        List<D> items = ops.getList(data).getOrThrow();
        Object array = target(current, items.size());
        for (int i = 0; i < items.size(); i++) {
            try {
                // Each element decodes against the value already at its index; if it throws, that
                // slot is not written, so it keeps whatever target left there.
                Array.set(array, i, element.decode(ops, items.get(i), Array.get(array, i), sync));
            } catch (RuntimeException e) {
                // The element keeps the array's default.
            }
        }
        return array;
    }

    @Override
    public void write(RegistryFriendlyByteBuf buf, Object array) {
        int length = Array.getLength(array);
        // The length goes first so read knows how many elements follow and whether current can be
        // reused.
        VarInt.write(buf, length);
        for (int i = 0; i < length; i++) {
            element.write(buf, Array.get(array, i));
        }
    }

    @Override
    public Object read(RegistryFriendlyByteBuf buf, @Nullable Object current) {
        int length = VarInt.read(buf);
        Object array = target(current, length);
        for (int i = 0; i < length; i++) {
            Array.set(array, i, element.read(buf, Array.get(array, i)));
        }
        return array;
    }

    private Object target(@Nullable Object current, int length) {
        // For example, a current array of length 3 with 3 incoming elements is filled in place;
        // with 4 incoming, a new array is made and current is left untouched.
        return current != null && Array.getLength(current) == length ? current : Array.newInstance(component, length);
    }
}
