// Stand-in for the game's keyboard handler: keeps the clipboard as a string.
package net.minecraft.client;

public class KeyboardHandler {

    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }
}
