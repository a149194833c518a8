// Stand-in for the game's chat box: prints each message as a "[chat]" line.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {

    public void addMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }
}
