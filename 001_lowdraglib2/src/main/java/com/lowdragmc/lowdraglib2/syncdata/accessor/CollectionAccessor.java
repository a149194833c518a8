package com.lowdragmc.lowdraglib2.syncdata.accessor;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An accessor for lists and sets, element by element in their order. The collection is filled in place, so a
 * final field keeps its collection and each element is read into the one at its index; an element that does not
 * decode becomes null, leaving the others where they were.
 */
final class CollectionAccessor<E> implements IAccessor<Collection<E>> {
    private final IAccessor<E> element;
    private final Supplier<Collection<E>> factory;

    CollectionAccessor(IAccessor<E> element, Supplier<Collection<E>> factory) {
        this.element = element;
        this.factory = factory;
    }

    @Override
    @NotNull
    public Object obtainManagedMark(@NotNull Collection<E> value) {
        List<Object> marks = new ArrayList<>(value.size());
        for (E e : value) {
            marks.add(element.obtainManagedMark(e));
        }
        return marks;
    }

    @Override
    public boolean areDifferent(@NotNull Object managedMark, @NotNull Collection<E> value) {
        List<?> marks = (List<?>) managedMark;
        if (marks.size() != value.size()) {
            return true;
        }
        Iterator<?> mark = marks.iterator();
        for (E e : value) {
            if (element.areDifferent(mark.next(), e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <D> D encode(DynamicOps<D> ops, Collection<E> value, boolean sync) {
        List<D> list = new ArrayList<>(value.size());
        for (E e : value) {
            list.add(element.encode(ops, e, sync));
        }
        return ops.createList(list.stream());
    }

    @Override
    public <D> Collection<E> decode(DynamicOps<D> ops, D data, @Nullable Collection<E> current, boolean sync) {
        List<E> old = current == null ? List.of() : new ArrayList<>(current);
        List<E> values = new ArrayList<>();
        for (D item : ops.getList(data).getOrThrow()) {
            E previous = values.size() < old.size() ? old.get(values.size()) : null;
            E value;
            try {
                value = element.decode(ops, item, previous, sync);
            } catch (RuntimeException e) {
                value = null;
            }
            values.add(value);
        }
        return fill(current, values);
    }

    @Override
    public void write(RegistryFriendlyByteBuf buf, Collection<E> value) {
        VarInt.write(buf, value.size());
        for (E e : value) {
            element.write(buf, e);
        }
    }

    @Override
    public Collection<E> read(RegistryFriendlyByteBuf buf, @Nullable Collection<E> current) {
        List<E> old = current == null ? List.of() : new ArrayList<>(current);
        int size = VarInt.read(buf);
        List<E> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(element.read(buf, i < old.size() ? old.get(i) : null));
        }
        return fill(current, values);
    }

    /** Puts the values into the current collection, or into a new one when there is none or it cannot change. */
    private Collection<E> fill(@Nullable Collection<E> current, List<E> values) {
        if (current != null) {
            try {
                current.clear();
                current.addAll(values);
                return current;
            } catch (UnsupportedOperationException e) {
                // An unmodifiable collection is replaced.
            }
        }
        Collection<E> created = factory.get();
        created.addAll(values);
        return created;
    }
}
