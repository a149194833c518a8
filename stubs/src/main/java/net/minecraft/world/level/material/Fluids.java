// Stand-in for Minecraft's fluid list.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class Fluids {
    /**
     * Only the still fluids are registered here; the game also registers flowing water and flowing
     * lava.
     */
    public static final Fluid EMPTY = register("empty", () -> Items.AIR);
    public static final Fluid WATER = register("water", () -> Items.WATER_BUCKET);
    public static final Fluid LAVA = register("lava", () -> Items.LAVA_BUCKET);

    private Fluids() {
    }

    public static void bootstrap() {
    }

    private static Fluid register(String name, Supplier<Item> bucket) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), new Fluid(bucket));
    }
}
