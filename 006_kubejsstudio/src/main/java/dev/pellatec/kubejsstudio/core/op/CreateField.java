/*
 * Defines a fixed catalogue of options for registering items, blocks and fluids, each constant
 * carrying its kind, dialog label, control type, builder call name, default text, help text,
 * allowed choices, restricting builder types and layout group. Callers get the options for one
 * form from forKind, which walks the constants in declaration order and keeps those whose kind
 * matches and whose types set admits the builder type. The types method lists the builder types a
 * kind offers. The choice lists and builder-type sets live in the nested Opts holder, which the
 * constants read while they are built. Every field is final, and every list and set is built with
 * List.of or Set.of.
 */
package dev.pellatec.kubejsstudio.core.op;

import static dev.pellatec.kubejsstudio.core.op.CreateEntry.Kind.*;
import static dev.pellatec.kubejsstudio.core.op.CreateField.Type.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One option the Create tab can set on a registered item, block or fluid.
 *
 * <p>Each entry describes both the dialog control and the builder chain call
 * it compiles to.
 *
 * <p>{@link #types} limits an option to some builder types, empty meaning all
 * of them. {@link #group} sorts options into named sections such as
 * {@code food} or {@code type}, blank for the shared ones.
 */
public enum CreateField {

    // ---- item -------------------------------------------------------------
    ITEM_NAME(ITEM, "Display name", STRING, "displayName", "",
            "Name shown in-game. A lang entry overrides it."),
    ITEM_TEXTURE(ITEM, "Texture", TEXTURE, "texture", "",
            "Texture path. Defaults to kubejs:item/<path>."),
    ITEM_PARENT_MODEL(ITEM, "Parent model", MODEL, "parentModel", "",
            "Model this item inherits from, e.g. minecraft:item/handheld."),
    /**
     * Defaults are kept as text whatever the control type, so this INT default is the string "64",
     * not a number.
     */
    ITEM_MAX_STACK_SIZE(ITEM, "Max stack size", INT, "maxStackSize", "64",
            "Items per stack, 1 to 99."),
    ITEM_MAX_DAMAGE(ITEM, "Durability", INT, "maxDamage", "0",
            "Uses before the item breaks, 0 means not damageable."),
    ITEM_BURN_TIME(ITEM, "Burn time (ticks)", INT, "burnTime", "0",
            "Furnace fuel duration, 200 smelts one item. 0 is not a fuel."),
    /**
     * Choice options leave out the Type argument: the String after the label is the js name, and
     * the trailing list selects a CHOICE constructor. Here "rarity" is the call, and its default
     * "common" is the first entry of RARITIES.
     */
    ITEM_RARITY(ITEM, "Rarity", "rarity", "common", "Name colour in the tooltip.",
            Opts.RARITIES),
    ITEM_GLOW(ITEM, "Enchanted glint", BOOL, "glow", "false",
            "Shimmers like an enchanted item without being enchanted."),
    ITEM_FIRE_RESISTANT(ITEM, "Fire-resistant", BOOL, "fireResistant", "false",
            "Survives fire and lava like netherite."),
    ITEM_CONTAINER(ITEM, "Crafting remainder", ID, "containerItem", "",
            "Item left in the grid after crafting, like a bucket."),
    ITEM_TOOLTIP(ITEM, "Tooltip", TEXT, "tooltip", "",
            "Extra tooltip lines, separated by |."),

    /**
     * A trailing String after the help text picks the group constructor, so these five food
     * entries share group "food" while the options above stay in the blank shared group.
     */
    ITEM_FOOD_NUTRITION(ITEM, "Food nutrition", INT, "nutrition", "0",
            "Half-hunger restored. Above 0 makes the item edible.", "food"),
    ITEM_FOOD_SATURATION(ITEM, "Food saturation", FLOAT, "saturation", "0",
            "Saturation modifier, e.g. 0.6.", "food"),
    ITEM_FOOD_ALWAYS_EDIBLE(ITEM, "Eat when full", BOOL, "alwaysEdible", "false",
            "Edible on a full hunger bar, like golden apples.", "food"),
    /**
     * Every FLAG constant in this enum defaults to "false", while BOOL constants default either
     * way, as BLOCK_OPAQUE's "true" shows.
     */
    ITEM_FOOD_FAST(ITEM, "Fast to eat", FLAG, "fastToEat", "false",
            "Eats in half the usual time, like dried kelp.", "food"),
    ITEM_FOOD_SECONDS(ITEM, "Eat seconds", FLOAT, "eatSeconds", "",
            "How long eating takes. Vanilla food is 1.6.", "food"),

    // Only offered for the handheld tool builders.
    ITEM_TIER(ITEM, "Tool tier", "tier", "iron", "Harvest level, durability and mining speed.",
            Opts.TIERS, Opts.HANDHELD),
    /**
     * A trailing Set instead of a String picks the types constructor, so the three HANDHELD
     * entries stay in the blank group but apply only to the five tool builders. forKind(ITEM,
     * "sword") therefore returns 19 options, while forKind(ITEM, "") or forKind(ITEM, "shears")
     * returns 16.
     */
    ITEM_ATTACK_DAMAGE(ITEM, "Attack damage", FLOAT, "attackDamageBaseline", "",
            "Base damage before the tier bonus. A sword is 3, an axe 6.", Opts.HANDHELD),
    ITEM_ATTACK_SPEED(ITEM, "Attack speed", FLOAT, "speedBaseline", "",
            "Base swing speed. A sword is -2.4, an axe -3.1.", Opts.HANDHELD),

    // ---- block ------------------------------------------------------------
    BLOCK_NAME(BLOCK, "Display name", STRING, "displayName", "",
            "Name shown in-game. A lang entry overrides it."),
    BLOCK_TEXTURE(BLOCK, "Texture", TEXTURE, "texture", "",
            "Texture used on every face. Defaults to kubejs:block/<path>."),
    BLOCK_PARENT_MODEL(BLOCK, "Parent model", MODEL, "parentModel", "",
            "Model this block inherits from, e.g. minecraft:block/cube_all."),
    BLOCK_HARDNESS(BLOCK, "Hardness", FLOAT, "hardness", "1.5",
            "Break time, higher is slower."),
    BLOCK_RESISTANCE(BLOCK, "Blast resistance", FLOAT, "resistance", "3",
            "Resistance to explosions."),
    BLOCK_UNBREAKABLE(BLOCK, "Unbreakable", FLAG, "unbreakable", "false",
            "Bedrock-like: no break time and full blast resistance."),
    /**
     * Block light is a FLOAT fraction, while the fluid light option below reuses the js name
     * lightLevel as an INT from 0 to 15; kind keeps the two apart.
     */
    BLOCK_LIGHT(BLOCK, "Light level", FLOAT, "lightLevel", "0",
            "0 to 1, where 1 is a full light level of 15."),
    BLOCK_REQUIRES_TOOL(BLOCK, "Requires tool", BOOL, "requiresTool", "false",
            "Needs the correct tool to drop anything."),
    BLOCK_SOUND(BLOCK, "Sound type", "soundType", "", "Footstep and break sounds.",
            Opts.SOUND_TYPES),
    BLOCK_MAP_COLOR(BLOCK, "Map colour", "mapColor", "", "Colour shown on maps.",
            Opts.MAP_COLORS),
    BLOCK_RENDER_TYPE(BLOCK, "Render type", "renderType", "solid",
            "Use cutout for textures with holes, translucent for glass.", Opts.RENDER_TYPES),
    BLOCK_OPAQUE(BLOCK, "Opaque", BOOL, "opaque", "true",
            "Opaque blocks stop light."),
    BLOCK_FULL_BLOCK(BLOCK, "Full block", BOOL, "fullBlock", "false",
            "Fills the whole cube, unlike a cactus or door."),
    BLOCK_TRANSPARENT(BLOCK, "Transparent", BOOL, "transparent", "false",
            "Lets light through."),
    BLOCK_NOT_SOLID(BLOCK, "Not solid", FLAG, "notSolid", "false",
            "Neighbouring faces are still drawn, like glass."),
    BLOCK_NO_COLLISION(BLOCK, "No collision", FLAG, "noCollision", "false",
            "Entities walk straight through."),
    BLOCK_WATERLOGGED(BLOCK, "Waterloggable", FLAG, "waterlogged", "false",
            "Can hold water like stairs and slabs."),
    BLOCK_NO_DROPS(BLOCK, "No drops", FLAG, "noDrops", "false",
            "Drops nothing when broken."),
    BLOCK_NO_ITEM(BLOCK, "No block item", FLAG, "noItem", "false",
            "No item form, so it cannot be placed by hand."),
    BLOCK_FRICTION(BLOCK, "Friction", FLOAT, "slipperiness", "0.6",
            "Surface slipperiness, ice is 0.98."),
    BLOCK_SPEED_FACTOR(BLOCK, "Speed factor", FLOAT, "speedFactor", "1",
            "Walk speed multiplier, soul sand is 0.4."),
    BLOCK_JUMP_FACTOR(BLOCK, "Jump factor", FLOAT, "jumpFactor", "1",
            "Jump height multiplier, honey is 0.5."),
    BLOCK_NO_SPAWNS(BLOCK, "No mob spawns", BOOL, "noValidSpawns", "false",
            "Mobs never spawn on it."),
    BLOCK_SUFFOCATING(BLOCK, "Suffocating", BOOL, "suffocating", "true",
            "Damages entities stuck inside it."),
    BLOCK_VIEW_BLOCKING(BLOCK, "View blocking", BOOL, "viewBlocking", "true",
            "Blacks out the screen when your head is inside."),
    BLOCK_REDSTONE_CONDUCTOR(BLOCK, "Conducts redstone", BOOL, "redstoneConductor", "true",
            "Carries redstone power like a solid block."),
    BLOCK_INSTRUMENT(BLOCK, "Note block instrument", "instrument", "",
            "Instrument played by a note block above it.", Opts.INSTRUMENTS),

    // ---- fluid ------------------------------------------------------------
    FLUID_NAME(FLUID, "Display name", STRING, "displayName", "",
            "Name shown in-game. The bucket gets it plus \" Bucket\"."),
    FLUID_TINT(FLUID, "Tint", STRING, "tint", "",
            "Colour applied over the textures, e.g. #4287f5."),
    FLUID_STILL_TEXTURE(FLUID, "Still texture", TEXTURE, "stillTexture", "",
            "Texture for the standing fluid."),
    FLUID_FLOWING_TEXTURE(FLUID, "Flowing texture", TEXTURE, "flowingTexture", "",
            "Texture for the flowing fluid."),
    FLUID_RENDER_TYPE(FLUID, "Render type", "renderType", "solid",
            "Use translucent for see-through fluids.", Opts.RENDER_TYPES),
    FLUID_TRANSLUCENT(FLUID, "Translucent", FLAG, "translucent", "false",
            "Shorthand for the translucent render type."),

    FLUID_SLOPE_FIND_DISTANCE(FLUID, "Slope find distance", INT, "slopeFindDistance", "4",
            "How far it looks for a hole to flow into. Water is 4, lava is 2."),
    FLUID_LEVEL_DECREASE(FLUID, "Level decrease", INT, "levelDecreasePerBlock", "1",
            "Levels lost per block travelled. Water is 1, lava is 2."),

    FLUID_EXPLOSION_RESISTANCE(FLUID, "Blast resistance", FLOAT, "explosionResistance", "100",
            "Resistance of the fluid block to explosions."),
    FLUID_TICK_RATE(FLUID, "Tick rate", INT, "tickRate", "5",
            "Ticks between spread steps. Water is 5, lava is 30."),
    FLUID_NO_BUCKET(FLUID, "No bucket", FLAG, "noBucket", "false",
            "Skips the bucket item."),
    FLUID_NO_BLOCK(FLUID, "No block", FLAG, "noBlock", "false",
            "Skips the placeable fluid block."),

    /**
     * The "type" group gathers the fluid's physical properties, and FLUID_RARITY joins it through
     * the CHOICE constructor that takes both choices and a group.
     */
    FLUID_LIGHT_LEVEL(FLUID, "Light level", INT, "lightLevel", "0",
            "Light emitted, 0 to 15.", "type"),
    FLUID_DENSITY(FLUID, "Density", INT, "density", "1000",
            "Water is 1000. Below 0 makes it float upwards.", "type"),
    FLUID_TEMPERATURE(FLUID, "Temperature", INT, "temperature", "300",
            "Kelvin. Water is 300, lava is 1300.", "type"),
    FLUID_VISCOSITY(FLUID, "Viscosity", INT, "viscosity", "1000",
            "How slowly it spreads. Water is 1000, lava is 6000.", "type"),
    FLUID_RARITY(FLUID, "Rarity", "rarity", "common",
            "Name colour in the tooltip.", Opts.RARITIES, "type"),
    FLUID_CAN_SWIM(FLUID, "Swimmable", BOOL, "canSwim", "true",
            "Entities can swim in it.", "type"),
    FLUID_CAN_DROWN(FLUID, "Drowning", BOOL, "canDrown", "true",
            "Entities without water breathing drown in it.", "type"),
    FLUID_CAN_EXTINGUISH(FLUID, "Extinguishes fire", BOOL, "canExtinguish", "false",
            "Puts out burning entities.", "type"),
    FLUID_SUPPORTS_BOATING(FLUID, "Boatable", BOOL, "supportsBoating", "false",
            "Boats float on it.", "type");

    /**
     * forKind matches on this, which keeps same-named options such as the three displayName
     * entries apart.
     */
    public final CreateEntry.Kind kind;
    public final String label;
    public final Type type;
    /**
     * Name of the builder chain call the option compiles to, such as maxStackSize. It repeats
     * across kinds, so it is not unique on its own.
     */
    public final String js;
    /**
     * Default value as text, blank for options such as the display names or the sound type.
     */
    public final String def;
    public final String desc;
    /**
     * Allowed values for CHOICE options, in the order given; every other type gets an empty list.
     */
    public final List<String> choices;
    /** The builders this option applies to. Empty means all of them. */
    public final Set<String> types;
    /** Which options-layout group it belongs to, blank for the shared ones. */
    public final String group;

    /**
     * CHOICE is set only by the constructors that take a choices list; no constant passes it
     * explicitly.
     */
    public enum Type { INT, FLOAT, BOOL, FLAG, STRING, TEXT, ID, TEXTURE, MODEL, CHOICE }

    /**
     * Plain option: no choices, applies to every builder type, shared group.
     */
    CreateField(CreateEntry.Kind kind, String label, Type type, String js, String def, String desc) {
        this(kind, label, type, js, def, desc, List.of(), Set.of(), "");
    }

    /**
     * Grouped option that applies to every builder type.
     */
    CreateField(CreateEntry.Kind kind, String label, Type type, String js, String def,
                String desc, String group) {
        this(kind, label, type, js, def, desc, List.of(), Set.of(), group);
    }

    /**
     * Option limited to the builder types in the set, in the shared group.
     */
    CreateField(CreateEntry.Kind kind, String label, Type type, String js, String def,
                String desc, Set<String> types) {
        this(kind, label, type, js, def, desc, List.of(), types, "");
    }

    /**
     * Choice option in a named group that applies to every builder type.
     */
    CreateField(CreateEntry.Kind kind, String label, String js, String def, String desc,
                List<String> choices, String group) {
        this(kind, label, Type.CHOICE, js, def, desc, choices, Set.of(), group);
    }

    /**
     * Choice option for every builder type, in the shared group.
     */
    CreateField(CreateEntry.Kind kind, String label, String js, String def, String desc,
                List<String> choices) {
        this(kind, label, Type.CHOICE, js, def, desc, choices, Set.of(), "");
    }

    /**
     * Choice option limited to some builder types, as used by the tool tier.
     */
    CreateField(CreateEntry.Kind kind, String label, String js, String def, String desc,
                List<String> choices, Set<String> types) {
        this(kind, label, Type.CHOICE, js, def, desc, choices, types, "");
    }

    /**
     * Every other constructor delegates here. The collections are stored as passed, so the
     * constants share the Opts lists and sets rather than holding copies.
     */
    CreateField(CreateEntry.Kind kind, String label, Type type, String js, String def,
                String desc, List<String> choices, Set<String> types, String group) {
        this.kind = kind;
        this.label = label;
        this.type = type;
        this.js = js;
        this.def = def;
        this.desc = desc;
        this.choices = choices;
        this.types = types;
        this.group = group;
    }

    /** Whether this option applies to the given builder type, such as {@code slab} or {@code sword}. */
    public boolean appliesTo(String builderType) {
        // An empty set short-circuits to true, so any builder type matches, null included.
        // Otherwise the set must hold the exact string, and a null builderType against a non-empty
        // Set.of set throws NullPointerException, because those sets reject null lookups.
        return types.isEmpty() || types.contains(builderType);
    }

    /**
     * Returns a new mutable list of the options whose kind matches and that apply to the builder
     * type, empty when none match. It scans all constants on each call and keeps declaration
     * order, so reordering the constants reorders the result.
     */
    public static List<CreateField> forKind(CreateEntry.Kind kind, String builderType) {
        List<CreateField> out = new ArrayList<>();
        for (CreateField f : values()) {
            if (f.kind == kind && f.appliesTo(builderType)) out.add(f);
        }
        return out;
    }

    /** The builder types a kind can register, blank for the plain builder. */
    public static List<String> types(CreateEntry.Kind kind) {
        // A switch expression over an enum with no default must cover every Kind, so adding a kind
        // fails to compile until a list is added here. The lists returned are the shared immutable
        // Opts lists.
        return switch (kind) {
            case ITEM -> Opts.ITEM_TYPES;
            case BLOCK -> Opts.BLOCK_TYPES;
            case FLUID -> Opts.FLUID_TYPES;
        };
    }

    // ---- option lists -----------------------------------------------------
    // Held in a nested class so the enum constants above can refer to them.
    private static final class Opts {

        /** Builder types that take a tool tier and attack stats. */
        static final Set<String> HANDHELD = Set.of(
                "sword", "pickaxe", "axe", "shovel", "hoe");

        /**
         * Choices keep this order. The item and fluid rarity default "common" is the first entry.
         */
        static final List<String> RARITIES = List.of("common", "uncommon", "rare", "epic");

        /**
         * ITEM_TIER defaults to "iron", the third entry.
         */
        static final List<String> TIERS = List.of(
                "wood", "stone", "iron", "gold", "diamond", "netherite");

        /**
         * Shared by the block and fluid render type options, both of which default to "solid".
         */
        static final List<String> RENDER_TYPES = List.of("solid", "cutout", "cutout_mipped",
                "translucent");

        /**
         * The sound, map colour and instrument lists back block choice options whose default is
         * blank.
         */
        static final List<String> SOUND_TYPES = List.of("wood", "stone", "metal", "gravel", "grass", "sand",
                "snow", "glass", "wool", "ladder", "anvil", "slime_block", "honey_block", "crop", "vine",
                "netherrack", "bamboo", "scaffolding", "lantern", "candle", "amethyst", "copper", "deepslate",
                "mud", "moss");

        static final List<String> MAP_COLORS = List.of("none", "grass", "sand", "wool", "fire", "ice", "metal",
                "plant", "snow", "clay", "dirt", "stone", "water", "wood", "quartz", "color_orange",
                "color_magenta", "color_light_blue", "color_yellow", "color_light_green", "color_pink",
                "color_gray", "color_light_gray", "color_cyan", "color_purple", "color_blue", "color_brown",
                "color_green", "color_red", "color_black");

        static final List<String> INSTRUMENTS = List.of("harp", "basedrum", "snare", "hat", "bass",
                "flute", "bell", "guitar", "chime", "xylophone", "iron_xylophone", "cow_bell",
                "didgeridoo", "bit", "banjo", "pling", "zombie", "skeleton", "creeper", "dragon",
                "wither_skeleton", "piglin", "custom_head");

        /**
         * The leading blank entry stands for the plain builder, as in the item and fluid lists
         * below. appliesTo treats it like any other string, so it gets only the options with an
         * empty types set.
         */
        static final List<String> BLOCK_TYPES = List.of("", "slab", "stairs", "fence", "fence_gate",
                "wall", "door", "trapdoor", "pressure_plate", "button", "pillar", "carpet", "falling",
                "crop", "cardinal", "detector");

        /**
         * Only the five tool names here appear in HANDHELD; shears, the armor types and the
         * smithing template get the plain item options.
         */
        static final List<String> ITEM_TYPES = List.of("", "sword", "pickaxe", "axe", "shovel", "hoe",
                "shears", "helmet", "chestplate", "leggings", "boots", "animal_armor", "smithing_template");

        /**
         * No fluid option restricts builder types, so every entry here gets the same option list
         * from forKind.
         */
        static final List<String> FLUID_TYPES = List.of("", "thin", "thick");
    }
}
