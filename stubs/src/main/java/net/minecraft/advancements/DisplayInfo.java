// Stand-in for the game's advancement display: its icon and title.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStackTemplate;

/**
 * Holds only the icon and title; the game's class also has a description and frame type.
 */
public class DisplayInfo {
    private final ItemStackTemplate icon;
    private final Component title;

    public DisplayInfo(ItemStackTemplate icon, Component title) {
        this.icon = icon;
        this.title = title;
    }

    public ItemStackTemplate getIcon() {
        return icon;
    }

    public Component getTitle() {
        return title;
    }
}
