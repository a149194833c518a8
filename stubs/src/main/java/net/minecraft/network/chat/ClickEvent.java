// Stand-in for Minecraft's click event of a text: what clicking it does.
package net.minecraft.network.chat;

public sealed interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}
