/*
 * Resolves a quest chapter to a visual theme: five sky colours, cloud and fog colours, layered
 * ground blocks, ore and seam lists, pond settings, path blocks and pedestal blocks. of(Chapter)
 * reads the chapter's world string first, as a family name or a block id, and otherwise classifies
 * its icon by namespace, by the icon item's block or by words in its path. Every route ends in the
 * private of(Family), which swaps the Create and AE2 families for vanilla ones when those mods are
 * absent and then overwrites the field defaults for the chosen family. A block id also passes
 * through ground(), which must run after of(Family) because it rewrites fields that call has just
 * set.
 */
package dev.pellatec.embersquesting.client.world;

import dev.pellatec.embersquesting.quest.Chapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * A chapter's <em>world</em>: the sky, the fog, and the blocks its map is built from. Each
 * {@link Family} is one biome; its {@link Form} says how that biome is arranged around the quests.
 */
public final class WorldTheme
{
    /** How a biome is arranged around its quests. */
    public enum Form
    {
        /** Floating in a void. */
        ISLAND,
        /** A landscape the quests stand on. */
        GROUND,
        /** Underground. */
        CAVERN,
        /** Above a gulf, with bridges. */
        BRIDGES
    }

    /**
     * Each constant fixes its Form at construction. PLAINS, VILLAGE, STUDY and STARS are reached
     * only when the chapter's world names them (parchment also gives STUDY), because neither
     * family(String) nor floating() returns them. CREATE and AE2 are also reached through an icon
     * in those namespaces.
     */
    public enum Family
    {
        MEADOW(Form.ISLAND), COURT(Form.ISLAND), GEODE(Form.ISLAND), NETHER(Form.ISLAND),
        END(Form.ISLAND), OCEAN(Form.ISLAND), STUDY(Form.ISLAND), WORKSHOP(Form.ISLAND),
        GRID(Form.ISLAND), STARS(Form.ISLAND),

        /** Open grassland with a river. */
        PLAINS(Form.GROUND),
        /** Grassland with cobblestone and dirt paths. */
        VILLAGE(Form.GROUND),
        /** Sand over sandstone. */
        DESERT(Form.GROUND),
        /** Snow, with frozen water. */
        SNOWY(Form.GROUND),

        /** Stone caverns. */
        CAVE(Form.CAVERN),
        /** Moss and clay caverns. */
        LUSH_CAVE(Form.CAVERN),
        /** Deepslate and sculk. */
        DEEP_DARK(Form.CAVERN),

        /** Nether brick over lava. */
        FORTRESS(Form.BRIDGES),

        /** Create's machinery. Needs {@code create}; falls back to {@link #WORKSHOP}. */
        CREATE(Form.GROUND),
        /** Sky stone and quartz. Needs {@code ae2}; falls back to {@link #GRID}. */
        AE2(Form.GROUND);

        private final Form form;
        Family(Form form) { this.form = form; }
        public Form form() { return form; }
    }

    /**
     * Holds the family after the Create/AE2 fallback, so it can differ from the one the chapter
     * asked for.
     */
    final Family family;
    /** Whether the top block was chosen rather than left as the default grass. */
    boolean chosenGround;

    /**
     * Every case in of(Family) assigns five ARGB entries, so this is never null once an instance
     * is returned; sky() hands out a clone, so changes to the returned array don't reach this
     * field.
     */
    int[] sky;
    /**
     * ARGB packed by clouds(int, float). END, GRID and every GROUND, CAVERN and BRIDGES family
     * never set it and leave 0, the same value a zero opacity gives.
     */
    int clouds;
    /**
     * Only non-ISLAND families set it, each to a colour with alpha 0xFF; ISLAND families leave it
     * 0.
     */
    int fog;

    /**
     * Layer defaults that families keep unless they assign their own; PLAINS, VILLAGE, CREATE and
     * AE2 therefore stay grass over dirt over stone over deepslate.
     */
    BlockState top = Blocks.GRASS_BLOCK.defaultBlockState();
    BlockState under = Blocks.DIRT.defaultBlockState();
    BlockState deep = Blocks.STONE.defaultBlockState();
    BlockState tip = Blocks.DEEPSLATE.defaultBlockState();
    /** Patches worked into the top. */
    BlockState[] patches = new BlockState[0];
    /** Inclusions in the rock. */
    BlockState[] ores = new BlockState[0];
    /** Banding in the rock. */
    BlockState[] seams = new BlockState[0];
    /**
     * Replaced by most families, and by ground() for a non-soil chosen block when the plinth would
     * be that same block.
     */
    BlockState plinth = Blocks.STONE_BRICKS.defaultBlockState();
    /**
     * STUDY, WORKSHOP, GRID and FORTRESS set this to 0, others lower it, and MEADOW, GEODE,
     * NETHER, PLAINS and SNOWY keep this default of 1.0.
     */
    float relief = 1.0f;
    /**
     * Only OCEAN changes this, to 1.7.
     */
    float spread = 0.4f;
    /** Fluid for ponds; none when null. */
    @Nullable BlockState fluid;
    /**
     * Families that set fluid set bed alongside it; COURT clears fluid again, while END, STUDY,
     * WORKSHOP, GRID, STARS and DEEP_DARK never set it and keep null.
     */
    BlockState bed = Blocks.GRAVEL.defaultBlockState();
    /** Pond threshold. */
    float ponds = -0.5f;
    /**
     * Zero unless set: PLAINS and CREATE use 0.06 and SNOWY 0.07.
     */
    float river;
    /**
     * Only OCEAN changes this, to 1.7, in the same step that raises ponds to 0.05, the only
     * positive ponds value.
     */
    float pondClear = 2.3f;

    /** Path surface between connected quests. */
    BlockState laid = Blocks.DIRT_PATH.defaultBlockState();
    /** Markers along the paths. */
    BlockState marker = Blocks.MOSSY_COBBLESTONE.defaultBlockState();
    /** Loose ground beside the paths. */
    BlockState loose = Blocks.COARSE_DIRT.defaultBlockState();

    /** Pedestal post. */
    BlockState post = Blocks.STONE_BRICK_WALL.defaultBlockState();
    /** Pedestal cap. */
    BlockState cap = Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
    /** Pedestal block for a goal. */
    BlockState goal = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
    /** Pedestal block for a challenge. */
    BlockState challenge = Blocks.GOLD_BLOCK.defaultBlockState();

    /**
     * Only of(Family) constructs, so every instance has had its family's settings applied before
     * anyone sees it.
     */
    private WorldTheme(Family family) { this.family = family; }

    /** A copy of the sky colours. */
    public int[] sky() { return sky.clone(); }
    public int clouds() { return clouds; }
    public int fog() { return fog; }
    public Family family() { return family; }
    /**
     * Derived from the stored family, so it reflects the post-fallback family.
     */
    public Form form() { return family.form(); }
    public BlockState laid() { return laid; }
    public BlockState marker() { return marker; }
    public BlockState loose() { return loose; }

    /** The theme a chapter asks for: {@code world} first, a family name or a block id; else its icon. */
    public static WorldTheme of(Chapter chapter)
    {
        // Trimmed and lower-cased so names and ids match regardless of case or padding; for
        // example " Nether " selects NETHER.
        String world = chapter.world().trim().toLowerCase(Locale.ROOT);
        if (!world.isEmpty())
        {
            // A family name wins over a block id. A value with a namespace, such as
            // minecraft:stone, never equals a family name and moves on to the block lookup.
            Family named = named(world);
            if (named != null) return of(named);

            // tryParse gives null for text that is not a valid id, and block() maps that, unknown
            // ids and air to null, so such text falls through to the icon rules below.
            Block block = block(Identifier.tryParse(world));
            if (block != null)
            {
                // A chosen block always gets a floating family, picked from its path with the
                // namespace dropped; for example polished_andesite contains andesite and gives
                // COURT.
                WorldTheme t = of(floating(BuiltInRegistries.BLOCK.getKey(block).getPath()));
                // Must follow of(...), since ground() rewrites top, under, patches, plinth and
                // path blocks that the family has just set.
                t.ground(block);
                return t;
            }
        }

        // The icon may carry block state or data after its id; splitting once at the first [, { or
        // space keeps only the id, so minecraft:oak_log[axis=y] becomes minecraft:oak_log.
        Identifier icon = Identifier.tryParse(chapter.icon().split("[\\[{ ]", 2)[0].trim().toLowerCase(Locale.ROOT));
        // An empty or unparsable icon falls back to MEADOW.
        if (icon == null || icon.getPath().isEmpty()) return of(Family.MEADOW);
        // The namespace checks come before any registry lookup, so every Create or AE2 icon picks
        // that family and of(Family) handles the case where the mod is missing.
        if (icon.getNamespace().equals("create")) return of(Family.CREATE);
        if (icon.getNamespace().equals("ae2")) return of(Family.AE2);

        // A block item is classified by its block's registry path, anything else by the icon's own
        // path; minecraft:blaze_rod is no block item, and blaze in its path gives FORTRESS.
        Item item = BuiltInRegistries.ITEM.getOptional(icon).orElse(null);
        if (item instanceof BlockItem bi && bi.getBlock() != Blocks.AIR) return of(family(bi.getBlock()));
        return of(family(icon.getPath()));
    }

    @Nullable
    private static Family named(String name)
    {
        // parchment is an extra alias for STUDY; otherwise the name must equal a constant's name
        // in lower case, so deep_dark matches but deep dark does not.
        if (name.equals("parchment")) return Family.STUDY;
        for (Family f : Family.values()) if (f.name().toLowerCase(Locale.ROOT).equals(name)) return f;
        return null;
    }

    @Nullable
    private static Block block(@Nullable Identifier id)
    {
        // Returns null for a missing id, an id absent from the registry, or air, so callers only
        // have to test one value.
        if (id == null) return null;
        Block found = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        return found == Blocks.AIR ? null : found;
    }

    private static Family family(Block block)
    {
        // Classifies by the path alone, ignoring the namespace.
        return family(BuiltInRegistries.BLOCK.getKey(block).getPath());
    }

    private static Family family(String n)
    {
        // Tests run in order and the first hit wins, so narrower words sit above broader ones:
        // nether_bricks stops at FORTRESS before the NETHER test, soul_sand stops at NETHER, and
        // red_sand and sandstone stop at DESERT before OCEAN's sand.
        if (has(n, "nether_brick", "nether_wart", "blaze", "spawner")) return Family.FORTRESS;
        if (has(n, "nether", "blackstone", "basalt", "crimson", "warped", "soul", "magma", "glowstone", "shroomlight"))
            return Family.NETHER;
        if (has(n, "end_stone", "purpur", "chorus", "obsidian")) return Family.END;
        // Placed above the CAVE test so sculk blocks and reinforced_deepslate are not caught by
        // its deepslate word.
        if (has(n, "sculk", "reinforced_deepslate", "echo_shard")) return Family.DEEP_DARK;
        // moss_ with its underscore matches moss_block and moss_carpet but not mossy_cobblestone,
        // which falls through to COURT through stone.
        if (has(n, "moss_", "azalea", "dripleaf", "glow_berries", "spore", "clay")) return Family.LUSH_CAVE;
        // _ice and the exact name ice cover ice, packed_ice and blue_ice without a bare ice
        // substring test.
        if (has(n, "snow", "_ice") || n.equals("ice")) return Family.SNOWY;
        if (has(n, "cactus", "sandstone", "red_sand", "dead_bush")) return Family.DESERT;
        if (has(n, "prismarine", "coral", "sea_", "sand")) return Family.OCEAN;
        if (has(n, "amethyst", "calcite")) return Family.GEODE;
        // _ore only reaches here for ores not claimed above; nether_gold_ore has already become
        // NETHER, while diamond_ore gives CAVE.
        if (has(n, "deepslate", "tuff", "dripstone", "_ore", "cobbled")) return Family.CAVE;
        if (has(n, "planks", "_log", "_wood", "bookshelf", "barrel")) return Family.WORKSHOP;
        if (has(n, "quartz", "concrete", "iron_block", "glass")) return Family.GRID;
        // Anything with none of the listed words ends at MEADOW, for example ender_pearl.
        return has(n, "stone", "brick", "andesite", "diorite", "granite", "terracotta", "copper")
            ? Family.COURT : Family.MEADOW;
    }

    /** Like {@link #family(String)}, but only picks families that float. */
    private static Family floating(String n)
    {
        // Same first-hit order as family(String), but without the FORTRESS, DEEP_DARK, LUSH_CAVE,
        // SNOWY, DESERT and CAVE tests, so their words land elsewhere (nether_bricks becomes
        // NETHER, sandstone OCEAN, deepslate GEODE) or reach the COURT/MEADOW fallback. Every
        // result has Form ISLAND.
        if (has(n, "nether", "blackstone", "basalt", "crimson", "warped", "soul", "magma", "glowstone", "shroomlight"))
            return Family.NETHER;
        if (has(n, "end_stone", "purpur", "chorus", "obsidian")) return Family.END;
        if (has(n, "prismarine", "coral", "sea_", "sand") && !n.contains("soul")) return Family.OCEAN;
        if (has(n, "deepslate", "tuff", "dripstone", "amethyst", "calcite", "_ore", "cobbled"))
            return Family.GEODE;
        if (has(n, "planks", "_log", "_wood", "bookshelf", "barrel")) return Family.WORKSHOP;
        if (has(n, "quartz", "concrete", "iron_block", "glass")) return Family.GRID;
        return has(n, "stone", "brick", "andesite", "diorite", "granite", "terracotta", "copper")
            ? Family.COURT : Family.MEADOW;
    }

    /**
     * A plain substring test, so a word matches anywhere in the path: stone matches both
     * smooth_stone and redstone_block.
     */
    private static boolean has(String name, String... words)
    {
        for (String w : words) if (name.contains(w)) return true;
        return false;
    }

    /** Builds the ground from a chosen block; skipped for blocks without a plain model or holding fluid. */
    private void ground(Block block)
    {
        BlockState state = block.defaultBlockState();
        // Blocks not drawn as a plain model, or whose default state holds a fluid, leave the
        // family's ground untouched and the theme keeps the floating family's settings.
        if (state.getRenderShape() != RenderShape.MODEL || !state.getFluidState().isEmpty()) return;

        // Farmland is shown fully moist.
        state = with(state, BlockStateProperties.MOISTURE, 7);
        // Tested after the moisture change. Soil blocks keep the family's under layer; every other
        // block also replaces it.
        boolean soil = state.is(BlockTags.DIRT) || state.is(Blocks.FARMLAND);
        // Grass counts as not chosen because it equals the default top.
        chosenGround = !state.is(Blocks.GRASS_BLOCK);
        top = state;
        // Replaces the family's patches outright; a block with neither variant leaves them empty.
        patches = variants(block);

        if (!soil)
        {
            // Blocks other than soil also fill the layer beneath.
            under = state;
            // Moves the plinth off the chosen block. If the plinth already is that block, polished
            // andesite is used, or stone bricks when the chosen block is polished andesite itself;
            // world polished_andesite gives COURT, whose plinth is polished andesite, so it
            // becomes stone bricks.
            plinth = pick(plinth, state, pick(Blocks.POLISHED_ANDESITE.defaultBlockState(), state, Blocks.STONE_BRICKS.defaultBlockState()));
        }
        // Each path block that equals the chosen block is swapped, and pick() offers a second
        // choice for when the first swap would also match, so no path block ends up equal to the
        // chosen top.
        if (laid.getBlock() == block)
            laid = pick(Blocks.SMOOTH_STONE.defaultBlockState(), state, Blocks.POLISHED_ANDESITE.defaultBlockState());
        if (marker.getBlock() == block)
            marker = pick(Blocks.COBBLESTONE.defaultBlockState(), state, Blocks.GRAVEL.defaultBlockState());
        if (loose.getBlock() == block)
            loose = pick(Blocks.GRAVEL.defaultBlockState(), state, Blocks.COARSE_DIRT.defaultBlockState());

        // Runs after the swaps above, so for farmland these dirt blocks win over them.
        if (state.is(Blocks.FARMLAND))
        {
            // Farmland sits on dirt, with dirt paths.
            under = Blocks.DIRT.defaultBlockState();
            laid = Blocks.DIRT_PATH.defaultBlockState();
            marker = Blocks.COARSE_DIRT.defaultBlockState();
            loose = Blocks.ROOTED_DIRT.defaultBlockState();
        }
    }

    private static BlockState pick(BlockState wanted, BlockState not, BlockState otherwise)
    {
        // Compares blocks rather than states, so block properties play no part.
        return wanted.getBlock() == not.getBlock() ? otherwise : wanted;
    }

    /** The block's {@code cracked_} and {@code mossy_} variants, where registered. */
    private static BlockState[] variants(Block block)
    {
        // Builds namespace:cracked_<path> and namespace:mossy_<path>; stone_bricks finds
        // cracked_stone_bricks and mossy_stone_bricks, cobblestone finds only mossy_cobblestone,
        // dirt finds neither.
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        List<BlockState> out = new ArrayList<>();
        for (String prefix : new String[] { "cracked_", "mossy_" })
        {
            // tryBuild gives null for an invalid id, and block() turns that or an unregistered id
            // into null, so only existing variants are added.
            Block found = block(Identifier.tryBuild(id.getNamespace(), prefix + id.getPath()));
            if (found != null) out.add(found.defaultBlockState());
        }
        return out.toArray(new BlockState[0]);
    }

    /** Sets the property only where the state has it. */
    static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, T value)
    {
        // Setting a property a BlockState lacks throws, so the check lets any block pass through;
        // stone has no MOISTURE and comes back unchanged.
        return state.hasProperty(property) ? state.setValue(property, value) : state;
    }

    private static BlockState b(Block block) { return block.defaultBlockState(); }

    /** A Create part by path — {@code Blocks.AIR} where the mod is absent. */
    static Block create(String path)
    {
        return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("create", path));
    }

    static boolean createLoaded()
    {
        // One probe block stands for the whole mod: Create counts as loaded when andesite_casing
        // resolves to something other than air.
        return create("andesite_casing") != Blocks.AIR;
    }

    /** An AE2 part by path — {@code Blocks.AIR} where the mod is absent. */
    static Block ae2(String path)
    {
        return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("ae2", path));
    }

    static boolean ae2Loaded()
    {
        // AE2 counts as loaded when its controller block resolves to something other than air.
        return ae2("controller") != Blocks.AIR;
    }

    /** Default states of the given blocks. */
    private static BlockState[] list(Block... blocks)
    {
        // Order and repeats are kept, so a block listed twice, as NETHER does with crimson nylium,
        // has two entries.
        BlockState[] out = new BlockState[blocks.length];
        for (int i = 0; i < blocks.length; i++) out[i] = blocks[i].defaultBlockState();
        return out;
    }

    /** Packs cloud colour and opacity as ARGB; zero when fully transparent. */
    private void clouds(int rgb, float opacity)
    {
        // Shift binds tighter than & and |, so this is (alpha << 24) | (rgb & 0xFFFFFF), the mask
        // dropping any alpha already in rgb; NETHER's clouds(0x1E0B08, 0.6f) gives alpha 153
        // (0x99) and 0x991E0B08.
        clouds = opacity <= 0f ? 0 : Math.round(opacity * 255f) << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Stores each block's default state; paths() does the same for laid, marker and loose.
     */
    private void pedestal(Block post, Block cap, Block goal, Block challenge)
    {
        this.post = b(post);
        this.cap = b(cap);
        this.goal = b(goal);
        this.challenge = b(challenge);
    }

    private void paths(Block laid, Block marker, Block loose)
    {
        this.laid = b(laid);
        this.marker = b(marker);
        this.loose = b(loose);
    }

    private static WorldTheme of(Family family)
    {
        // The fallback happens before construction, so the family and every setting come from the
        // substitute, and the switch never sees CREATE or AE2 without its mod.
        if (family == Family.CREATE && !createLoaded()) family = Family.WORKSHOP;
        if (family == Family.AE2 && !ae2Loaded()) family = Family.GRID;
        WorldTheme t = new WorldTheme(family);

        // Arrow cases don't fall through; each case sets only what differs from the field
        // defaults, and all twenty constants have a case.
        switch (family)
        {
            case MEADOW, COURT ->
            {
                t.sky = new int[] { 0xFF6CA9EE, 0xFFCFE6FA, 0xFF9CCBF5, 0xFF5B9DE8, 0xFF2F6FD0 };
                t.clouds(0xF6FAFF, 0.9f);
                t.ores = list(Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.ANDESITE, Blocks.GRAVEL);
                t.fluid = b(Blocks.WATER);
                t.bed = b(Blocks.SAND);
                // COURT shares MEADOW's sky, clouds and ores, then swaps the ground for stone
                // bricks, drops the fluid and flags its ground as chosen since its top is no
                // longer grass.
                if (family == Family.COURT)
                {
                    t.top = b(Blocks.STONE_BRICKS);
                    t.under = b(Blocks.STONE_BRICKS);
                    t.patches = list(Blocks.CRACKED_STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS);
                    t.plinth = b(Blocks.POLISHED_ANDESITE);
                    t.relief = 0.25f; t.fluid = null;
                    t.paths(Blocks.SMOOTH_STONE, Blocks.COBBLESTONE, Blocks.GRAVEL);
                    t.chosenGround = true;
                }
            }

            case GEODE ->
            {
                t.sky = new int[] { 0xFF0A0C13, 0xFF141824, 0xFF0F121B, 0xFF0A0C13, 0xFF05060A };
                t.clouds(0x1C212E, 0.55f);
                t.top = b(Blocks.STONE); t.under = b(Blocks.STONE); t.deep = b(Blocks.DEEPSLATE); t.tip = b(Blocks.DEEPSLATE);
                t.patches = list(Blocks.ANDESITE, Blocks.GRAVEL, Blocks.TUFF, Blocks.COBBLESTONE);
                t.ores = list(Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
                    Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_EMERALD_ORE, Blocks.COBBLED_DEEPSLATE);
                t.plinth = b(Blocks.POLISHED_TUFF);
                t.paths(Blocks.POLISHED_ANDESITE, Blocks.COBBLED_DEEPSLATE, Blocks.GRAVEL);
                t.pedestal(Blocks.TUFF_BRICK_WALL, Blocks.POLISHED_TUFF_SLAB, Blocks.CHISELED_TUFF_BRICKS, Blocks.RAW_GOLD_BLOCK);
            }

            case NETHER ->
            {
                t.sky = new int[] { 0xFF2C0C08, 0xFF641C0E, 0xFF40110A, 0xFF240906, 0xFF120403 };
                t.clouds(0x1E0B08, 0.6f);
                t.top = b(Blocks.NETHERRACK); t.under = b(Blocks.NETHERRACK); t.deep = b(Blocks.NETHERRACK); t.tip = b(Blocks.SMOOTH_BASALT);
                // Crimson nylium appears twice, giving it two of the four entries.
                t.patches = list(Blocks.CRIMSON_NYLIUM, Blocks.CRIMSON_NYLIUM, Blocks.SOUL_SOIL, Blocks.WARPED_NYLIUM);
                t.ores = list(Blocks.NETHER_QUARTZ_ORE, Blocks.NETHER_GOLD_ORE, Blocks.SMOOTH_BASALT, Blocks.MAGMA_BLOCK, Blocks.BASALT);
                t.plinth = b(Blocks.POLISHED_BLACKSTONE);
                t.fluid = b(Blocks.LAVA);
                t.bed = b(Blocks.MAGMA_BLOCK);
                t.paths(Blocks.POLISHED_BASALT, Blocks.SMOOTH_BASALT, Blocks.SOUL_SOIL);
                t.pedestal(Blocks.DIORITE_WALL, Blocks.QUARTZ_SLAB, Blocks.CHISELED_QUARTZ_BLOCK, Blocks.GOLD_BLOCK);
            }

            case END ->
            {
                t.sky = new int[] { 0xFF0B0714, 0xFF1D1230, 0xFF150D24, 0xFF0D0818, 0xFF06040C };
                // END never calls clouds(), so clouds stays 0, and it keeps empty patches and
                // ores.
                t.top = b(Blocks.END_STONE); t.under = b(Blocks.END_STONE); t.deep = b(Blocks.END_STONE); t.tip = b(Blocks.END_STONE);
                t.relief = 0.6f;
                t.plinth = b(Blocks.END_STONE_BRICKS);
                t.paths(Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR, Blocks.END_STONE_BRICKS);
                t.pedestal(Blocks.END_STONE_BRICK_WALL, Blocks.PURPUR_SLAB, Blocks.PURPUR_PILLAR, Blocks.PEARLESCENT_FROGLIGHT);
            }

            case OCEAN ->
            {
                t.sky = new int[] { 0xFF2E8FD0, 0xFFD6F0FA, 0xFF8FD3F0, 0xFF3FA0E0, 0xFF1F6FC8 };
                t.clouds(0xF4FBFF, 0.85f);
                // The only family that changes pondClear and spread or makes ponds positive.
                t.ponds = 0.05f; t.pondClear = 1.7f; t.spread = 1.7f;
                // Sand on top, sandstone and stone below.
                t.top = b(Blocks.SAND); t.under = b(Blocks.SANDSTONE); t.deep = b(Blocks.STONE); t.tip = b(Blocks.PRISMARINE);
                t.patches = list(Blocks.GRAVEL, Blocks.SAND, Blocks.SAND);
                t.ores = list(Blocks.PRISMARINE, Blocks.DARK_PRISMARINE, Blocks.GRAVEL, Blocks.CLAY);
                t.plinth = b(Blocks.PRISMARINE_BRICKS);
                t.relief = 0.45f;
                t.fluid = b(Blocks.WATER);
                t.bed = b(Blocks.SAND);
                t.paths(Blocks.PRISMARINE_BRICKS, Blocks.PRISMARINE, Blocks.SANDSTONE);
                t.pedestal(Blocks.PRISMARINE_WALL, Blocks.PRISMARINE_BRICK_SLAB, Blocks.DARK_PRISMARINE, Blocks.SEA_LANTERN);
            }

            case STUDY ->
            {
                t.sky = new int[] { 0xFFB98C62, 0xFFF2CC96, 0xFFDCA474, 0xFF9C6C5A, 0xFF5C4254 };
                t.clouds(0xF4DCB6, 0.7f);
                t.top = b(Blocks.SMOOTH_SANDSTONE); t.under = b(Blocks.SANDSTONE); t.deep = b(Blocks.SANDSTONE); t.tip = b(Blocks.TERRACOTTA);
                t.patches = list(Blocks.CUT_SANDSTONE);
                t.ores = list(Blocks.CUT_SANDSTONE, Blocks.TERRACOTTA, Blocks.SMOOTH_SANDSTONE);
                t.plinth = b(Blocks.CHISELED_SANDSTONE);
                // STUDY and WORKSHOP both set relief to 0; WORKSHOP never sets patches, so they
                // stay empty.
                t.relief = 0f;
                t.paths(Blocks.BIRCH_PLANKS, Blocks.TERRACOTTA, Blocks.WHITE_TERRACOTTA);
                t.pedestal(Blocks.SANDSTONE_WALL, Blocks.SMOOTH_SANDSTONE_SLAB, Blocks.CHISELED_SANDSTONE, Blocks.CHISELED_BOOKSHELF);
            }

            case WORKSHOP ->
            {
                t.sky = new int[] { 0xFF1A2230, 0xFF3A4458, 0xFF2A3244, 0xFF1A2030, 0xFF0E121C };
                t.clouds(0x2C3548, 0.6f);
                t.top = b(Blocks.SPRUCE_PLANKS); t.under = b(Blocks.STONE_BRICKS); t.deep = b(Blocks.STONE_BRICKS); t.tip = b(Blocks.COBBLESTONE);
                t.ores = list(Blocks.CRACKED_STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.COBBLESTONE);
                t.plinth = b(Blocks.SMOOTH_STONE);
                t.relief = 0f;
                t.paths(Blocks.POLISHED_ANDESITE, Blocks.COBBLESTONE, Blocks.GRAVEL);
                t.pedestal(Blocks.STONE_BRICK_WALL, Blocks.SPRUCE_SLAB, Blocks.CHISELED_STONE_BRICKS, Blocks.COPPER_BLOCK);
            }

            case GRID ->
            {
                t.sky = new int[] { 0xFF12284A, 0xFF1E3E6E, 0xFF183258, 0xFF102444, 0xFF0A1830 };
                // GRID sets neither clouds, patches nor ores, so those stay 0 and empty.
                t.top = b(Blocks.WHITE_CONCRETE); t.under = b(Blocks.LIGHT_GRAY_CONCRETE); t.deep = b(Blocks.LIGHT_GRAY_CONCRETE); t.tip = b(Blocks.LIGHT_GRAY_CONCRETE);
                t.plinth = b(Blocks.SMOOTH_STONE);
                t.relief = 0f;
                t.paths(Blocks.BLUE_CONCRETE, Blocks.LIGHT_BLUE_CONCRETE, Blocks.LIGHT_BLUE_CONCRETE);
                t.pedestal(Blocks.DIORITE_WALL, Blocks.SMOOTH_QUARTZ_SLAB, Blocks.CHISELED_QUARTZ_BLOCK, Blocks.LAPIS_BLOCK);
            }

            case STARS ->
            {
                t.sky = new int[] { 0xFF080B1A, 0xFF1A2244, 0xFF121936, 0xFF0A0F26, 0xFF050814 };
                t.clouds(0x2C3654, 0.6f);
                t.top = b(Blocks.SMOOTH_BASALT); t.under = b(Blocks.TUFF); t.deep = b(Blocks.DEEPSLATE); t.tip = b(Blocks.SMOOTH_BASALT);
                t.patches = list(Blocks.TUFF);
                t.ores = list(Blocks.TUFF, Blocks.SMOOTH_BASALT, Blocks.AMETHYST_BLOCK, Blocks.CALCITE);
                t.plinth = b(Blocks.POLISHED_ANDESITE);
                t.relief = 0.5f;
                t.paths(Blocks.POLISHED_DIORITE, Blocks.ANDESITE, Blocks.TUFF);
                t.pedestal(Blocks.DIORITE_WALL, Blocks.POLISHED_DIORITE_SLAB, Blocks.POLISHED_DIORITE, Blocks.AMETHYST_BLOCK);
            }

            // PLAINS keeps the default ground layers, plinth, path blocks and pedestal, and
            // changes only sky, fog, river, ponds, ores and water.
            case PLAINS ->
            {
                t.sky = new int[] { 0xFF6CA9EE, 0xFFCFE6FA, 0xFF9CCBF5, 0xFF5B9DE8, 0xFF2F6FD0 };
                t.fog = 0xFFB9D3EE;
                t.river = 0.06f; t.ponds = -0.7f;
                t.ores = list(Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.ANDESITE, Blocks.GRAVEL, Blocks.GRANITE, Blocks.DIORITE);
                t.fluid = b(Blocks.WATER); t.bed = b(Blocks.SAND);
            }
            case VILLAGE ->
            {
                t.sky = new int[] { 0xFF6CA9EE, 0xFFCFE6FA, 0xFF9CCBF5, 0xFF5B9DE8, 0xFF2F6FD0 };
                t.fog = 0xFFB9D3EE;
                t.ponds = -0.85f; t.relief = 0.4f;
                t.ores = list(Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.ANDESITE, Blocks.GRAVEL, Blocks.GRANITE, Blocks.DIORITE);
                t.fluid = b(Blocks.WATER); t.bed = b(Blocks.SAND);
                t.plinth = b(Blocks.COBBLESTONE);
                t.paths(Blocks.DIRT_PATH, Blocks.COBBLESTONE, Blocks.GRAVEL);
                t.pedestal(Blocks.COBBLESTONE_WALL, Blocks.OAK_SLAB, Blocks.CHISELED_STONE_BRICKS, Blocks.EMERALD_BLOCK);
            }
            case DESERT ->
            {
                t.sky = new int[] { 0xFF8DB9E2, 0xFFFBE7C0, 0xFFB7D3EA, 0xFF7FB2E3, 0xFF4C86D2 };
                t.fog = 0xFFE6D4AE;
                t.top = b(Blocks.SAND); t.under = b(Blocks.SANDSTONE);
                t.patches = list(Blocks.RED_SAND, Blocks.SAND);
                t.ores = list(Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.GOLD_ORE, Blocks.SANDSTONE, Blocks.GRAVEL);
                t.plinth = b(Blocks.CUT_SANDSTONE);
                t.relief = 0.7f; t.ponds = -0.75f;
                t.fluid = b(Blocks.WATER); t.bed = b(Blocks.SAND);
                t.paths(Blocks.SMOOTH_SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.SANDSTONE);
                t.pedestal(Blocks.SANDSTONE_WALL, Blocks.SMOOTH_SANDSTONE_SLAB, Blocks.CHISELED_SANDSTONE, Blocks.GOLD_BLOCK);
            }
            case SNOWY ->
            {
                t.sky = new int[] { 0xFF9DB8D8, 0xFFE8F0FA, 0xFFC4D6EC, 0xFF8EAAD4, 0xFF5A7CB8 };
                t.fog = 0xFFDCE6F0;
                t.river = 0.07f;
                // Only the top changes, so under stays dirt; the fluid here is ice, with a gravel
                // bed.
                t.top = b(Blocks.SNOW_BLOCK);
                t.patches = list(Blocks.POWDER_SNOW);
                t.ores = list(Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.EMERALD_ORE, Blocks.ANDESITE, Blocks.GRAVEL);
                t.fluid = b(Blocks.ICE); t.bed = b(Blocks.GRAVEL);
                t.paths(Blocks.DIRT_PATH, Blocks.COBBLESTONE, Blocks.COARSE_DIRT);
                t.pedestal(Blocks.COBBLESTONE_WALL, Blocks.SPRUCE_SLAB, Blocks.CHISELED_STONE_BRICKS, Blocks.BLUE_ICE);
            }

            case CAVE ->
            {
                t.sky = new int[] { 0xFF14161C, 0xFF2A2E38, 0xFF1E2129, 0xFF121419, 0xFF08090C };
                t.fog = 0xFF0B0C0F;
                t.top = b(Blocks.STONE); t.under = b(Blocks.STONE);
                t.patches = list(Blocks.ANDESITE, Blocks.GRAVEL, Blocks.TUFF, Blocks.COBBLESTONE);
                t.ores = list(Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.GOLD_ORE,
                    Blocks.REDSTONE_ORE, Blocks.LAPIS_ORE, Blocks.DIAMOND_ORE, Blocks.GRAVEL, Blocks.ANDESITE, Blocks.GRANITE, Blocks.DIORITE);
                // CAVE, LUSH_CAVE and DEEP_DARK are the only families that set seams; everywhere
                // else they stay empty.
                t.seams = list(Blocks.ANDESITE, Blocks.TUFF, Blocks.GRANITE, Blocks.DIORITE, Blocks.DRIPSTONE_BLOCK);
                t.plinth = b(Blocks.POLISHED_ANDESITE);
                t.relief = 0.8f;
                t.fluid = b(Blocks.WATER); t.bed = b(Blocks.GRAVEL);
                t.paths(Blocks.POLISHED_ANDESITE, Blocks.COBBLESTONE, Blocks.GRAVEL);
                t.pedestal(Blocks.COBBLESTONE_WALL, Blocks.POLISHED_ANDESITE_SLAB, Blocks.CHISELED_STONE_BRICKS, Blocks.RAW_IRON_BLOCK);
            }
            case LUSH_CAVE ->
            {
                t.sky = new int[] { 0xFF0F1A14, 0xFF27402E, 0xFF1C3024, 0xFF101C14, 0xFF070D09 };
                t.fog = 0xFF0D1A12;
                t.top = b(Blocks.MOSS_BLOCK); t.under = b(Blocks.STONE);
                t.patches = list(Blocks.CLAY, Blocks.ROOTED_DIRT, Blocks.STONE);
                t.ores = list(Blocks.COPPER_ORE, Blocks.IRON_ORE, Blocks.CLAY, Blocks.ANDESITE);
                t.seams = list(Blocks.MOSS_BLOCK, Blocks.CLAY, Blocks.MOSS_BLOCK, Blocks.DIORITE);
                t.plinth = b(Blocks.MOSSY_STONE_BRICKS);
                t.relief = 0.8f;
                t.fluid = b(Blocks.WATER); t.bed = b(Blocks.CLAY);
                t.paths(Blocks.STONE_BRICKS, Blocks.MOSSY_COBBLESTONE, Blocks.ROOTED_DIRT);
                t.pedestal(Blocks.MOSSY_STONE_BRICK_WALL, Blocks.MOSSY_STONE_BRICK_SLAB, Blocks.CHISELED_STONE_BRICKS, Blocks.VERDANT_FROGLIGHT);
            }
            case DEEP_DARK ->
            {
                t.sky = new int[] { 0xFF071014, 0xFF0F2A30, 0xFF0A1C21, 0xFF050E11, 0xFF020507 };
                t.fog = 0xFF040A0C;
                t.top = b(Blocks.DEEPSLATE); t.under = b(Blocks.DEEPSLATE); t.deep = b(Blocks.DEEPSLATE); t.tip = b(Blocks.TUFF);
                t.patches = list(Blocks.SCULK, Blocks.SCULK, Blocks.COBBLED_DEEPSLATE);
                t.ores = list(Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DEEPSLATE_GOLD_ORE,
                    Blocks.DEEPSLATE_LAPIS_ORE, Blocks.COBBLED_DEEPSLATE, Blocks.TUFF);
                t.seams = list(Blocks.TUFF, Blocks.COBBLED_DEEPSLATE, Blocks.SCULK, Blocks.SMOOTH_BASALT);
                t.plinth = b(Blocks.POLISHED_DEEPSLATE);
                // DEEP_DARK never sets fluid, so it keeps null and has no ponds whatever this
                // threshold says.
                t.relief = 0.5f; t.ponds = -0.9f;
                t.paths(Blocks.DEEPSLATE_TILES, Blocks.CRACKED_DEEPSLATE_TILES, Blocks.COBBLED_DEEPSLATE);
                t.pedestal(Blocks.DEEPSLATE_TILE_WALL, Blocks.DEEPSLATE_TILE_SLAB, Blocks.CHISELED_DEEPSLATE, Blocks.SCULK_CATALYST);
            }
            case FORTRESS ->
            {
                t.sky = new int[] { 0xFF3A0E08, 0xFF7A2410, 0xFF4E160B, 0xFF2A0906, 0xFF140403 };
                t.fog = 0xFF3A0A06;
                t.top = b(Blocks.NETHER_BRICKS); t.under = b(Blocks.NETHER_BRICKS); t.deep = b(Blocks.NETHER_BRICKS); t.tip = b(Blocks.NETHER_BRICKS);
                t.patches = list(Blocks.CRACKED_NETHER_BRICKS);
                t.plinth = b(Blocks.CHISELED_NETHER_BRICKS);
                t.relief = 0f;
                t.fluid = b(Blocks.LAVA); t.bed = b(Blocks.MAGMA_BLOCK);
                t.paths(Blocks.RED_NETHER_BRICKS, Blocks.CRACKED_NETHER_BRICKS, Blocks.CHISELED_NETHER_BRICKS);
                t.pedestal(Blocks.NETHER_BRICK_FENCE, Blocks.NETHER_BRICK_SLAB, Blocks.CHISELED_NETHER_BRICKS, Blocks.GILDED_BLACKSTONE);
            }
            case CREATE ->
            {
                t.sky = new int[] { 0xFF8EA4BC, 0xFFEADCC2, 0xFFC2C4C4, 0xFF8294AC, 0xFF52648A };
                t.fog = 0xFFC8C0B0;
                t.river = 0.06f; t.ponds = -0.85f; t.relief = 0.55f;
                t.patches = list(Blocks.COARSE_DIRT, Blocks.GRAVEL, Blocks.PACKED_MUD);
                // This case runs only after createLoaded() found andesite_casing, and the
                // create(...) lookups supply the zinc ore, casings and brass blocks.
                t.ores = list(Blocks.COPPER_ORE, Blocks.IRON_ORE, create("zinc_ore"), Blocks.ANDESITE, Blocks.GRAVEL, Blocks.TUFF);
                t.plinth = b(create("andesite_casing"));
                t.fluid = b(Blocks.WATER); t.bed = b(Blocks.GRAVEL);
                t.paths(Blocks.SMOOTH_STONE, Blocks.POLISHED_ANDESITE, Blocks.GRAVEL);
                t.pedestal(Blocks.POLISHED_ANDESITE, Blocks.SMOOTH_STONE_SLAB, create("brass_casing"), create("brass_block"));
            }
            case AE2 ->
            {
                t.sky = new int[] { 0xFF7E8CB4, 0xFFD6D2EA, 0xFFB4B8D2, 0xFF6E7AA8, 0xFF3E4678 };
                t.fog = 0xFFB8B6CC;
                t.ponds = -0.85f; t.relief = 0.45f;
                t.patches = list(Blocks.GRAVEL, Blocks.STONE, Blocks.COARSE_DIRT);
                // This case runs only after ae2Loaded() found the controller; AE2 blocks supply
                // ores, plinth, paths and every pedestal block.
                t.ores = list(ae2("quartz_block"), ae2("sky_stone_block"), Blocks.IRON_ORE, Blocks.REDSTONE_ORE, Blocks.STONE, Blocks.TUFF);
                t.plinth = b(ae2("smooth_sky_stone_block"));
                t.fluid = b(Blocks.WATER); t.bed = b(Blocks.GRAVEL);
                t.paths(ae2("smooth_sky_stone_block"), ae2("sky_stone_small_brick"), Blocks.GRAVEL);
                t.pedestal(ae2("quartz_pillar"), ae2("smooth_quartz_slab"), ae2("fluix_block"), ae2("quartz_block"));
            }
        }
        // Callers in this class may still adjust the result, as of(Chapter) does with ground().
        return t;
    }
}
