// Stand-in for the game's system notice toast: a title and a message, one toast an id.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    @Nullable
    private Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Shows a toast for {@code id}, or replaces the text of the one already shown for it. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        SystemToast toast = manager.getToast(SystemToast.class, id);
        if (toast == null) {
            manager.addToast(new SystemToast(id, title, message));
        } else {
            toast.title = title;
            toast.message = message;
            System.out.println("[toast] " + toast);
        }
    }

    public SystemToastId getToken() {
        return id;
    }

    @Override
    public String toString() {
        return message == null ? title.getString() : title.getString() + ": " + message.getString();
    }

    /** A kind of system toast; a new toast of a kind that is shown updates it. */
    public static class SystemToastId {
    }
}
