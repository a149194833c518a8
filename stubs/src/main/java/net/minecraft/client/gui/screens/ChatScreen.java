// Stand-in for the game's chat screen: the chat box opened with some text already typed.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen(String initial, boolean isDraft) {
        super(Component.literal(initial));
    }
}
