// Stand-in for Minecraft's point-of-interest type: a kind of block villagers seek out.
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}
