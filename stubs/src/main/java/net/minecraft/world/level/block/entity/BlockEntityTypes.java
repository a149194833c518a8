// Stand-in for Minecraft's block entity type list: the vanilla types the code names.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockEntityTypes {
    public static final BlockEntityType<BlockEntity> FURNACE = register("furnace", Blocks.FURNACE);
    public static final BlockEntityType<BlockEntity> CHEST = register("chest", Blocks.CHEST);

    private BlockEntityTypes() {
    }

    public static void bootstrap() {
    }

    private static BlockEntityType<BlockEntity> register(String name, Block block) {
        BlockEntityType<BlockEntity>[] type = new BlockEntityType[1];
        // Both types here build plain BlockEntity objects, whereas the game's furnace and chest
        // types build their own subclasses.
        type[0] = new BlockEntityType<>((pos, state) -> new BlockEntity(type[0], pos, state), block);
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name), type[0]);
    }
}
