package com.lowdragmc.lowdraglib2.syncdata.accessor;

import com.lowdragmc.lowdraglib2.syncdata.IManaged;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An accessor for nested managed objects. The object changes when it is replaced or when one of its own fields
 * changes, which looking at it notices field by field; it is encoded as a map of its saved (or synced) fields, and
 * streamed as all of its synced fields.
 */
final class ManagedAccessor implements IAccessor<IManaged> {
    static final ManagedAccessor INSTANCE = new ManagedAccessor();

    private ManagedAccessor() {
    }

    /** Looks at every non-lazy field of the nested object; true when any has changed. */
    private static boolean poll(IManaged value) {
        boolean changed = false;
        for (IRef<?> ref : value.getSyncStorage().getNonLazyFields()) {
            changed |= ref.update();
        }
        return changed;
    }

    /** The object itself; its fields' own marks are taken now, so later changes to them are seen. */
    @Override
    @NotNull
    public Object obtainManagedMark(@NotNull IManaged value) {
        value.getSyncStorage().getNonLazyFields();
        return value;
    }

    @Override
    public boolean areDifferent(@NotNull Object managedMark, @NotNull IManaged value) {
        return poll(value) || managedMark != value;
    }

    @Override
    @Nullable
    public Object updateMark(@NotNull Object managedMark, @NotNull IManaged value) {
        return areDifferent(managedMark, value) ? value : null;
    }

    @Override
    public <D> D encode(DynamicOps<D> ops, IManaged value, boolean sync) {
        var storage = value.getSyncStorage();
        var map = ops.mapBuilder();
        for (IRef<?> ref : sync ? storage.getSyncFields() : storage.getPersistedFields()) {
            D data = sync ? ref.readInitialSync(ops) : ref.readPersisted(ops);
            if (!ops.empty().equals(data)) {
                map.add(ref.getKey().getName(), data);
            }
        }
        return map.build(ops.empty()).getOrThrow();
    }

    @Override
    public <D> IManaged decode(DynamicOps<D> ops, D data, @Nullable IManaged current, boolean sync) {
        if (current == null) {
            throw new IllegalStateException("No nested managed object to read into");
        }
        MapLike<D> map = ops.getMap(data).getOrThrow();
        var storage = current.getSyncStorage();
        for (IRef<?> ref : sync ? storage.getSyncFields() : storage.getPersistedFields()) {
            D field = map.get(ref.getKey().getName());
            if (sync) {
                ref.writeInitialSync(ops, field == null ? ops.empty() : field);
            } else if (field != null) {
                ref.writePersisted(ops, field);
            }
        }
        return current;
    }

    @Override
    public void write(RegistryFriendlyByteBuf buf, IManaged value) {
        for (IRef<?> ref : value.getSyncStorage().getSyncFields()) {
            ref.readSyncToStream(buf);
        }
    }

    @Override
    public IManaged read(RegistryFriendlyByteBuf buf, @Nullable IManaged current) {
        if (current == null) {
            throw new IllegalStateException("No nested managed object to read into");
        }
        for (IRef<?> ref : current.getSyncStorage().getSyncFields()) {
            ref.writeSyncFromStream(buf);
        }
        return current;
    }
}
