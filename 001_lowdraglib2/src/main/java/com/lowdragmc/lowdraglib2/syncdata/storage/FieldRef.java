/*
 * Wraps one reflectively reached field of an IManaged owner as a reference that the storage polls,
 * syncs and saves. The accessor keeps a mark of the value last seen. update() and markAsDirty()
 * replace that mark and, through changed(), set the sync and persisted flags that the field's info
 * allows. Incoming sync data and initial sync data are decoded into the current value, written
 * back only if a different object results, and then passed to the optional listener. Persisted
 * data goes through DynamicOps directly, or through a codec built on the spot for ValueOutput and
 * ValueInput, keyed by the field's name.
 */
package com.lowdragmc.lowdraglib2.syncdata.storage;

import com.lowdragmc.lowdraglib2.syncdata.IManaged;
import com.lowdragmc.lowdraglib2.syncdata.accessor.IAccessor;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A managed field of one owner, reached by reflection. Its mark is taken when the owner's storage is first used;
 * a synced field starts sync-dirty, so the first sync sends it.
 */
final class FieldRef implements IRef<Object> {
    private final IManaged owner;
    private final FieldManagedStorage.FieldInfo info;
    private final IAccessor<Object> accessor;
    /**
     * The accessor's snapshot of the value last seen; update() compares against it, so it must be
     * replaced whenever a change is reported.
     */
    private Object mark;
    /**
     * Both flags are set only by changed() and cleared only by their clear methods; volatile makes
     * a write visible to any thread that reads the flag.
     */
    private volatile boolean syncDirty;
    private volatile boolean persistedDirty;

    FieldRef(IManaged owner, FieldManagedStorage.FieldInfo info, IAccessor<Object> accessor) {
        this.owner = owner;
        this.info = info;
        this.accessor = accessor;
        // The constructor reads the field, so the owner's field must already hold its starting
        // value when this reference is made.
        this.mark = accessor.obtainManagedMark(get());
        // persistedDirty stays false, so a fresh reference does not by itself ask the owner to
        // save.
        this.syncDirty = info.synced();
    }

    @Nullable
    private Object get() {
        try {
            return info.field().get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the field; a value read into the current one in place leaves the field as it is. */
    private void set(@Nullable Object value) {
        if (value == get()) {
            return;
        }
        try {
            info.field().set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set managed field " + info.field(), e);
        }
    }

    @Override
    public Field getKey() {
        return info.field();
    }

    @Override
    public boolean isSyncDirty() {
        return syncDirty;
    }

    @Override
    public void clearSyncDirty() {
        syncDirty = false;
    }

    @Override
    public boolean isPersistedDirty() {
        return persistedDirty;
    }

    @Override
    public void clearPersistedDirty() {
        persistedDirty = false;
    }

    @Override
    public boolean update() {
        // updateMark returns null when the value still matches the mark; otherwise its result
        // becomes the mark, so the next call compares against this value.
        Object next = accessor.updateMark(mark, get());
        if (next == null) {
            return false;
        }
        mark = next;
        changed();
        return true;
    }

    @Override
    public void markAsDirty() {
        // Unlike update(), this takes a fresh mark and reports a change even if nothing differs
        // from the old mark.
        mark = accessor.obtainManagedMark(get());
        changed();
    }

    private void changed() {
        if (info.synced()) {
            syncDirty = true;
        }
        if (info.persisted()) {
            // The owner is notified on every persisted change, even when the flag was already set.
            persistedDirty = true;
            owner.notifyPersistence();
        }
    }

    @Override
    public boolean shouldSync() {
        // The condition method gets the current value, and its result is unboxed; a null return
        // throws NullPointerException, and a non-Boolean return throws ClassCastException.
        return info.condition() == null || (boolean) call(info.condition(), get());
    }

    @Override
    public void readSyncToStream(RegistryFriendlyByteBuf buf) {
        accessor.write(buf, get());
    }

    @Override
    public void writeSyncFromStream(RegistryFriendlyByteBuf buf) {
        Object old = get();
        // The accessor may read into the old object and return it; set() then skips the reflective
        // write.
        Object value = accessor.read(buf, old);
        set(value);
        // The listener runs even when the value comes back as the same object, so in-place reads
        // show up with old == value.
        updated(old, value);
    }

    @Override
    public <D> D readInitialSync(DynamicOps<D> ops) {
        // The true flag selects the sync form of the encoding; the persisted methods pass false.
        return accessor.encode(ops, get(), true);
    }

    @Override
    public <D> void writeInitialSync(DynamicOps<D> ops, D data) {
        Object old = get();
        Object value = accessor.decode(ops, data, old, true);
        set(value);
        updated(old, value);
    }

    @Override
    public <D> D readPersisted(DynamicOps<D> ops) {
        return accessor.encode(ops, get(), false);
    }

    /**
     * Unlike the two sync reads, this path calls no listener.
     */
    @Override
    public <D> void writePersisted(DynamicOps<D> ops, D data) {
        set(accessor.decode(ops, data, get(), false));
    }

    @Override
    public void save(ValueOutput output) {
        Object value = get();
        // A null value stores no key, so loading finds nothing and leaves the field as it is.
        if (value != null) {
            output.store(info.field().getName(), persistedCodec(), value);
        }
    }

    @Override
    public void load(ValueInput input) {
        input.read(info.field().getName(), persistedCodec()).ifPresent(this::set);
    }

    /** Saving and loading through the output's and input's own formats, which know their registries. */
    private Codec<Object> persistedCodec() {
        return new Codec<>() {
            @Override
            public <D> DataResult<Pair<Object, D>> decode(DynamicOps<D> ops, D input) {
                try {
                    // The whole input is consumed, so it is returned as the remainder; a
                    // RuntimeException becomes a DataResult error instead of leaving the call.
                    return DataResult.success(Pair.of(accessor.decode(ops, input, get(), false), input));
                } catch (RuntimeException e) {
                    return DataResult.error(e::toString);
                }
            }

            @Override
            public <D> DataResult<D> encode(Object input, DynamicOps<D> ops, D prefix) {
                try {
                    // The prefix is ignored; the encoded value is the whole result.
                    return DataResult.success(accessor.encode(ops, input, false));
                } catch (RuntimeException e) {
                    return DataResult.error(e::toString);
                }
            }
        };
    }

    private void updated(@Nullable Object old, @Nullable Object value) {
        if (info.listener() != null) {
            call(info.listener(), old, value);
        }
    }

    @Nullable
    private Object call(Method method, @Nullable Object... args) {
        try {
            return method.invoke(owner, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // A RuntimeException thrown by the invoked method surfaces unchanged; any other cause,
            // checked or Error, is wrapped in IllegalStateException.
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    @Override
    public String toString() {
        return "managed field " + info.field().getDeclaringClass().getSimpleName() + "." + info.field().getName();
    }
}
