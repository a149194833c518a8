// Stand-in for the game's toast queue: prints each toast shown as a "[toast]" line.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
        System.out.println("[toast] " + toast);
    }

    /** The shown toast of {@code type} with the given token, or null. */
    @Nullable
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : toasts) {
            if (type.isInstance(toast) && token.equals(tokenOf(toast))) {
                return type.cast(toast);
            }
        }
        return null;
    }

    private static Object tokenOf(Toast toast) {
        return toast instanceof SystemToast system ? system.getToken() : toast;
    }
}
