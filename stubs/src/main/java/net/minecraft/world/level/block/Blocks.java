// Stand-in for Minecraft's block list: the modest vanilla set the stand-in game registers.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class Blocks {
    public static final Block AIR = register("air", Properties.of());
    public static final Block STONE = register("stone", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block COBBLESTONE = register("cobblestone", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block SMOOTH_STONE = register("smooth_stone", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block STONE_BRICKS = register("stone_bricks", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DIRT = register("dirt", Properties.of().strength(0.5F));
    public static final Block OAK_PLANKS = register("oak_planks", Properties.of().strength(2.0F, 3.0F));
    public static final Block BIRCH_PLANKS = register("birch_planks", Properties.of().strength(2.0F, 3.0F));
    public static final Block OAK_LOG = register("oak_log", Properties.of().strength(2.0F));
    public static final Block BIRCH_LOG = register("birch_log", Properties.of().strength(2.0F));
    public static final Block IRON_ORE = register("iron_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DIAMOND_ORE = register("diamond_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block IRON_BLOCK = register("iron_block", Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block ICE = register("ice", Properties.of().strength(0.5F).friction(0.98F));
    public static final Block CRAFTING_TABLE = register("crafting_table", Properties.of().strength(2.5F));
    public static final Block FURNACE = register("furnace", Properties.of().strength(3.5F).requiresCorrectToolForDrops());
    public static final Block CHEST = register("chest", Properties.of().strength(2.5F));
    public static final Block TORCH = register("torch", Properties.of().instabreak().lightLevel(14));
    public static final Block WATER = register("water", Properties.of().strength(100.0F));
    public static final Block LAVA = register("lava", Properties.of().strength(100.0F).lightLevel(15));
    public static final Block GOLD_BLOCK = register("gold_block", Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Colored STAINED_GLASS = new Colored(register("red_stained_glass", Properties.of().strength(0.3F)));

    private Blocks() {
    }

    /** A block that comes in the dye colours. */
    public record Colored(Block red) {
    }

    public static void bootstrap() {
    }

    private static Block register(String name, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, new Block(properties.setId(key)));
    }
}
