package com.lowdragmc.lowdraglib2.syncdata.ref;

import com.mojang.serialization.DynamicOps;

import java.lang.reflect.Field;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * One managed field of one holder: its change marks and dirty flags, and how its value is saved, loaded, sent and
 * received. "Read" takes the field's value out to data; "write" puts data into the field.
 */
public interface IRef<T> {
    /** The field; its name is the key the value is saved and sent under. */
    Field getKey();

    boolean isSyncDirty();

    void clearSyncDirty();

    boolean isPersistedDirty();

    void clearPersistedDirty();

    /**
     * Looks at the value: when it differs from its mark, the mark is renewed, a synced field becomes sync-dirty and
     * a saved one persisted-dirty with its holder told. Returns whether it had changed.
     */
    boolean update();

    /** Counts the field as changed, whatever its value, as {@link #update()} does on a change. */
    void markAsDirty();

    /** Whether the field's sync condition lets its value be sent now; true without one. */
    boolean shouldSync();

    void readSyncToStream(RegistryFriendlyByteBuf buf);

    /** Puts the value sent into the field and tells its update listener, if any. */
    void writeSyncFromStream(RegistryFriendlyByteBuf buf);

    <D> D readInitialSync(DynamicOps<D> ops);

    <D> void writeInitialSync(DynamicOps<D> ops, D data);

    <D> D readPersisted(DynamicOps<D> ops);

    <D> void writePersisted(DynamicOps<D> ops, D data);

    /** Saves the value under the field's name; a null value is not written. */
    void save(ValueOutput output);

    /** Loads the value saved under the field's name, when there is one. */
    void load(ValueInput input);
}
