// Stand-in for LDLib2's OS window host: something shown in an OS window of its own.
package com.lowdragmc.lowdraglib2.client.window;

public interface OsWindowHost {
    /** Closes the OS window. */
    void closeHost();
}
