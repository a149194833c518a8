// Stand-in for Minecraft's block list: the modest vanilla set the stand-in game registers.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/**
 * Registers each listed block under the minecraft namespace when the class loads, each as a plain
 * Block with only strength, light, friction and tool rules; unlike Minecraft, no entry gets its
 * own block class, so slabs, walls, logs and grass carry no extra states, chests, barrels,
 * furnaces and signs hold no block entity, and sand and gravel do not fall.
 */
public final class Blocks {
    public static final Block AIR = register("air", Properties.of());
    public static final Block STONE = register("stone", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block COBBLESTONE = register("cobblestone", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block SMOOTH_STONE = register("smooth_stone", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block STONE_BRICKS = register("stone_bricks", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DIRT = register("dirt", Properties.of().strength(0.5F));
    public static final Block OAK_PLANKS = register("oak_planks", Properties.of().strength(2.0F, 3.0F));
    public static final Block BIRCH_PLANKS = register("birch_planks", Properties.of().strength(2.0F, 3.0F));
    /**
     * A plain block here; Minecraft's log is a pillar block whose state records its axis.
     */
    public static final Block OAK_LOG = register("oak_log", Properties.of().strength(2.0F));
    public static final Block BIRCH_LOG = register("birch_log", Properties.of().strength(2.0F));
    public static final Block IRON_ORE = register("iron_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DIAMOND_ORE = register("diamond_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block IRON_BLOCK = register("iron_block", Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block ICE = register("ice", Properties.of().strength(0.5F).friction(0.98F));
    public static final Block CRAFTING_TABLE = register("crafting_table", Properties.of().strength(2.5F));
    /**
     * No light level here; in Minecraft a lit furnace gives light 13.
     */
    public static final Block FURNACE = register("furnace", Properties.of().strength(3.5F).requiresCorrectToolForDrops());
    public static final Block CHEST = register("chest", Properties.of().strength(2.5F));
    public static final Block TORCH = register("torch", Properties.of().instabreak().lightLevel(14));
    /**
     * A plain block here, like every entry; in Minecraft water and lava are liquid blocks tied to
     * a fluid.
     */
    public static final Block WATER = register("water", Properties.of().strength(100.0F));
    public static final Block LAVA = register("lava", Properties.of().strength(100.0F).lightLevel(15));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Properties.of().strength(1.5F).requiresCorrectToolForDrops());
    public static final Block ANDESITE = register("andesite", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block BARREL = register("barrel", Properties.of().strength(2.5F));
    public static final Block BARRIER = register("barrier", Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block BASALT = register("basalt", Properties.of().strength(1.25F, 4.2F).requiresCorrectToolForDrops());
    public static final Block BEDROCK = register("bedrock", Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block BLUE_CONCRETE = register("blue_concrete", Properties.of().strength(1.8F).requiresCorrectToolForDrops());
    public static final Block BLUE_ICE = register("blue_ice", Properties.of().strength(2.8F).friction(0.989F));
    public static final Block CALCITE = register("calcite", Properties.of().strength(0.75F).requiresCorrectToolForDrops());
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", Properties.of().strength(1.5F));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block CHISELED_NETHER_BRICKS = register("chiseled_nether_bricks", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block CHISELED_SANDSTONE = register("chiseled_sandstone", Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block CHISELED_TUFF_BRICKS = register("chiseled_tuff_bricks", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block CLAY = register("clay", Properties.of().strength(0.6F));
    public static final Block COAL_ORE = register("coal_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block COARSE_DIRT = register("coarse_dirt", Properties.of().strength(0.5F));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block COMMAND_BLOCK = register("command_block", Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block COMPARATOR = register("comparator", Properties.of().instabreak());
    public static final Block COPPER_BLOCK = register("copper_block", Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block COPPER_ORE = register("copper_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block CRACKED_NETHER_BRICKS = register("cracked_nether_bricks", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", Properties.of().strength(0.4F).requiresCorrectToolForDrops());
    public static final Block CUT_SANDSTONE = register("cut_sandstone", Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block DARK_PRISMARINE = register("dark_prismarine", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE = register("deepslate", Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops());
    /**
     * One state only, so this slab has no bottom, top or double type as Minecraft's does.
     */
    public static final Block DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab", Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_TILE_WALL = register("deepslate_tile_wall", Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DIORITE = register("diorite", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DIORITE_WALL = register("diorite_wall", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DIRT_PATH = register("dirt_path", Properties.of().strength(0.65F));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block EMERALD_BLOCK = register("emerald_block", Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block EMERALD_ORE = register("emerald_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block ENDER_CHEST = register("ender_chest", Properties.of().strength(22.5F, 600.0F).lightLevel(7).requiresCorrectToolForDrops());
    /**
     * Minecraft's frame has facing and eye states; here it has one state.
     */
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block END_STONE = register("end_stone", Properties.of().strength(3.0F, 9.0F).requiresCorrectToolForDrops());
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", Properties.of().strength(3.0F, 9.0F).requiresCorrectToolForDrops());
    public static final Block END_STONE_BRICK_WALL = register("end_stone_brick_wall", Properties.of().strength(3.0F, 9.0F).requiresCorrectToolForDrops());
    /**
     * Minecraft's farmland keeps a moisture level in its state; this plain block has none.
     */
    public static final Block FARMLAND = register("farmland", Properties.of().strength(0.6F));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block GLASS = register("glass", Properties.of().strength(0.3F));
    /**
     * Minecraft's glowstone has strength 0.3, needs no correct tool and gives light 15; here it
     * gets the stone values 1.5 and 6.0, the correct-tool rule and no light.
     */
    public static final Block GLOWSTONE = register("glowstone", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block GOLD_BLOCK = register("gold_block", Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block GOLD_ORE = register("gold_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block GRANITE = register("granite", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    /**
     * Minecraft's grass block spreads and has a snowy state; here it does neither.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of().strength(0.6F));
    public static final Block GRAVEL = register("gravel", Properties.of().strength(0.6F));
    public static final Block IRON_CHAIN = register("iron_chain", Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block LADDER = register("ladder", Properties.of().strength(0.4F));
    public static final Block LAPIS_BLOCK = register("lapis_block", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block LAPIS_ORE = register("lapis_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block LIGHTNING_ROD = register("lightning_rod", Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete", Properties.of().strength(1.8F).requiresCorrectToolForDrops());
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", Properties.of().strength(1.8F).requiresCorrectToolForDrops());
    public static final Block MAGMA_BLOCK = register("magma_block", Properties.of().strength(0.5F).lightLevel(3).requiresCorrectToolForDrops());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block MOSSY_STONE_BRICK_SLAB = register("mossy_stone_brick_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block MOSSY_STONE_BRICK_WALL = register("mossy_stone_brick_wall", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block MOSS_BLOCK = register("moss_block", Properties.of().strength(0.1F));
    public static final Block NETHERRACK = register("netherrack", Properties.of().strength(0.4F).requiresCorrectToolForDrops());
    public static final Block NETHER_BRICKS = register("nether_bricks", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block NETHER_BRICK_FENCE = register("nether_brick_fence", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block NETHER_BRICK_SLAB = register("nether_brick_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    /**
     * Here it never grows; Minecraft's sapling is a random-ticking block with a growth stage.
     */
    public static final Block OAK_SAPLING = register("oak_sapling", Properties.of().instabreak());
    public static final Block OAK_SIGN = register("oak_sign", Properties.of().strength(1.0F));
    public static final Block OAK_SLAB = register("oak_slab", Properties.of().strength(2.0F, 3.0F));
    public static final Block OBSIDIAN = register("obsidian", Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
    public static final Block PACKED_MUD = register("packed_mud", Properties.of().strength(1.0F, 3.0F));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", Properties.of().strength(0.3F).lightLevel(15));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_ANDESITE_SLAB = register("polished_andesite_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_BASALT = register("polished_basalt", Properties.of().strength(1.25F, 4.2F).requiresCorrectToolForDrops());
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_DIORITE = register("polished_diorite", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_DIORITE_SLAB = register("polished_diorite_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_TUFF = register("polished_tuff", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_TUFF_SLAB = register("polished_tuff_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POWDER_SNOW = register("powder_snow", Properties.of().strength(0.25F));
    public static final Block PRISMARINE = register("prismarine", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block PRISMARINE_BRICK_SLAB = register("prismarine_brick_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block PRISMARINE_WALL = register("prismarine_wall", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block PURPUR_BLOCK = register("purpur_block", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block PURPUR_PILLAR = register("purpur_pillar", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block PURPUR_SLAB = register("purpur_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block QUARTZ_SLAB = register("quartz_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    /**
     * No light here; in Minecraft lit redstone ore gives light 9.
     */
    public static final Block REDSTONE_ORE = register("redstone_ore", Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block RED_SAND = register("red_sand", Properties.of().strength(0.5F));
    public static final Block REPEATER = register("repeater", Properties.of().instabreak());
    public static final Block ROOTED_DIRT = register("rooted_dirt", Properties.of().strength(0.5F));
    public static final Block SAND = register("sand", Properties.of().strength(0.5F));
    public static final Block SANDSTONE = register("sandstone", Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block SANDSTONE_WALL = register("sandstone_wall", Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block SCULK = register("sculk", Properties.of().strength(0.2F));
    public static final Block SCULK_CATALYST = register("sculk_catalyst", Properties.of().strength(3.0F, 3.0F).lightLevel(6));
    public static final Block SEA_LANTERN = register("sea_lantern", Properties.of().strength(0.3F).lightLevel(15));
    public static final Block SKELETON_SKULL = register("skeleton_skull", Properties.of().strength(1.0F));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", Properties.of().strength(1.25F, 4.2F).requiresCorrectToolForDrops());
    public static final Block SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", Properties.of().strength(0.8F).requiresCorrectToolForDrops());
    public static final Block SMOOTH_SANDSTONE_SLAB = register("smooth_sandstone_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block SNOW_BLOCK = register("snow_block", Properties.of().strength(0.2F).requiresCorrectToolForDrops());
    public static final Block SOUL_SOIL = register("soul_soil", Properties.of().strength(0.5F));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Properties.of().strength(2.0F, 3.0F));
    public static final Block SPRUCE_SLAB = register("spruce_slab", Properties.of().strength(2.0F, 3.0F));
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    /**
     * One block here; Minecraft's sunflower is a two-block-tall plant with lower and upper halves.
     */
    public static final Block SUNFLOWER = register("sunflower", Properties.of().instabreak());
    public static final Block TERRACOTTA = register("terracotta", Properties.of().strength(1.25F, 4.2F).requiresCorrectToolForDrops());
    public static final Block TUFF = register("tuff", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block TUFF_BRICK_WALL = register("tuff_brick_wall", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", Properties.of().strength(0.3F).lightLevel(15));
    public static final Block WARPED_NYLIUM = register("warped_nylium", Properties.of().strength(0.4F).requiresCorrectToolForDrops());
    public static final Block WHITE_BANNER = register("white_banner", Properties.of().strength(1.0F));
    public static final Block WHITE_CONCRETE = register("white_concrete", Properties.of().strength(1.8F).requiresCorrectToolForDrops());
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", Properties.of().strength(1.25F, 4.2F).requiresCorrectToolForDrops());
    public static final Block ZOMBIE_HEAD = register("zombie_head", Properties.of().strength(1.0F));
    /**
     * Minecraft has a RED_STAINED_GLASS field and one field per colour; here only red exists,
     * reached through this record.
     */
    public static final Colored STAINED_GLASS = new Colored(register("red_stained_glass", Properties.of().strength(0.3F)));

    private Blocks() {
    }

    /** A block that comes in the dye colours. */
    public record Colored(Block red) {
    }

    public static void bootstrap() {
    }

    /**
     * Always builds a plain Block from the properties, with the id set first so the Block
     * constructor does not throw; Minecraft's register takes a factory so entries can use their
     * own block classes.
     */
    private static Block register(String name, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, new Block(properties.setId(key)));
    }
}
