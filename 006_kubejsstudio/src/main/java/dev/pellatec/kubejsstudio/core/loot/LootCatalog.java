/*
 * Builds fixed tables that describe each loot condition, loot function and loot entry type, plus
 * the loot context parameter set ids. Each table is a List of LootSpec built once when the class
 * loads. Each spec pairs a type id with a display label, a group name, a one-line description and
 * the LootArg descriptors whose Kind picks the editing control for each argument. Callers either
 * take a whole table through the list accessors or look one spec up by type id, and each lookup
 * searches only its own table through LootSpec.find. Because the tables come from List.of they
 * cannot be changed at runtime, so the only way to add a type is to edit these declarations.
 */
package dev.pellatec.kubejsstudio.core.loot;

import java.util.List;

/**
 * The vanilla loot vocabulary: every built in condition, function and entry type.
 */
public final class LootCatalog {

    /**
     * Shared choice list for every argument keyed "entity", used by entity_properties,
     * entity_scores, set_name, set_lore and fill_player_head. It is passed as the varargs options
     * of LootArg.choice, which wraps it with List.of, so it must never hold a null: List.of would
     * throw a NullPointerException and the class would fail to initialise. The leading empty
     * string is the first choice offered, the same pattern PARAM_SETS uses.
     */
    private static final String[] ENTITY_TARGETS = {"", "this", "attacker", "direct_attacker", "attacking_player"};
    /**
     * Choices for the "mode" argument of set_lore, set_writable_book_pages and
     * set_written_book_pages. The offset and size arguments declared next to it are described in
     * set_lore's hints as meaningful only for replace_section and insert, so a new mode added here
     * should get matching hint text there. Like ENTITY_TARGETS it must stay free of nulls because
     * it goes through List.of.
     */
    private static final String[] LIST_MODES = {"", "replace_all", "replace_section", "insert", "append"};

    /**
     * Condition table. The third argument of each LootSpec.of is its group name ("World",
     * "Chance", "Player & entity", "Item & block", "Logic"), and entries of one group are not kept
     * next to each other: survives_explosion and location_check are both "World" but sit far
     * apart. So the list position says nothing about the group. Type ids are written bare, with no
     * namespace, unlike the PARAM_SETS strings. Specs with no LootArg, such as all_of, any_of and
     * inverted, declare no argument for their nested conditions, so the children are not described
     * by this table. Shapes too loose to model field by field, such as enchanted_chance or the
     * predicates, use JSON arguments whose hint carries a sample document. location_check splits
     * its offset into three separate INT arguments instead of one vector.
     */
    private static final List<LootSpec> CONDITIONS = List.of(
            LootSpec.of("survives_explosion", "Survives explosion", "World",
                    "Drops only when the block was not destroyed by an explosion"),
            LootSpec.of("random_chance", "Random chance", "Chance",
                    "Rolls a flat chance between 0 and 1",
                    LootArg.number("chance", "Chance", "0.0 to 1.0")),
            LootSpec.of("random_chance_with_enchanted_bonus", "Random chance (enchanted bonus)", "Chance",
                    "Chance that scales with an enchantment level on the tool",
                    LootArg.id("enchantment", "enchantment", "Enchantment", "e.g. minecraft:looting"),
                    LootArg.decimal("unenchanted_chance", "Base chance", "0.0 to 1.0"),
                    LootArg.json("enchanted_chance", "Enchanted chance",
                            "level-based value, e.g. {\"type\":\"minecraft:linear\",\"base\":0.1,\"per_level_above_first\":0.1}")),
            LootSpec.of("table_bonus", "Table bonus", "Chance",
                    "One chance per enchantment level, index 0 is unenchanted",
                    LootArg.id("enchantment", "enchantment", "Enchantment", "e.g. minecraft:fortune"),
                    LootArg.decimals("chances", "Chances", "comma separated, one per level")),
            LootSpec.of("killed_by_player", "Killed by player", "Player & entity",
                    "Only when a player landed the killing blow"),
            LootSpec.of("entity_properties", "Entity properties", "Player & entity",
                    "Tests an entity in the loot context against a predicate",
                    LootArg.choice("entity", "Entity", "which entity to test", ENTITY_TARGETS),
                    LootArg.json("predicate", "Predicate", "entity predicate JSON")),
            LootSpec.of("entity_scores", "Entity scores", "Player & entity",
                    "Tests scoreboard values on an entity",
                    LootArg.choice("entity", "Entity", "which entity to test", ENTITY_TARGETS),
                    LootArg.json("scores", "Scores", "{\"objective\":{\"min\":1}}")),
            LootSpec.of("damage_source_properties", "Damage source", "Player & entity",
                    "Tests the damage source that caused the drop",
                    LootArg.json("predicate", "Predicate", "damage source predicate JSON")),
            LootSpec.of("location_check", "Location check", "World",
                    "Tests the drop position, optionally offset",
                    LootArg.json("predicate", "Predicate", "location predicate JSON"),
                    LootArg.integer("offsetX", "Offset X", ""), LootArg.integer("offsetY", "Offset Y", ""),
                    LootArg.integer("offsetZ", "Offset Z", "")),
            LootSpec.of("weather_check", "Weather check", "World",
                    "Tests rain and thunder state",
                    LootArg.flag("raining", "Raining", "leave unset to ignore"),
                    LootArg.flag("thundering", "Thundering", "leave unset to ignore")),
            LootSpec.of("time_check", "Time check", "World",
                    "Tests the world day time, optionally modulo a period",
                    LootArg.json("value", "Value", "{\"min\":0,\"max\":11999}"),
                    LootArg.integer("period", "Period", "e.g. 24000")),
            LootSpec.of("block_state_property", "Block state property", "Item & block",
                    "Tests the block being broken and its state values",
                    LootArg.id("block", "block", "Block", "e.g. minecraft:wheat"),
                    LootArg.json("properties", "Properties", "{\"age\":\"7\"}")),
            LootSpec.of("match_tool", "Match tool", "Item & block",
                    "Tests the tool used to break the block or kill the entity",
                    LootArg.json("predicate", "Predicate", "item predicate JSON")),
            LootSpec.of("enchantment_active_check", "Enchantment active", "Item & block",
                    "True while the enchantment providing this loot is active",
                    LootArg.flag("active", "Active", "")),
            LootSpec.of("value_check", "Value check", "Logic",
                    "Tests a number provider against a range",
                    LootArg.number("value", "Value", ""), LootArg.json("range", "Range", "{\"min\":1,\"max\":3}")),
            LootSpec.of("all_of", "All of", "Logic", "Every nested condition must pass"),
            LootSpec.of("any_of", "Any of", "Logic", "At least one nested condition must pass"),
            LootSpec.of("inverted", "Inverted", "Logic", "Passes when the nested condition fails"),
            LootSpec.of("reference", "Reference", "Logic", "Runs a predicate file from the datapack",
                    LootArg.text("name", "Predicate id", "namespace:path")));

    /**
     * Function table, grouped by the inline comments and by each spec's group string. Watch the
     * argument order of LootArg.choice: it is key, label, hint and then the options, so a call
     * such as choice("formula", "Formula", "", "", "minecraft:ore_drops", ...) has an empty hint
     * followed by an empty first option. Dropping one of the two empty strings would silently turn
     * the blank option into the hint. NUMBER arguments such as set_count's count take either a
     * single value or a range, as the hints "5 or 2-4" and "30 or 20-30" show. INT, FLOAT and
     * FLOATS take one plain kind of value. The id "reference" also exists in CONDITIONS and
     * "sequence" also exists in ENTRIES; this causes no clash because every lookup searches a
     * single table.
     */
    private static final List<LootSpec> FUNCTIONS = List.of(
            // Count and drops
            LootSpec.of("set_count", "Set count", "Count & drops",
                    "Sets how many items the entry drops",
                    LootArg.number("count", "Count", "5 or 2-4"),
                    LootArg.flag("add", "Add", "add to the current count instead of replacing it")),
            LootSpec.of("limit_count", "Limit count", "Count & drops",
                    "Clamps the stack size after other functions ran",
                    LootArg.json("limit", "Limit", "{\"min\":1,\"max\":16}")),
            LootSpec.of("explosion_decay", "Explosion decay", "Count & drops",
                    "Randomly destroys part of the drop when an explosion broke the block"),
            LootSpec.of("furnace_smelt", "Furnace smelt", "Count & drops",
                    "Replaces the drop with its smelting result, the fire aspect behavior"),
            LootSpec.of("enchanted_count_increase", "Enchanted count increase", "Count & drops",
                    "Adds drops per level of an enchantment, the looting behavior",
                    LootArg.id("enchantment", "enchantment", "Enchantment", "e.g. minecraft:looting"),
                    LootArg.number("count", "Per level", "0.5 or 0-1"),
                    LootArg.integer("limit", "Limit", "0 for no cap")),
            LootSpec.of("apply_bonus", "Apply bonus", "Count & drops",
                    "Fortune style count formula",
                    LootArg.id("enchantment", "enchantment", "Enchantment", "e.g. minecraft:fortune"),
                    LootArg.choice("formula", "Formula", "", "",
                            "minecraft:ore_drops", "minecraft:uniform_bonus_count", "minecraft:binomial_with_bonus_count"),
                    LootArg.json("parameters", "Parameters", "{\"bonusMultiplier\":1} or {\"extra\":3,\"probability\":0.5}")),
            LootSpec.of("set_damage", "Set damage", "Count & drops",
                    "Sets item durability as a fraction of maximum",
                    LootArg.number("damage", "Damage", "0.0 to 1.0"),
                    LootArg.flag("add", "Add", "add to the current damage instead of replacing it")),
            // Enchanting
            LootSpec.of("enchant_randomly", "Enchant randomly", "Enchanting",
                    "Applies one random enchantment",
                    LootArg.text("options", "Options", "enchantment id, list, or #tag"),
                    LootArg.flag("only_compatible", "Only compatible", "")),
            LootSpec.of("enchant_with_levels", "Enchant with levels", "Enchanting",
                    "Enchants as an enchanting table would at the given level",
                    LootArg.number("levels", "Levels", "30 or 20-30"),
                    LootArg.text("options", "Options", "enchantment id, list, or #tag")),
            LootSpec.of("set_enchantments", "Set enchantments", "Enchanting",
                    "Sets specific enchantment levels",
                    LootArg.json("enchantments", "Enchantments", "{\"minecraft:sharpness\":3}"),
                    LootArg.flag("add", "Add", "add to existing levels instead of replacing them")),
            // Item data
            LootSpec.of("set_name", "Set name", "Item data",
                    "Sets the item or custom name",
                    LootArg.json("name", "Name", "text component JSON"),
                    LootArg.choice("entity", "Entity", "resolve macros against this entity", ENTITY_TARGETS),
                    LootArg.choice("target", "Target", "", "", "custom_name", "item_name")),
            LootSpec.of("set_lore", "Set lore", "Item data",
                    "Sets or appends lore lines",
                    LootArg.json("lore", "Lore", "array of text components"),
                    LootArg.choice("mode", "Mode", "", LIST_MODES),
                    LootArg.integer("offset", "Offset", "replace_section and insert only"),
                    LootArg.integer("size", "Size", "replace_section only"),
                    LootArg.choice("entity", "Entity", "resolve macros against this entity", ENTITY_TARGETS)),
            LootSpec.of("set_components", "Set components", "Item data",
                    "Writes data components onto the drop",
                    LootArg.components("components", "Components", "{\"minecraft:custom_name\":\"...\"}")),
            LootSpec.of("set_custom_data", "Set custom data", "Item data",
                    "Writes the custom_data component, the old set_nbt",
                    LootArg.json("tag", "Tag", "NBT object")),
            LootSpec.of("set_custom_model_data", "Set custom model data", "Item data",
                    "Sets the custom_model_data value",
                    LootArg.number("value", "Value", "")),
            LootSpec.of("set_attributes", "Set attributes", "Item data",
                    "Adds attribute modifiers to the drop",
                    LootArg.json("modifiers", "Modifiers", "array of modifier objects"),
                    LootArg.flag("replace", "Replace", "")),
            LootSpec.of("set_item", "Set item", "Item data",
                    "Swaps the dropped item, keeping components",
                    LootArg.id("item", "item", "Item", "")),
            LootSpec.of("set_potion", "Set potion", "Item data",
                    "Sets the potion contents",
                    LootArg.id("id", "potion", "Potion", "e.g. minecraft:strength")),
            LootSpec.of("set_stew_effect", "Set stew effect", "Item data",
                    "Sets suspicious stew effects",
                    LootArg.json("effects", "Effects", "[{\"type\":\"minecraft:night_vision\",\"duration\":100}]")),
            LootSpec.of("set_ominous_bottle_amplifier", "Set ominous bottle amplifier", "Item data",
                    "Sets the bad omen level stored in the bottle",
                    LootArg.number("amplifier", "Amplifier", "0 to 4")),
            LootSpec.of("toggle_tooltips", "Toggle tooltips", "Item data",
                    "Shows or hides component tooltips",
                    LootArg.json("toggles", "Toggles", "{\"minecraft:enchantments\":false}")),
            // Copy
            LootSpec.of("copy_name", "Copy name", "Copy",
                    "Copies a name from the block entity or an entity",
                    LootArg.choice("source", "Source", "", "",
                            "this", "attacking_entity", "last_damage_player", "block_entity")),
            LootSpec.of("copy_components", "Copy components", "Copy",
                    "Copies data components from the block entity",
                    LootArg.choice("source", "Source", "", "", "block_entity"),
                    LootArg.json("include", "Include", "[\"minecraft:container\"]"),
                    LootArg.json("exclude", "Exclude", "[\"minecraft:container\"]")),
            LootSpec.of("copy_custom_data", "Copy custom data", "Copy",
                    "Copies NBT paths onto the drop's custom_data",
                    LootArg.json("source", "Source", "\"block_entity\" or a storage object"),
                    LootArg.json("ops", "Operations", "[{\"source\":\"Items\",\"target\":\"Items\",\"op\":\"replace\"}]")),
            LootSpec.of("copy_state", "Copy block state", "Copy",
                    "Copies block state values into block_state component",
                    LootArg.id("block", "block", "Block", ""),
                    LootArg.json("properties", "Properties", "[\"facing\"]")),
            LootSpec.of("fill_player_head", "Fill player head", "Copy",
                    "Fills a player head with the target's profile",
                    LootArg.choice("entity", "Entity", "", ENTITY_TARGETS)),
            // Containers and maps
            LootSpec.of("set_contents", "Set contents", "Containers & maps",
                    "Puts loot entries inside a container item",
                    LootArg.text("component", "Component", "e.g. minecraft:container"),
                    LootArg.json("entries", "Entries", "array of loot entries")),
            LootSpec.of("set_loot_table", "Set loot table", "Containers & maps",
                    "Stores a loot table on a container item, rolled on open",
                    LootArg.text("name", "Table id", "namespace:path"),
                    LootArg.integer("seed", "Seed", "0 for random"),
                    LootArg.text("type", "Block entity", "e.g. minecraft:chest")),
            LootSpec.of("modify_contents", "Modify contents", "Containers & maps",
                    "Applies a function to every item inside a container component",
                    LootArg.text("component", "Component", "e.g. minecraft:container"),
                    LootArg.json("modifier", "Modifier", "a loot function object")),
            LootSpec.of("set_banner_pattern", "Set banner pattern", "Containers & maps",
                    "Sets banner layers",
                    LootArg.json("patterns", "Patterns", "array of {pattern, color}"),
                    LootArg.flag("append", "Append", "")),
            LootSpec.of("set_instrument", "Set instrument", "Containers & maps",
                    "Picks a random goat horn instrument",
                    LootArg.text("options", "Options", "instrument tag, e.g. #minecraft:goat_horns")),
            LootSpec.of("set_fireworks", "Set fireworks", "Containers & maps",
                    "Sets firework explosions and flight",
                    LootArg.json("explosions", "Explosions", "array of explosion objects"),
                    LootArg.integer("flight_duration", "Flight ticks", "")),
            LootSpec.of("set_firework_explosion", "Set firework explosion", "Containers & maps",
                    "Sets a single firework star explosion",
                    LootArg.text("shape", "Shape", "small_ball, large_ball, star, creeper, burst"),
                    LootArg.json("colors", "Colors", "[16711680]"),
                    LootArg.json("fade_colors", "Fade colors", "[16711680]"),
                    LootArg.flag("trail", "Trail", ""),
                    LootArg.flag("twinkle", "Twinkle", "")),
            LootSpec.of("set_book_cover", "Set book cover", "Containers & maps",
                    "Sets written book title, author and generation",
                    LootArg.json("title", "Title", "filtered text object or string"),
                    LootArg.text("author", "Author", ""),
                    LootArg.integer("generation", "Generation", "0 original, 3 tattered")),
            LootSpec.of("set_writable_book_pages", "Set writable book pages", "Containers & maps",
                    "Sets book and quill pages",
                    LootArg.json("pages", "Pages", "array of page objects"),
                    LootArg.choice("mode", "Mode", "", LIST_MODES),
                    LootArg.integer("offset", "Offset", ""), LootArg.integer("size", "Size", "")),
            LootSpec.of("set_written_book_pages", "Set written book pages", "Containers & maps",
                    "Sets written book pages",
                    LootArg.json("pages", "Pages", "array of page objects"),
                    LootArg.choice("mode", "Mode", "", LIST_MODES),
                    LootArg.integer("offset", "Offset", ""), LootArg.integer("size", "Size", "")),
            LootSpec.of("exploration_map", "Exploration map", "Containers & maps",
                    "Turns the drop into a locator map",
                    LootArg.tag("destination", "structure", "Destination", "structure tag, e.g. #minecraft:on_treasure_maps"),
                    LootArg.text("decoration", "Decoration", "e.g. minecraft:woodland_mansion"),
                    LootArg.integer("zoom", "Zoom", "default 2"),
                    LootArg.integer("search_radius", "Search radius", "default 50"),
                    LootArg.flag("skip_existing_chunks", "Skip existing", "")),
            // Logic
            LootSpec.of("sequence", "Sequence", "Logic",
                    "Runs nested functions in order",
                    LootArg.json("functions", "Functions", "array of loot functions")),
            LootSpec.of("filtered", "Filtered", "Logic",
                    "Applies a function only to drops matching an item filter",
                    LootArg.json("item_filter", "Item filter", "item predicate JSON"),
                    LootArg.json("modifier", "Modifier", "a loot function object")),
            LootSpec.of("reference", "Reference", "Logic",
                    "Runs an item modifier file from the datapack",
                    LootArg.text("name", "Item modifier id", "namespace:path")));

    /**
     * Entry type table. Only the singleton entries carry arguments. The composite entries
     * alternatives, group and sequence declare none, so their children are not described by this
     * table. The tag entry's name is a TAG argument over the "item" registry, and its hint asks
     * for the id without the leading #. loot_table's value is a STRING argument even though its
     * hint allows an inline table object, so that text reaches the caller without a structured
     * JSON control.
     */
    private static final List<LootSpec> ENTRIES = List.of(
            LootSpec.of("item", "Item", "Singleton", "Drops one item",
                    LootArg.id("name", "item", "Item", "")),
            LootSpec.of("tag", "Item tag", "Singleton", "Drops from an item tag",
                    LootArg.tag("name", "item", "Tag", "without the leading #"),
                    LootArg.flag("expand", "Expand", "roll each tag member as its own entry")),
            LootSpec.of("loot_table", "Loot table", "Singleton", "Rolls another loot table",
                    LootArg.text("value", "Table", "namespace:path, or an inline table object")),
            LootSpec.of("dynamic", "Dynamic", "Singleton", "Block entity supplied drops",
                    LootArg.text("name", "Key", "minecraft:contents or minecraft:sherds")),
            LootSpec.of("empty", "Empty", "Singleton", "Drops nothing, useful as a weighted miss"),
            LootSpec.of("alternatives", "Alternatives", "Composite", "First child whose conditions pass"),
            LootSpec.of("group", "Group", "Composite", "All children, as one entry"),
            LootSpec.of("sequence", "Sequence", "Composite", "Children until one fails"));

    /**
     * The vanilla loot context parameter sets, with an empty first choice.
     */
    private static final List<String> PARAM_SETS = List.of(
            "", "minecraft:empty", "minecraft:chest", "minecraft:command", "minecraft:selector",
            "minecraft:fishing", "minecraft:entity", "minecraft:equipment", "minecraft:archaeology",
            "minecraft:gift", "minecraft:barter", "minecraft:vault", "minecraft:advancement_reward",
            "minecraft:advancement_entity", "minecraft:advancement_location", "minecraft:block_use",
            "minecraft:generic", "minecraft:block", "minecraft:shearing",
            "minecraft:enchanted_damage", "minecraft:enchanted_item");

    /**
     * Returns the shared condition table itself, not a copy, in declaration order. Because it was
     * built with List.of, any attempt to add or remove through it throws
     * UnsupportedOperationException.
     */
    public static List<LootSpec> conditions() {
        return CONDITIONS;
    }

    /**
     * Returns the shared function table in declaration order, so the inline group comments above
     * are also the order callers see. Like every table here it cannot be modified.
     */
    public static List<LootSpec> functions() {
        return FUNCTIONS;
    }

    /**
     * Returns the entry type table, holding eight specs: five singletons followed by three
     * composites. The list cannot be modified.
     */
    public static List<LootSpec> entryTypes() {
        return ENTRIES;
    }

    /**
     * Returns the parameter set ids as declared, with the empty string first. Unlike the type ids
     * in the spec tables, these carry the minecraft namespace.
     */
    public static List<String> paramSets() {
        return PARAM_SETS;
    }

    /**
     * Looks a condition up by type id, searching only CONDITIONS through LootSpec.find. So
     * condition("reference") gives the predicate-file spec with its "Predicate id" argument, not
     * the item modifier spec that function("reference") gives. The id must be bare, as in the
     * table, for example "random_chance".
     */
    public static LootSpec condition(String type) {
        return LootSpec.find(CONDITIONS, type);
    }

    /**
     * Looks a function up by type id, searching only FUNCTIONS. function("sequence") finds the
     * function that runs nested functions in order, while entryType("sequence") finds the
     * composite entry. Passing a condition id such as "killed_by_player" here searches a table
     * that does not hold it.
     */
    public static LootSpec function(String type) {
        return LootSpec.find(FUNCTIONS, type);
    }

    /**
     * Looks an entry type up by type id, searching only ENTRIES through LootSpec.find. For example
     * "tag" finds the item tag entry, whose arguments are name and expand.
     */
    public static LootSpec entryType(String type) {
        return LootSpec.find(ENTRIES, type);
    }

    /**
     * Private and empty so the class is never instantiated; all state lives in the static tables
     * above.
     */
    private LootCatalog() {
    }
}
