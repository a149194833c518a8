package com.lowdragmc.lowdraglib2.syncdata.storage;

import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;

/**
 * The managed fields of one object, in a fixed order: the synced ones (their index is their bit in a sync update),
 * the saved ones, and the ones looked at for changes, which are all but the lazy ones.
 */
public interface IManagedStorage {
    IRef<?>[] getSyncFields();

    IRef<?>[] getPersistedFields();

    IRef<?>[] getNonLazyFields();
}
