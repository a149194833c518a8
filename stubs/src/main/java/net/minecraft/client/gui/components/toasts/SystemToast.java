// Stand-in for the game's system toast: a title and message under a toast id.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private final Component title;
    private final Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    @Override
    public Object getToken() {
        return id;
    }

    /** The kind of a system toast: one shows at a time per id. */
    public static class SystemToastId {
    }
}
