/*
 * Declares, as static constant tables, which fields the editor shows for quests, chapters, books,
 * content blocks, scene steps and keyframes, tasks, conditions, triggers and rewards. Each table
 * is an ordered list of Field records: the Kind picks an editing widget, and the options list
 * holds the allowed choices. Fixed lists are built in field initializers. The type catalogues are
 * insertion-ordered maps that the static block fills once, when the class initializes. Some
 * catalogues are derived inside that block from entries put earlier, so the order of the puts
 * matters: area reuses the coordinates task, and RANDOM_OPTIONS and REWARDS are built from
 * OPTIONS. names maps a catalogue to a translation key prefix, and icon maps a type id to a
 * display item.
 */
package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.client.world.WorldTheme;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Marker;
import dev.pellatec.embersquesting.quest.Notify;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Retry;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.quest.conditions.LightCondition;
import dev.pellatec.embersquesting.quest.conditions.StateCondition;
import dev.pellatec.embersquesting.quest.conditions.WeatherCondition;
import dev.pellatec.embersquesting.quest.content.Align;
import dev.pellatec.embersquesting.quest.content.DividerContent;
import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.content.SceneAnimation;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.TableReward;
import dev.pellatec.embersquesting.scene.Interp;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * Pure data describing every block, task, and reward type and the fields the editor shows for
 * them.
 */
public final class EditorSchema {

    /**
     * What a field edits. The kind picks the widget used for it.
     */
    public enum Kind {
        /**
         * Each Field below names one of these constants. ENUM, FLAGS and CLICK are the only kinds
         * given a non-empty options list in this class; every Field.of call leaves options empty.
         */
        STRING, TEXT, INT, FLOAT, BOOL, RL, TEXTURE, NBT, XML, ENUM, FLAGS,
        ITEM, ITEM_OR_TAG, ITEMS, ENTITY, ENTITY_OR_TAG, ENTITY_REF, POS, VEC2, VEC3,
        ADVANCEMENT, QUEST, CLICK, DIMENSION, BIOME, STRUCTURE, LOOT_TABLE, TABLE, STYLE,
        ENTRIES, STEPS, JSON
    }

    /** One field: the key, its widget, and (for ENUM, FLAGS and CLICK) the choices. */
    public record Field(String key, Kind kind, List<String> options) {
        /**
         * Builds a field with no choices, for kinds that are edited freely rather than picked from
         * a list.
         */
        static Field of(String key, Kind kind) {
            return new Field(key, kind, List.of());
        }

        /**
         * Builds an ENUM field whose options are the serialized names of the given values in array
         * order, so passing an enum's values() lists the choices in declaration order.
         */
        static Field choice(String key, net.minecraft.util.StringRepresentable[] values) {
            return new Field(key, Kind.ENUM,
                    Arrays.stream(values).map(net.minecraft.util.StringRepresentable::getSerializedName).toList());
        }

        /**
         * Uses the same mapping as choice but tags the field FLAGS; the gamemode and difficulty
         * conditions use it with GameType and Difficulty values.
         */
        static Field flags(String key, net.minecraft.util.StringRepresentable[] values) {
            return new Field(key, Kind.FLAGS,
                    Arrays.stream(values).map(net.minecraft.util.StringRepresentable::getSerializedName).toList());
        }

        /**
         * Always uses the key align. The given alignment becomes the first option, and the other
         * Align values follow in declaration order; the filter keeps the first value from
         * appearing twice. For example, align(Align.LEFT) lists LEFT's serialized name first and
         * then every other value except LEFT.
         */
        static Field align(Align first) {
            return new Field("align", Kind.ENUM,
                    Stream.concat(Stream.of(first), Arrays.stream(Align.values()).filter(a -> a != first))
                            .map(Align::getSerializedName).toList());
        }
    }

    /** Quest-level fields. */
    public static final List<Field> QUEST = List.of(
            Field.of("title", Kind.STRING),
            Field.of("description", Kind.TEXT),
            Field.choice("visibility", Visibility.values()),
            Field.of("optional", Kind.BOOL),
            Field.of("accept", Kind.BOOL),
            Field.of("abandon", Kind.BOOL),
            Field.of("tooltip", Kind.BOOL),
            Field.of("sequential", Kind.BOOL),
            Field.of("hide_text_until_complete", Kind.BOOL),
            Field.of("invisible_until_tasks", Kind.INT),
            Field.of("hide_lock_icon", Kind.BOOL),
            Field.of("style", Kind.STYLE),
            new Field("shape", Kind.ENUM,
                    Stream.concat(Stream.of(""), Quest.SHAPES.stream()).toList()),
            Field.of("size", Kind.FLOAT),
            Field.of("offset", Kind.VEC2),
            Field.of("icon_size", Kind.FLOAT),
            Field.of("icon_offset", Kind.VEC2),
            Field.of("aliases", Kind.TEXT));

    /** Per-event notification modes. */
    public static final List<Field> NOTIFY = Stream.of("unlock", "complete", "fail")
            .map(k -> Field.choice(k, Notify.Mode.values())).toList();
    /**
     * Nine field keys held as a set. Each also appears in this class as the key of a BOOL field,
     * such as abandon in QUEST, pets in the kill task, silent in the command option, sky in the
     * sky condition and claim_all in the rewards. Set.of throws when the class initializes if a
     * key is listed twice.
     */
    public static final Set<String> ON = Set.of("abandon", "pets", "tooltip", "coords",
            "remove_on_complete", "materials", "silent", "claim_all", "sky");
    /**
     * Repeat settings carry only an integer cooldown, while COOLDOWN below uses the key seconds
     * instead.
     */
    public static final List<Field> REPEAT = List.of(Field.of("cooldown", Kind.INT));
    /**
     * The world choice starts with an empty entry, followed by each WorldTheme.Family constant's
     * name() lowercased with Locale.ROOT, so a constant named ABC_DEF is offered as abc_def in any
     * user locale. Unlike choice, this uses name() rather than a serialized name.
     */
    public static final List<Field> CHAPTER = List.of(
            Field.of("title", Kind.STRING), Field.of("icon", Kind.ITEM), Field.of("order", Kind.INT),
            Field.choice("scope", Scope.values()), Field.of("defaults", Kind.JSON),
            Field.of("style", Kind.STYLE), Field.of("group", Kind.STRING),
            new Field("world", Kind.ENUM,
                    Stream.concat(Stream.of(""), Arrays.stream(WorldTheme.Family.values())
                            .map(f -> f.name().toLowerCase(Locale.ROOT))).toList()),
            Field.choice("marker", Marker.Type.values()));

    /** Chapter-wide quest defaults; an empty choice sets no default. */
    public static final List<Field> CHAPTER_DEFAULTS = List.of(
            new Field("auto", Kind.ENUM, Stream.concat(Stream.of(""),
                    Arrays.stream(Reward.Auto.values()).map(Reward.Auto::getSerializedName)).toList()),
            Field.of("sequential", Kind.BOOL),
            new Field("visibility", Kind.ENUM, Stream.concat(Stream.of(""),
                    Arrays.stream(Visibility.values()).map(Visibility::getSerializedName)).toList()),
            Field.of("hide_text_until_complete", Kind.BOOL),
            Field.of("invisible_until_tasks", Kind.INT),
            Field.of("hide_lock_icon", Kind.BOOL));

    /**
     * Quest book fields: like CHAPTER it has title, icon, order and style, and it adds a tab
     * toggle.
     */
    public static final List<Field> BOOK = List.of(Field.of("title", Kind.STRING), Field.of("icon", Kind.ITEM),
            Field.of("order", Kind.INT), Field.of("tab", Kind.BOOL), Field.of("style", Kind.STYLE));

    /** Quest-book item appearance. */
    public static final List<Field> BOOK_ITEM = List.of(
            Field.of("name", Kind.STRING),
            Field.of("lore", Kind.TEXT),
            Field.of("color", Kind.STRING),
            Field.of("tint", Kind.STRING),
            Field.of("emblem", Kind.JSON),
            Field.of("glint", Kind.BOOL),
            Field.of("soulbound", Kind.BOOL));

    /**
     * Two toggles for the book item, keyed give and respawn.
     */
    public static final List<Field> BOOK_SPAWN = List.of(
            Field.of("give", Kind.BOOL), Field.of("respawn", Kind.BOOL));

    /** One book group entry. */
    public static final List<Field> BOOK_GROUP = List.of(
            Field.of("id", Kind.STRING),
            Field.of("title", Kind.STRING),
            Field.of("icon", Kind.ITEM),
            Field.of("order", Kind.INT));

    /** The emergency items and their cooldown. */
    public static final List<Field> BOOK_EMERGENCY = List.of(
            Field.of("items", Kind.JSON),
            Field.of("cooldown", Kind.INT));

    /**
     * Reward table fields; rolls and empty have DEFAULTS entries of 1 and 0.
     */
    public static final List<Field> TABLE = List.of(
            Field.of("icon", Kind.ITEM), Field.of("rolls", Kind.INT), Field.of("empty", Kind.INT));

    /**
     * A decoration has a float position and size, a front toggle, tooltip text and a click action
     * whose options come from ClickAction.ACTIONS.
     */
    public static final List<Field> DECORATION = List.of(Field.of("x", Kind.FLOAT), Field.of("y", Kind.FLOAT),
                    Field.of("width", Kind.FLOAT), Field.of("height", Kind.FLOAT),
                    Field.of("front", Kind.BOOL), Field.of("tooltip", Kind.TEXT),
                    new Field("click", Kind.CLICK, ClickAction.ACTIONS));

    /**
     * Maps each content-block type to its fields and is filled in the static block. LinkedHashMap
     * iterates in put order, so reordering the puts reorders any iteration over these types.
     */
    public static final Map<String, List<Field>> CONTENTS = new LinkedHashMap<>();
    /**
     * Sub-entry field lists, keyed by the key of an ENTRIES-kind field; the only entry, buttons,
     * matches the buttons field of the button block.
     */
    public static final Map<String, List<Field>> ENTRIES = new LinkedHashMap<>();
    /**
     * Block type names in their own order. Each has a CONTENTS entry, but CONTENTS puts button,
     * recipe, locate where this list has button, locate, recipe, so the two orders differ at the
     * end.
     */
    public static final List<String> BLOCKS = List.of("image", "item", "entity", "label", "scene",
            "ui", "script", "divider", "button", "locate", "recipe");
    /**
     * Maps each task type to its fields; checkmark maps to an empty list.
     */
    public static final Map<String, List<Field>> TASKS = new LinkedHashMap<>();
    /**
     * Maps each reward type to its fields. It is built last in the static block from the OPTIONS
     * entries plus choice, random and table.
     */
    public static final Map<String, List<Field>> REWARDS = new LinkedHashMap<>();
    /**
     * Reward option types that feed both RANDOM_OPTIONS and REWARDS. The lists stored here never
     * gain the weight, auto or claim_all fields, because the derived maps receive new lists.
     */
    public static final Map<String, List<Field>> OPTIONS = new LinkedHashMap<>();
    /**
     * Holds OPTIONS with a weight INT field appended to each list.
     */
    public static final Map<String, List<Field>> RANDOM_OPTIONS = new LinkedHashMap<>();
    /**
     * Maps each condition type to its fields; not, any and all map to empty lists, and area holds
     * the same list object as the coordinates task.
     */
    public static final Map<String, List<Field>> CONDITIONS = new LinkedHashMap<>();
    /**
     * Maps each trigger type to its fields; death maps to an empty list.
     */
    public static final Map<String, List<Field>> TRIGGERS = new LinkedHashMap<>();

    /**
     * Retry mode names as plain strings in Retry.Mode declaration order, not wrapped in a Field.
     */
    public static final List<String> RETRY = Arrays.stream(Retry.Mode.values())
            .map(Retry.Mode::getSerializedName).toList();
    /**
     * A single integer seconds field.
     */
    public static final List<Field> COOLDOWN = List.of(Field.of("seconds", Kind.INT));

    /** Fields of one scene step. */
    public static final List<Field> SCENE_STEP = List.of(Field.of("t", Kind.INT),
                    Field.of("ticks", Kind.INT), Field.of("caption", Kind.STRING));

    // ---- scene language (SCENE_ACTIONS keyed by action, SCENE_KEYS by keyframe kind) ----
    public static final Map<String, List<Field>> SCENE_ACTIONS = new LinkedHashMap<>();
    /**
     * Maps each keyframe kind to its fields. Most kinds begin with an integer t; reveal and
     * stagger have none.
     */
    public static final Map<String, List<Field>> SCENE_KEYS = new LinkedHashMap<>();
    /**
     * Default strings by field key, for rolls and empty in TABLE and the random reward, weight in
     * RANDOM_OPTIONS, and permission in the command option. Map.of is immutable and throws at
     * class initialization on a duplicate key.
     */
    public static final Map<String, String> DEFAULTS = Map.of("rolls", "1", "empty", "0", "weight", "1",
            "permission", "2");

    static {
        // The static block comes after every map declaration, and static initializers run in
        // textual order, so each map already exists here. Moving the block above those
        // declarations would make these puts hit a null field. The image block lists CENTER first
        // among its align options.
        CONTENTS.put("image", List.of(Field.of("texture", Kind.TEXTURE), Field.of("width", Kind.INT),
                Field.of("height", Kind.INT), Field.align(Align.CENTER), Field.of("frames", Kind.INT),
                Field.of("frametime", Kind.INT)));
        CONTENTS.put("item", List.of(Field.of("items", Kind.ITEMS), Field.of("size", Kind.INT),
                Field.align(Align.CENTER)));
        CONTENTS.put("entity", List.of(Field.of("entity", Kind.ENTITY), Field.of("nbt", Kind.STRING),
                Field.of("height", Kind.INT), Field.of("scale", Kind.FLOAT),
                Field.of("yaw", Kind.FLOAT), Field.of("pitch", Kind.FLOAT),
                Field.of("spin", Kind.BOOL)));
        // Label is the only block whose align list starts with LEFT; image, item, button and
        // recipe start with CENTER.
        CONTENTS.put("label", List.of(Field.of("text", Kind.STRING), Field.of("scale", Kind.FLOAT),
                Field.align(Align.LEFT), Field.of("shadow", Kind.BOOL)));
        // The scene block edits its timeline through a STEPS field, and its slice choices come
        // from SceneContent.Slice.
        CONTENTS.put("scene", List.of(Field.of("layers", Kind.JSON), Field.of("key", Kind.JSON),
                Field.of("structure", Kind.NBT), Field.of("entities", Kind.JSON),
                Field.of("steps", Kind.STEPS), Field.of("height", Kind.INT),
                Field.of("yaw", Kind.FLOAT), Field.of("pitch", Kind.FLOAT),
                Field.of("zoom", Kind.FLOAT), Field.of("loop", Kind.BOOL),
                Field.of("ortho", Kind.BOOL), Field.of("interactive", Kind.BOOL),
                Field.choice("slice", SceneContent.Slice.values()),
                Field.of("materials", Kind.BOOL), Field.of("world_preview", Kind.BOOL),
                Field.of("tick", Kind.BOOL)));
        // The ui block keeps its layout in an XML field next to an integer height.
        CONTENTS.put("ui", List.of(Field.of("xml", Kind.XML), Field.of("height", Kind.INT)));
        CONTENTS.put("script", List.of(Field.of("id", Kind.STRING), Field.of("height", Kind.INT),
                Field.of("data", Kind.JSON)));
        CONTENTS.put("divider", List.of(Field.choice("style", DividerContent.Style.values()),
                Field.of("color", Kind.STRING)));
        // The per-entry fields for this buttons key live in ENTRIES under the same key.
        CONTENTS.put("button", List.of(Field.of("buttons", Kind.ENTRIES), Field.align(Align.CENTER)));
        CONTENTS.put("recipe", List.of(Field.of("recipe", Kind.JSON), Field.align(Align.CENTER)));
        // The locate block's kind comes from LocateContent.Kind; its coords and remove_on_complete
        // toggles are two of the keys in ON.
        CONTENTS.put("locate", List.of(Field.choice("kind", LocateContent.Kind.values()),
                Field.of("ref", Kind.STRING), Field.of("radius", Kind.INT), Field.of("label", Kind.STRING),
                Field.of("coords", Kind.BOOL), Field.of("compass", Kind.BOOL),
                Field.of("waypoint", Kind.BOOL), Field.of("remove_on_complete", Kind.BOOL),
                Field.of("glow", Kind.BOOL), Field.of("glow_radius", Kind.INT),
                Field.of("glow_seconds", Kind.INT)));
        // Action types a scene step can carry. Place and remove address a block by POS, while
        // spawn, transform and camera use free VEC3 positions.
        SCENE_ACTIONS.put("place", List.of(Field.of("block", Kind.ITEM), Field.of("pos", Kind.POS)));
        SCENE_ACTIONS.put("remove", List.of(Field.of("pos", Kind.POS)));
        SCENE_ACTIONS.put("spawn", List.of(Field.of("entity", Kind.ENTITY),
                Field.of("pos", Kind.VEC3), Field.of("yaw", Kind.FLOAT)));
        SCENE_ACTIONS.put("transform", List.of(Field.of("at", Kind.VEC3), Field.of("from", Kind.ITEM),
                Field.of("to", Kind.ITEM), Field.of("particles", Kind.RL), Field.of("sound", Kind.RL)));
        SCENE_ACTIONS.put("camera", List.of(Field.of("yaw", Kind.FLOAT), Field.of("pitch", Kind.FLOAT),
                Field.of("zoom", Kind.FLOAT), Field.of("center", Kind.VEC3), Field.of("ticks", Kind.INT)));
        // One prompt Field instance is shared by the puppet action and the action keyframe: an
        // empty first option, then the SceneAnimation.Prompt serialized names.
        Field prompt = new Field("prompt", Kind.ENUM,
                Stream.concat(Stream.of(""),
                        Arrays.stream(SceneAnimation.Prompt.values())
                                .map(SceneAnimation.Prompt::getSerializedName)).toList());
        SCENE_ACTIONS.put("puppet", List.of(Field.choice("action", SceneContent.Puppet.Action.values()),
                Field.of("item", Kind.ITEM), Field.of("to", Kind.VEC3), Field.of("ticks", Kind.INT),
                prompt));
        // One path Field instance is shared by the camera and puppet keyframes: an empty first
        // option, then the Interp serialized names.
        Field path = new Field("path", Kind.ENUM, Stream
                .concat(Stream.of(""), Arrays.stream(Interp.values()).map(Interp::getSerializedName))
                .toList());
        SCENE_KEYS.put("camera", List.of(Field.of("t", Kind.INT), Field.of("yaw", Kind.FLOAT),
                Field.of("pitch", Kind.FLOAT), Field.of("zoom", Kind.FLOAT),
                Field.of("center", Kind.VEC3), path));
        SCENE_KEYS.put("puppet", List.of(Field.of("t", Kind.INT), Field.of("pos", Kind.VEC3),
                Field.of("yaw", Kind.FLOAT), Field.of("pitch", Kind.FLOAT), Field.of("item", Kind.ITEM),
                Field.of("crouch", Kind.BOOL), path));
        // The action keyframe takes its choices from SceneAnimation.PuppetAction.Action, a
        // different enum from the SceneContent.Puppet.Action used by the puppet scene action.
        SCENE_KEYS.put("action",
                List.of(Field.of("t", Kind.INT), Field.choice("action",
                        SceneAnimation.PuppetAction.Action.values()), Field.of("item", Kind.ITEM),
                        prompt));
        SCENE_KEYS.put("layer", List.of(Field.of("t", Kind.INT), Field.of("y", Kind.INT)));
        SCENE_KEYS.put("block", List.of(Field.of("t", Kind.INT), Field.of("pos", Kind.POS)));
        SCENE_KEYS.put("caption", List.of(Field.of("t", Kind.INT), Field.of("until", Kind.INT),
                Field.of("text", Kind.STRING), Field.of("at", Kind.VEC3)));
        SCENE_KEYS.put("reveal", List.of(Field.of("length", Kind.INT), Field.of("drop", Kind.FLOAT)));
        // stagger chooses between the literal strings layer and block, the same names as two
        // SCENE_KEYS entries, and adds integer start and every fields.
        SCENE_KEYS.put("stagger", List.of(new Field("by", Kind.ENUM, List.of("layer", "block")),
                Field.of("start", Kind.INT), Field.of("every", Kind.INT)));
        // Each button entry has a label, an icon and a click action drawn from
        // ClickAction.ACTIONS, the same option list DECORATION uses.
        ENTRIES.put("buttons", List.of(Field.of("label", Kind.STRING), Field.of("icon", Kind.ITEM),
                new Field("click", Kind.CLICK, ClickAction.ACTIONS)));

        // An empty list gives the checkmark task no editable fields.
        TASKS.put("checkmark", List.of());
        // Item tasks combine an item-or-tag match with a count, an ItemTask.Mode choice, a
        // components string with its comparison choice, and a damage toggle.
        TASKS.put("item", List.of(Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("count", Kind.INT),
                Field.choice("mode", ItemTask.Mode.values()), Field.of("components", Kind.STRING),
                Field.choice("match_components", ItemMatch.Compare.values()),
                Field.of("ignore_damage", Kind.BOOL)));
        // Kill tasks match an entity or entity tag; their pets toggle is one of the keys in ON.
        TASKS.put("kill", List.of(Field.of("match_entity", Kind.ENTITY_OR_TAG), Field.of("count", Kind.INT),
                Field.of("pets", Kind.BOOL), Field.of("name", Kind.STRING), Field.of("nbt", Kind.STRING)));
        TASKS.put("advancement", List.of(Field.of("advancement", Kind.ADVANCEMENT), Field.of("criterion", Kind.STRING)));
        TASKS.put("location", List.of(Field.of("dimension", Kind.DIMENSION), Field.of("biome", Kind.BIOME),
                Field.of("structure", Kind.STRUCTURE)));
        TASKS.put("coordinates", List.of(Field.of("dimension", Kind.DIMENSION), Field.of("pos", Kind.POS),
                Field.of("radius", Kind.INT), Field.of("from", Kind.POS), Field.of("to", Kind.POS)));
        TASKS.put("use_on_block", List.of(Field.of("match_item", Kind.ITEM_OR_TAG),
                Field.of("block", Kind.STRING), Field.of("count", Kind.INT)));
        TASKS.put("use_on_entity", List.of(Field.of("match_item", Kind.ITEM_OR_TAG),
                Field.of("entity", Kind.ENTITY_REF), Field.of("count", Kind.INT)));
        TASKS.put("stat", List.of(Field.of("stat", Kind.RL), Field.of("min", Kind.INT)));
        TASKS.put("effect", List.of(Field.of("effect", Kind.RL), Field.of("amplifier", Kind.INT)));
        TASKS.put("player_data", List.of(Field.of("path", Kind.STRING), Field.of("value", Kind.STRING)));
        // The stage task has a team toggle; the stage reward option further down adds a remove
        // toggle.
        TASKS.put("stage", List.of(Field.of("stage", Kind.STRING), Field.of("team", Kind.BOOL)));
        TASKS.put("custom", List.of(Field.of("id", Kind.STRING), Field.of("count", Kind.INT),
                Field.of("label", Kind.STRING), Field.of("icon", Kind.RL)));
        // The xp task reuses ItemTask.Mode for its mode choice.
        TASKS.put("xp", List.of(Field.of("levels", Kind.INT), Field.of("points", Kind.INT),
                Field.choice("mode", ItemTask.Mode.values())));

        // hand, and slot in the equipped condition, are ENUM fields with literal option lists
        // rather than lists taken from an enum.
        CONDITIONS.put("holding", List.of(Field.of("match_item", Kind.ITEM_OR_TAG),
                new Field("hand", Kind.ENUM, List.of("any", "main", "off"))));
        CONDITIONS.put("inventory", List.of(Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("count", Kind.INT)));
        CONDITIONS.put("equipped", List.of(Field.of("match_item", Kind.ITEM_OR_TAG),
                new Field("slot", Kind.ENUM, List.of("any", "head", "chest", "legs", "feet", "mainhand", "offhand"))));
        CONDITIONS.put("curios", List.of(Field.of("match_item", Kind.ITEM_OR_TAG), Field.of("slot", Kind.STRING)));
        CONDITIONS.put("biome", List.of(Field.of("biome", Kind.BIOME)));
        CONDITIONS.put("dimension", List.of(Field.of("dimension", Kind.DIMENSION)));
        CONDITIONS.put("time", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
        CONDITIONS.put("stat", List.of(Field.of("stat", Kind.RL), Field.of("min", Kind.INT)));
        CONDITIONS.put("player_data", List.of(Field.of("path", Kind.STRING), Field.of("value", Kind.STRING)));
        CONDITIONS.put("effect", List.of(Field.of("effect", Kind.RL), Field.of("amplifier", Kind.INT)));
        CONDITIONS.put("stage", List.of(Field.of("stage", Kind.STRING)));
        CONDITIONS.put("kubejs", List.of(Field.of("id", Kind.STRING)));
        // The composites (not, any, all) take no fields of their own; area reuses the coordinates task.
        CONDITIONS.put("gamemode", List.of(Field.flags("gamemode", GameType.values())));
        CONDITIONS.put("not", List.of());
        CONDITIONS.put("any", List.of());
        CONDITIONS.put("all", List.of());
        CONDITIONS.put("weather", List.of(Field.choice("weather", WeatherCondition.Weather.values())));
        // Moon phases are offered as eight flags, the strings 0 through 7.
        CONDITIONS.put("moon_phase", List.of(new Field("phase", Kind.FLAGS,
                List.of("0", "1", "2", "3", "4", "5", "6", "7"))));
        // Stores the very list object held under coordinates in TASKS, so it must run after that
        // put; run earlier, get would return null and area would map to null.
        CONDITIONS.put("area", TASKS.get("coordinates"));
        CONDITIONS.put("height", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
        CONDITIONS.put("structure", List.of(Field.of("structure", Kind.STRUCTURE)));
        CONDITIONS.put("sky", List.of(Field.of("sky", Kind.BOOL)));
        CONDITIONS.put("light", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT),
                Field.choice("source", LightCondition.Source.values())));
        CONDITIONS.put("state", List.of(Field.choice("state", StateCondition.State.values())));
        CONDITIONS.put("riding", List.of(Field.of("entity", Kind.ENTITY_REF)));
        CONDITIONS.put("health", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
        CONDITIONS.put("hunger", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
        CONDITIONS.put("xp_level", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
        CONDITIONS.put("advancement", List.of(Field.of("advancement", Kind.ADVANCEMENT),
                Field.of("criterion", Kind.STRING)));
        // The status choices are six QuestState values in this written order, not in declaration
        // order.
        CONDITIONS.put("quest", List.of(Field.of("quest", Kind.QUEST), new Field("status", Kind.ENUM,
                Stream.of(QuestState.COMPLETED, QuestState.CLAIMED, QuestState.IN_PROGRESS,
                        QuestState.AVAILABLE, QuestState.LOCKED, QuestState.FAILED)
                        .map(QuestState::getSerializedName).toList())));
        CONDITIONS.put("score", List.of(Field.of("objective", Kind.STRING), Field.of("min", Kind.INT),
                Field.of("max", Kind.INT)));
        CONDITIONS.put("tag", List.of(Field.of("tag", Kind.STRING)));
        CONDITIONS.put("team", List.of(Field.of("team", Kind.STRING)));
        // Like gamemode, difficulty is a FLAGS field over every value of the game's enum.
        CONDITIONS.put("difficulty", List.of(Field.flags("difficulty", Difficulty.values())));
        CONDITIONS.put("day", List.of(Field.of("min", Kind.INT), Field.of("max", Kind.INT)));
        CONDITIONS.put("predicate", List.of(Field.of("predicate", Kind.RL)));
        CONDITIONS.put("near_entity", List.of(Field.of("entity", Kind.ENTITY_REF),
                Field.of("radius", Kind.INT), Field.of("count", Kind.INT)));
        CONDITIONS.put("standing_on", List.of(Field.of("block", Kind.STRING)));
        CONDITIONS.put("mod_loaded", List.of(Field.of("mod", Kind.STRING)));

        // Triggers.
        TRIGGERS.put("death", List.of());
        TRIGGERS.put("timer", List.of(Field.of("seconds", Kind.INT)));
        TRIGGERS.put("leave_dimension", List.of(Field.of("dimension", Kind.DIMENSION)));
        // leave_area takes a dimension and positions named from and to, the same keys the
        // coordinates task uses, but without pos or radius.
        TRIGGERS.put("leave_area", List.of(Field.of("dimension", Kind.DIMENSION), Field.of("from", Kind.POS),
                Field.of("to", Kind.POS)));
        TRIGGERS.put("damage", List.of(Field.of("min", Kind.FLOAT)));
        TRIGGERS.put("kubejs", List.of(Field.of("id", Kind.STRING)));

        // Every OPTIONS put must come before RANDOM_OPTIONS and REWARDS are built from this map
        // below; an option put afterwards would be missing from both.
        OPTIONS.put("item", List.of(Field.of("item", Kind.ITEM), Field.of("count", Kind.INT),
                Field.of("components", Kind.STRING)));
        OPTIONS.put("loot_table", List.of(Field.of("table", Kind.LOOT_TABLE)));
        // The permission field has a DEFAULTS entry of 2.
        OPTIONS.put("command", List.of(Field.of("command", Kind.STRING), Field.of("permission", Kind.INT),
                Field.of("silent", Kind.BOOL)));
        OPTIONS.put("xp", List.of(Field.of("levels", Kind.INT), Field.of("points", Kind.INT)));
        OPTIONS.put("stage", List.of(Field.of("stage", Kind.STRING), Field.of("team", Kind.BOOL),
                Field.of("remove", Kind.BOOL)));
        OPTIONS.put("effect", List.of(Field.of("effect", Kind.RL), Field.of("seconds", Kind.INT),
                Field.of("amplifier", Kind.INT)));
        OPTIONS.put("attribute", List.of(Field.of("attribute", Kind.RL), Field.of("amount", Kind.FLOAT),
                Field.choice("operation", AttributeModifier.Operation.values()), Field.of("seconds", Kind.INT)));
        OPTIONS.put("custom", List.of(Field.of("id", Kind.STRING), Field.of("label", Kind.STRING),
                Field.of("icon", Kind.RL)));

        // Appends weight after each option's own fields, so the item option becomes item, count,
        // components, weight in RANDOM_OPTIONS.
        OPTIONS.forEach((type, fields) -> RANDOM_OPTIONS.put(type,
                Stream.concat(fields.stream(), Stream.of(Field.of("weight", Kind.INT))).toList()));

        // Every reward except choice gains the auto and claim_all fields.
        REWARDS.putAll(OPTIONS);
        // choice has no fields and is the only reward that the replaceAll below skips.
        REWARDS.put("choice", List.of());
        REWARDS.put("random", List.of(Field.of("rolls", Kind.INT), Field.of("empty", Kind.INT)));
        REWARDS.put("table", List.of(Field.of("table", Kind.TABLE), Field.choice("mode", TableReward.Mode.values())));
        // Rewrites every reward list except choice with auto and claim_all appended, so xp becomes
        // levels, points, auto, claim_all. Only the REWARDS values are replaced, so OPTIONS and
        // RANDOM_OPTIONS keep lists without these two fields, and a reward put after this call
        // would not get them.
        REWARDS.replaceAll((type, fields) -> type.equals("choice") ? fields : Stream.concat(fields.stream(),
                Stream.of(Field.choice("auto", Reward.Auto.values()), Field.of("claim_all", Kind.BOOL))).toList());
    }

    /** The translation key prefix a catalogue's entries draw their names from. */
    public static String names(Map<String, List<Field>> types) {
        // Compares by reference, so only the CONDITIONS and TRIGGERS map objects themselves match.
        // Any other map, including an equal copy of one of them, gets the editor type prefix.
        if (types == CONDITIONS) return "embersquesting.condition.";
        if (types == TRIGGERS) return "embersquesting.trigger.";
        return "embersquesting.editor.type.";
    }

    /** Representative icons for every type id across all the catalogues. */
    public static ItemStack icon(String type) {
        // Picks the item by exact type id, so an id shared across catalogues, such as stat or
        // effect, gets one icon wherever it appears. Unlisted ids, such as custom, command,
        // kubejs, player_data or any block type, fall through to the command block, and a null id
        // makes the string switch throw NullPointerException.
        return new ItemStack(switch (type) {
            case "checkmark" -> Items.PAPER;
            case "item" -> Items.CHEST;
            case "kill", "damage" -> Items.IRON_SWORD;
            case "advancement" -> Items.KNOWLEDGE_BOOK;
            case "gamemode" -> Items.GRASS_BLOCK;
            case "not" -> Items.BARRIER;
            case "any" -> Items.REPEATER;
            case "all" -> Items.IRON_CHAIN;
            case "weather" -> Items.LIGHTNING_ROD;
            case "moon_phase" -> Items.ENDER_EYE;
            case "height" -> Items.LADDER;
            case "structure" -> Items.STONE_BRICKS;
            case "sky" -> Items.GLASS;
            case "light" -> Items.GLOWSTONE;
            case "state" -> Items.LEATHER_BOOTS;
            case "riding" -> Items.SADDLE;
            case "health" -> Items.GLISTERING_MELON_SLICE;
            case "hunger" -> Items.COOKED_BEEF;
            case "quest" -> Items.BOOK;
            case "score" -> Items.OAK_SIGN;
            case "tag" -> Items.PAPER;
            case "team" -> Items.WHITE_BANNER;
            case "difficulty" -> Items.ZOMBIE_HEAD;
            case "day" -> Items.SUNFLOWER;
            case "predicate" -> Items.CHAIN_COMMAND_BLOCK;
            case "near_entity" -> Items.SPYGLASS;
            case "standing_on" -> Items.STONE;
            case "mod_loaded" -> Items.CRAFTING_TABLE;
            case "location" -> Items.COMPASS;
            case "coordinates", "area", "leave_area" -> Items.FILLED_MAP;
            case "use_on_block" -> Items.BONE_MEAL;
            case "use_on_entity" -> Items.SHEARS;
            case "stat" -> Items.WRITABLE_BOOK;
            case "effect" -> Items.POTION;
            case "attribute" -> Items.GOLDEN_APPLE;
            case "holding" -> Items.TORCH;
            case "inventory" -> Items.BARREL;
            case "equipped" -> Items.IRON_CHESTPLATE;
            case "curios" -> Items.GOLD_NUGGET;
            case "biome" -> Items.OAK_SAPLING;
            case "dimension", "leave_dimension" -> Items.OBSIDIAN;
            case "time", "timer" -> Items.CLOCK;
            case "death" -> Items.SKELETON_SKULL;
            case "stage" -> Items.NAME_TAG;
            case "loot_table" -> Items.BUNDLE;
            case "xp", "xp_level" -> Items.EXPERIENCE_BOTTLE;
            case "choice" -> Items.COMPARATOR;
            case "random" -> Items.FEATHER;
            case "table" -> Items.ENDER_CHEST;
            default -> Items.COMMAND_BLOCK;
        });
    }

    /**
     * The class only holds static tables, and the private constructor keeps code outside it from
     * creating instances.
     */
    private EditorSchema() {
    }
}
