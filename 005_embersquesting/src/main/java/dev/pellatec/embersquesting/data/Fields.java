/*
 * Walks parsed quest, chapter, book and reward-table JSON and records a Problem for each object
 * key that its codec does not declare, with a closest-spelling hint from Spelling. Each of the
 * four entry points checks the top-level object, then descends through single child objects
 * (child) and arrays of objects (each). On the way down it builds a dotted path, such as
 * tasks[0].while[1], that prefixes every message. Objects whose allowed fields depend on their
 * "type" value look up the codec by that name and recurse where they nest further. Key sets for
 * fixed shapes are built once when the class initialises; typed ones are rebuilt for every node.
 */
package dev.pellatec.embersquesting.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.BlockClick;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Defaults;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Fail;
import dev.pellatec.embersquesting.quest.FailTriggers;
import dev.pellatec.embersquesting.quest.Marker;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Retry;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.ConditionType;
import dev.pellatec.embersquesting.quest.conditions.Conditions;
import dev.pellatec.embersquesting.quest.content.ButtonContent;
import dev.pellatec.embersquesting.quest.content.ContentType;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.reward.ItemReward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.RewardType;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * The known field names of every JSON-defined object, read from their codecs, so that
 * unknown fields can be reported as problems.
 */
final class Fields {

    private Fields() {}

    /**
     * Top-level objects accept a $schema key in addition to their codec's fields, so a file can
     * name its schema without being reported.
     */
    private static final Set<String> QUEST = keys(Quest.CODEC, "$schema");
    private static final Set<String> CHAPTER = keys(Chapter.CODEC, "$schema");
    private static final Set<String> BOOK = keys(Book.CODEC, "$schema");
    private static final Set<String> TABLE = keys(RewardTable.CODEC, "$schema");

    private static final Set<String> DEPS = keys(Dependencies.CODEC);
    private static final Set<String> DEFAULTS = keys(Defaults.CODEC);
    private static final Set<String> DECORATION = keys(Decoration.CODEC);
    private static final Set<String> CLICK = keys(ClickAction.CODEC);
    private static final Set<String> BLOCK = keys(BlockClick.CODEC);
    /**
     * Marker keys come from Marker.FULL rather than a CODEC field; every other fixed shape uses
     * its type's CODEC with no extras.
     */
    private static final Set<String> MARKER = keys(Marker.FULL);
    private static final Set<String> BUTTON = keys(ButtonContent.Entry.CODEC);
    private static final Set<String> FAIL = keys(Fail.CODEC);
    private static final Set<String> RETRY = keys(Retry.CODEC);
    private static final Set<String> GROUP = keys(Book.Group.CODEC);
    private static final Set<String> ITEM = keys(Book.BookItem.CODEC);
    private static final Set<String> EMBLEM = keys(Book.Emblem.CODEC);
    private static final Set<String> SPAWN = keys(Book.Spawn.CODEC);
    private static final Set<String> INVENTORY = keys(Book.Inventory.CODEC);
    private static final Set<String> EMERGENCY = keys(Book.Emergency.CODEC);
    private static final Set<String> EMERGENCY_ITEM = keys(ItemReward.CODEC);
    private static final Set<String> RULE = keys(Book.Rule.CODEC);

    /**
     * Quest rewards and fail consequences may also carry auto and claim_all on top of whatever the
     * reward type's codec declares.
     */
    static void quest(JsonObject quest, String file, List<Problem> problems) {
        check(quest, QUEST, "", file, problems);
        if (quest.get("deps") instanceof JsonObject deps) {
            check(deps, DEPS, "deps", file, problems);
        }
        each(quest, "description", "", (node, path) -> content(node, path, file, problems));
        each(quest, "tasks", "", (node, path) -> task(node, path, file, problems));
        each(quest, "rewards", "", (node, path) ->
                reward(node, path, file, problems, "auto", "claim_all"));

        JsonObject fail = child(quest, "fail", FAIL, "", file, problems);
        if (fail != null) {
            // Fail triggers are looked up through FailTriggers, which yields a MapCodec directly.
            // A missing or unknown type leaves the trigger unchecked, because there is no field
            // list to compare against.
            each(fail, "on", "fail", (node, path) -> {
                MapCodec<?> codec = node.get("type") instanceof JsonPrimitive name
                        ? FailTriggers.type(name.getAsString()) : null;
                if (codec != null) {
                    check(node, keys(codec, "type"), path, file, problems);
                }
            });
            each(fail, "consequences", "fail", (node, path) ->
                    reward(node, path, file, problems, "auto", "claim_all"));
            child(fail, "retry", RETRY, "fail", file, problems);
        }
    }

    static void chapter(JsonObject chapter, String file, List<Problem> problems) {
        check(chapter, CHAPTER, "", file, problems);
        child(chapter, "defaults", DEFAULTS, "", file, problems);
        // A decoration's path, such as decorations[2], is reused for its children, which are
        // checked as decorations[2].content and decorations[2].click.
        each(chapter, "decorations", "", (node, path) -> {
            check(node, DECORATION, path, file, problems);
            if (node.get("content") instanceof JsonObject content) {
                content(content, path(path, "content"), file, problems);
            }
            child(node, "click", CLICK, path, file, problems);
        });
        each(chapter, "blocks", "", (node, path) -> {
            check(node, BLOCK, path, file, problems);
            child(node, "click", CLICK, path, file, problems);
        });
        child(chapter, "marker", MARKER, "", file, problems);
    }

    static void book(JsonObject book, String file, List<Problem> problems) {
        check(book, BOOK, "", file, problems);
        JsonObject item = child(book, "item", ITEM, "", file, problems);
        if (item != null) {
            child(item, "emblem", EMBLEM, "item", file, problems);
            child(item, "spawn", SPAWN, "item", file, problems);
        }
        child(book, "inventory", INVENTORY, "", file, problems);
        child(book, "defaults", DEFAULTS, "", file, problems);
        // Groups form an object keyed by group name rather than an array, so each entry's path is
        // groups.<name>. Values that are not objects are skipped.
        if (book.get("groups") instanceof JsonObject groups) {
            groups.entrySet().forEach(entry -> {
                if (entry.getValue() instanceof JsonObject group) {
                    check(group, GROUP, "groups." + entry.getKey(), file, problems);
                }
            });
        }
        // Emergency items are checked against ItemReward's fields directly, without the type
        // lookup used for other rewards, at paths like emergency.items[0].
        JsonObject emergency = child(book, "emergency", EMERGENCY, "", file, problems);
        if (emergency != null) {
            each(emergency, "items", "emergency", (node, path) ->
                    check(node, EMERGENCY_ITEM, path, file, problems));
        }
        each(book, "opens", "", (node, path) -> check(node, RULE, path, file, problems));
    }

    static void table(JsonObject table, String file, List<Problem> problems) {
        check(table, TABLE, "", file, problems);
        // Table options may carry a weight in addition to their own reward type's fields.
        each(table, "options", "", (node, path) ->
                reward(node, path, file, problems, "weight"));
    }

    /** The task type is only known once read, so the fields are validated against its codec. */
    private static void task(JsonObject task, String path, String file, List<Problem> problems) {
        TaskType<?> type = task.get("type") instanceof JsonPrimitive name
                ? Tasks.type(name.getAsString()) : null;
        if (type == null) {
            return;
        }
        // The while key holds the task's conditions; it is added to the codec's keys so that it is
        // never itself reported as unknown.
        check(task, keys(type.codec(), "type", "while"), path, file, problems);
        // Each condition in the while array is checked recursively from the task's path, for
        // example tasks[0].while[1].
        each(task, "while", path, (node, at) -> condition(node, at, file, problems));
    }

    /** Conditions nest and the valid fields depend on the type, so this recurses as it reads. */
    private static void condition(JsonObject condition, String path, String file, List<Problem> problems) {
        ConditionType<?> type = condition.get("type") instanceof JsonPrimitive name
                ? Conditions.type(name.getAsString()) : null;
        if (type == null) {
            return;
        }
        check(condition, keys(type.codec(), "type"), path, file, problems);
        // Only NOT, with a single object under condition, and ANY or ALL, with an array under
        // conditions, contain further conditions; other types stop here.
        if (type == Conditions.NOT && condition.get("condition") instanceof JsonObject inner) {
            condition(inner, path(path, "condition"), file, problems);
        }
        if (type == Conditions.ANY || type == Conditions.ALL) {
            each(condition, "conditions", path, (node, at) -> condition(node, at, file, problems));
        }
    }

    private static void content(JsonObject content, String path, String file, List<Problem> problems) {
        ContentType<?> type = content.get("type") instanceof JsonPrimitive name
                ? Contents.type(name.getAsString()) : null;
        if (type == null) {
            return;
        }
        check(content, keys(type.codec(), "type"), path, file, problems);
        // Only button content has nested objects: each button entry and its click action are
        // checked at paths like description[0].buttons[1].click.
        if (type == Contents.BUTTON) {
            each(content, "buttons", path, (node, at) -> {
                check(node, BUTTON, at, file, problems);
                child(node, "click", CLICK, at, file, problems);
            });
        }
    }

    /** Rewards nest too — a reward's options are themselves rewards. */
    private static void reward(JsonObject reward, String path, String file, List<Problem> problems,
                               String... extra) {
        RewardType<?> type = reward.get("type") instanceof JsonPrimitive name
                ? Rewards.type(name.getAsString()) : null;
        if (type == null) {
            return;
        }
        // keys returns a fresh mutable LinkedHashSet, so adding type here changes no shared set.
        Set<String> known = keys(type.codec(), extra);
        known.add("type");
        check(reward, known, path, file, problems);
        // Only the options of a random reward may carry a weight.
        String[] nested = type == Rewards.RANDOM ? new String[]{"weight"} : new String[0];
        // Nested options never inherit the caller's extras. An auto key on a quest reward is
        // accepted, but the same key on one of its options is reported, as is a weight on an
        // option of any non-random reward.
        each(reward, "options", path, (node, at) -> reward(node, at, file, problems, nested));
    }

    private static void each(JsonObject object, String key, String parent,
                             BiConsumer<JsonObject, String> fn) {
        // A missing key, or a value that is not an array, produces no checks and no problem.
        if (!(object.get(key) instanceof JsonArray array)) {
            return;
        }
        String base = path(parent, key);
        // Elements that are not objects are skipped but the index still advances, so a path keeps
        // the element's position in the file: the third element is always [2].
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) instanceof JsonObject entry) {
                fn.accept(entry, base + "[" + i + "]");
            }
        }
    }

    private static @Nullable JsonObject child(JsonObject object, String key, Set<String> known,
                                              String parent, String file, List<Problem> problems) {
        // Returns null when the key is absent or its value is not an object. Callers use that null
        // to skip the nested checks.
        if (!(object.get(key) instanceof JsonObject child)) {
            return null;
        }
        check(child, known, path(parent, key), file, problems);
        return child;
    }

    /**
     * Top-level paths get no leading dot: path("", "deps") gives deps, while path("fail", "on")
     * gives fail.on.
     */
    private static String path(String parent, String child) {
        return parent.isEmpty() ? child : parent + "." + child;
    }

    private static void check(JsonObject object, Set<String> known, String path, String file,
                              List<Problem> problems) {
        // Every unknown key adds its own Problem, in the object's key order. The message is
        // prefixed with the path except at top level, giving for example deps: Unknown field <key>
        // (did you mean <near>?), or no hint when closest returns null.
        for (String key : object.keySet()) {
            if (!known.contains(key)) {
                String near = Spelling.closest(key, known);
                problems.add(new Problem(file,
                        (path.isEmpty() ? "" : path + ": ") + "Unknown field " + key
                                + (near == null ? "" : " (did you mean " + near + "?)")));
            }
        }
    }

    /**
     * The codec must wrap a MapCodec; any other Codec fails this cast with a ClassCastException.
     * For the static fields above, that failure surfaces while the class initialises.
     */
    private static Set<String> keys(Codec<?> codec, String... extra) {
        return keys(((MapCodec.MapCodecCodec<?>) codec).codec(), extra);
    }

    private static Set<String> keys(MapCodec<?> codec, String... extra) {
        Set<String> keys = new LinkedHashSet<>();
        // The codec reports its keys as JSON elements, which are read back as strings. The extras
        // are appended afterwards, and any duplicates collapse in the set.
        codec.keys(JsonOps.INSTANCE).map(JsonElement::getAsString).forEach(keys::add);
        keys.addAll(List.of(extra));
        return keys;
    }
}
