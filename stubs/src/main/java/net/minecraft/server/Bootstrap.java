// Stand-in for Minecraft's bootstrap: fills the built-in registries with the game's entries once.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    /**
     * Unlike the game's bootstrap, this one does not go on to freeze and validate the built-in
     * registries after filling them.
     */
    public static synchronized void bootStrap() {
        if (isBootstrapped) {
            return;
        }
        isBootstrapped = true;
        SoundEvents.bootstrap();
        Fluids.bootstrap();
        Blocks.bootstrap();
        Items.bootstrap();
        EntityType.bootstrap();
        Attributes.bootstrap();
        DataComponents.bootstrap();
        RecipeType.bootstrap();
        RecipeSerializer.bootstrap();
    }
}
