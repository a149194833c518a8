// Stand-in for the game's node of the advancement tree.
package net.minecraft.advancements;

public record AdvancementNode(AdvancementHolder holder) {
}
