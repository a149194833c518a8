package com.lowdragmc.lowdraglib2.syncdata;

/**
 * A value that counts its own changes: it has changed exactly when its content version has.
 */
public interface IContentVersion {
    long getContentVersion();
}
