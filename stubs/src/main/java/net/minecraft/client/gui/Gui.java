// Stand-in for the game's in-game HUD: holds the chat and the toasts, and reaches the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public class Gui {

    private final ChatComponent chat = new ChatComponent();
    private final ToastManager toastManager = new ToastManager();

    public ChatComponent getChat() {
        return chat;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    @Nullable
    public Screen screen() {
        return Minecraft.getInstance().screen;
    }

    public void setScreen(@Nullable Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }
}
