package com.lowdragmc.lowdraglib2.syncdata;

import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.lowdragmc.lowdraglib2.syncdata.storage.IManagedStorage;

/**
 * An object whose annotated fields are managed: looked at for changes, saved and synced through its storage.
 */
public interface IManaged {
    IManagedStorage getSyncStorage();

    /** Called when a saved field has changed, so that the holder gets saved. */
    default void notifyPersistence() {
    }

    /**
     * Marks the named field as changed, whatever its value: it is sent with the next sync and, when saved, counts
     * for saving. This is how a lazy field's change is told.
     */
    default void markDirty(String name) {
        var storage = getSyncStorage();
        for (IRef<?>[] fields : new IRef<?>[][] {storage.getSyncFields(), storage.getPersistedFields()}) {
            for (IRef<?> ref : fields) {
                if (ref.getKey().getName().equals(name)) {
                    ref.markAsDirty();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No managed field " + name + " in " + getClass().getName());
    }
}
