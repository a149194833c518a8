package com.lowdragmc.lowdraglib2.syncdata.holder;

import com.lowdragmc.lowdraglib2.syncdata.IManaged;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.lowdragmc.lowdraglib2.syncdata.storage.IManagedStorage;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A managed object that is saved: its saved fields, and any custom data of its own, go into a {@code managed}
 * compound of its save data.
 */
public interface IPersistManagedHolder extends IManaged {
    String MANAGED = "managed";

    /** The storage whose saved fields are written; nested managed objects are written within their fields. */
    IManagedStorage getRootStorage();

    default void saveManagedPersistentData(ValueOutput output, boolean forDrop) {
        var managed = output.child(MANAGED);
        for (IRef<?> ref : getRootStorage().getPersistedFields()) {
            ref.save(managed);
        }
        saveCustomPersistedData(managed, forDrop);
    }

    default void loadManagedPersistentData(ValueInput input) {
        input.child(MANAGED).ifPresent(managed -> {
            for (IRef<?> ref : getRootStorage().getPersistedFields()) {
                ref.load(managed);
            }
            loadCustomPersistedData(managed);
        });
    }

    /** Writes data of the holder's own beside its saved fields; {@code forDrop} when saved into a dropped item. */
    default void saveCustomPersistedData(ValueOutput output, boolean forDrop) {
    }

    default void loadCustomPersistedData(ValueInput input) {
    }
}
