// Stand-in for LDLib2's file operations: deletes a folder with everything in it.
package com.lowdragmc.lowdraglib2.editor.ui.browser;

import java.io.File;

public final class FileOps {
    private FileOps() {
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
