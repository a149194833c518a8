// Stand-in for Minecraft's component contents: the text a component carries before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text these contents show, resolved now (translations through the current language). */
    String resolve();
}
