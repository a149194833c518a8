// Stand-in for Minecraft's point-of-interest types: the ones the stand-in world has blocks for.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * These types carry no blocks, ticket count or search distance, unlike the game's.
 */
public final class PoiTypes {
    public static final Holder<PoiType> MEETING = register("meeting");
    public static final Holder<PoiType> LODESTONE = register("lodestone");

    private PoiTypes() {
    }

    public static void bootstrap() {
    }

    private static Holder<PoiType> register(String name) {
        return Registry.registerForHolder(BuiltInRegistries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(name), new PoiType());
    }
}
