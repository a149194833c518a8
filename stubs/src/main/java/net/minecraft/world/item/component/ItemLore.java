// Stand-in for Minecraft's lore component: extra tooltip lines.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * Keeps only the raw lines, whereas the game also stores a styled copy of each line.
 */
public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public static final Codec<ItemLore> CODEC = ComponentSerialization.CODEC.listOf(0, 256).xmap(ItemLore::new, ItemLore::lines);
}
