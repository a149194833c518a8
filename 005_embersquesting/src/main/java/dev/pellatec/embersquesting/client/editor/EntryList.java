/*
 * Edits one property of a quest JSON object, an array of entries or, for the "condition" key, a
 * single object, as a list of collapsible rows. Every edit (add, remove, move, duplicate) changes
 * the JSON in place, writes it back through store, redraws all rows through rebuild, and then runs
 * the changed callback. Each row's summary comes from parsing the entry with the codec that
 * matches its schema map. An expanded row shows its form fields and, for composite types, a
 * further EntryList for its own sub-list. The static invalid check gives an index that can be
 * passed to expand.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestPanel;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.FailTriggers;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.Conditions;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class EntryList extends UIElement {

    /**
     * The JSON object that holds the edited property; entries are changed directly inside it.
     */
    private final JsonObject owner;
    private final String key;
    private final Map<String, List<EditorSchema.Field>> types;
    private final Runnable changed;
    /**
     * True only for the "condition" key, where the value is one object rather than an array, so
     * the list holds at most one entry.
     */
    private final boolean single;
    private final UIElement rows = new UIElement().addClass("eq_rows");
    private final Button add;
    /**
     * Expanded entries are tracked by object identity rather than JsonObject.equals, so two
     * entries with equal content, such as a duplicate and its source, expand separately.
     */
    private final Set<JsonObject> open = Collections.newSetFromMap(new IdentityHashMap<>());

    public EntryList(JsonObject owner, String key, Map<String, List<EditorSchema.Field>> types, Runnable changed) {
        this.owner = owner;
        this.key = key;
        this.types = types;
        this.changed = changed;
        this.single = key.equals("condition");

        // Option and condition sub-lists get the nested styling and no rule line under their
        // header bar.
        boolean nested = key.equals("options") || key.equals("conditions") || single;
        add = JsonForm.glyph("+", key.equals("options") ? "embersquesting.editor.add_option"
                : nested ? "embersquesting.editor.add_condition" : "embersquesting.editor.add_entry", this::openAdd);
        UIElement bar = new UIElement().addClass("eq_section_bar");
        bar.addChildren(JsonForm.label(Component.translatable("embersquesting.editor.list." + key)), add);
        if (nested) {
            addClass("eq_entry_nested");
            addChildren(bar, rows);
        } else {
            addClass("eq_entry_list");
            addChildren(bar, new UIElement().addClass("eq_rule"), rows);
        }
        rebuild();
    }

    /**
     * Unmatched keys such as "options" fall through to the option title; the picker's selection
     * goes to create.
     */
    public void openAdd() {
        String title = switch (key) {
            case "tasks" -> "embersquesting.editor.add_task";
            case "rewards", "consequences" -> "embersquesting.editor.add_reward";
            case "while", "conditions", "condition" -> "embersquesting.editor.add_condition";
            case "on" -> "embersquesting.editor.add_trigger";
            default -> "embersquesting.editor.add_option_title";
        };
        QuestScreen.layers().push(new TypePicker(Component.translatable(title), types, this::create));
    }

    /**
     * Every type except "item" is appended at once with only its type set; "item" first asks for
     * an item or tag.
     */
    private void create(String type) {
        if (!type.equals("item")) {
            add(type);
            return;
        }
        // The count sits in a one-element array so the picker's count callback can change it
        // before the id callback reads it; it defaults to 1.
        int[] count = {1};
        QuestScreen.layers().push(new ItemPicker(types == EditorSchema.TASKS, true, "", id -> {
            // An empty id means nothing was picked, so nothing is appended.
            if (id.isEmpty()) {
                return;
            }
            JsonObject item = new JsonObject();
            item.addProperty("type", type);
            // A leading '#' marks a tag and is stripped before saving, so "#ns:path" becomes tag
            // "ns:path".
            if (id.startsWith("#")) {
                item.addProperty("tag", id.substring(1));
            } else {
                JsonForm.item(item, "item", id);
            }
            item.addProperty("count", count[0]);
            append(item);
        }, n -> count[0] = n));
    }

    /**
     * Out-of-range indices, such as the -1 that invalid returns, and non-object elements are
     * ignored.
     */
    public void expand(int index) {
        JsonArray items = items();
        if (index < 0 || index >= items.size() || !(items.get(index) instanceof JsonObject item)) {
            return;
        }
        open.add(item);
        rebuild();
    }

    private void add(String type) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        append(item);
    }

    /**
     * store has to run before rebuild, because items may return a fresh array that owner does not
     * hold yet. The new entry is opened so its fields show at once.
     */
    private void append(JsonObject item) {
        JsonArray items = items();
        items.add(item);
        store(items);
        open.add(item);
        rebuild();
        changed.run();
    }

    /**
     * A single object is wrapped in a new array, so any change to the result must be written back
     * with store. A missing or other value gives an empty, unattached array.
     */
    private JsonArray items() {
        if (owner.get(key) instanceof JsonObject one) {
            JsonArray wrapped = new JsonArray();
            wrapped.add(one);
            return wrapped;
        }
        return owner.get(key) instanceof JsonArray array ? array : new JsonArray();
    }

    /**
     * For single, an empty list removes the property and any other list keeps only its first
     * element.
     */
    private void store(JsonArray items) {
        if (!single) {
            owner.add(key, items);
        } else if (items.isEmpty()) {
            owner.remove(key);
        } else {
            owner.add(key, items.get(0));
        }
    }

    /**
     * Non-object elements get no row but stay in the array. The add button hides once a single
     * list has an entry, and the placeholder label shows whenever no rows were built.
     */
    private void rebuild() {
        rows.clearAllChildren();
        JsonArray items = items();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof JsonObject item) {
                rows.addChild(entry(items, i, item));
            }
        }
        add.setDisplay(!single || items.isEmpty());
        if (rows.getChildren().isEmpty()) {
            Label empty = new Label();
            empty.setText(Component.translatable("embersquesting.editor.empty." + key));
            empty.addClass("eq_empty");
            rows.addChild(empty);
        }
    }

    /**
     * The captured index stays valid because every edit calls rebuild, which builds all rows again
     * with fresh indices.
     */
    private UIElement entry(JsonArray items, int index, JsonObject item) {
        String type = QuestEditor.string(item, "type");
        UIElement entry = new UIElement().addClass("eq_entry");
        UIElement row = new UIElement().addClass("eq_entry_row");
        UIElement icon = new UIElement().addClass("eq_ref_icon");
        Label text = new Label();
        text.addClass("eq_entry_text");
        Description.fit(text, summarize(item, type, icon), text);
        // Refresh the summary whenever the entry or the random weight total changes
        String[] seen = {item + "|" + total()};
        // Nested forms change item in place. Comparing its serialized text on each tick catches
        // those edits without a callback.
        entry.addEventListener("tick", e -> {
            String now = item + "|" + total();
            if (!now.equals(seen[0])) {
                seen[0] = now;
                Description.fit(text, summarize(item, type, icon), text);
            }
        });
        text.addEventListener("mouseDown", e -> {
            if (e.button != 0) {
                return;
            }
            // Toggles: remove returns false when the entry was collapsed, and then the entry is
            // opened.
            if (!open.remove(item)) {
                open.add(item);
            }
            rebuild();
        });
        row.addChildren(icon, text);
        // Moving and duplicating are left out for single lists, which hold at most one entry.
        if (!single) {
            row.addChildren(
                    JsonForm.icon("eq_ic_up", "embersquesting.editor.move_up", () -> move(items, index, index - 1)),
                    JsonForm.icon("eq_ic_down", "embersquesting.editor.move_down", () -> move(items, index, index + 1)),
                    JsonForm.glyph("⧉", "embersquesting.editor.duplicate_entry", () -> {
                        // The copy is deep, so edits to it leave the original unchanged. It is a
                        // new identity, so it starts collapsed.
                        items.asList().add(index + 1, item.deepCopy());
                        rebuild();
                        changed.run();
                    }));
        }
        row.addChild(JsonForm.icon("eq_ic_remove", "embersquesting.editor.remove", () -> {
            // The entry leaves open first so the identity set keeps no removed objects; store then
            // drops the property entirely for an empty single list.
            open.remove(item);
            items.remove(index);
            store(items);
            rebuild();
            changed.run();
        }));
        entry.addChild(row);
        if (open.contains(item)) {
            UIElement body = new UIElement().addClass("eq_entry_body");
            // A type missing from the schema gives no fields, though a nested list may still be
            // added below.
            List<EditorSchema.Field> fields = types.getOrDefault(type, List.of());
            if (!fields.isEmpty()) {
                body.addChild(JsonForm.build(item, fields));
            }
            // Tasks get a "while" condition list; any/all get a "conditions" list, not gets a
            // single "condition", and choice/random rewards get "options" lists with their own
            // option schemas.
            if (types == EditorSchema.TASKS) {
                body.addChild(new EntryList(item, "while", EditorSchema.CONDITIONS, changed));
            }
            if (types == EditorSchema.CONDITIONS && (type.equals("any") || type.equals("all"))) {
                body.addChild(new EntryList(item, "conditions", EditorSchema.CONDITIONS, changed));
            } else if (types == EditorSchema.CONDITIONS && type.equals("not")) {
                body.addChild(new EntryList(item, "condition", EditorSchema.CONDITIONS, changed));
            }
            if (types == EditorSchema.REWARDS && type.equals("choice")) {
                body.addChild(new EntryList(item, "options", EditorSchema.OPTIONS, changed));
            } else if (types == EditorSchema.REWARDS && type.equals("random")) {
                body.addChild(new EntryList(item, "options", EditorSchema.RANDOM_OPTIONS, changed));
            }
            // An expanded entry with nothing to edit shows no empty body.
            if (!body.getChildren().isEmpty()) {
                entry.addChild(body);
            }
        }
        return entry;
    }

    /**
     * Schemas other than tasks, conditions and triggers, including both option maps, are parsed as
     * rewards. The icon overlay is set as a side effect, and it is empty when parsing fails or
     * gives no stack.
     */
    private Component summarize(JsonObject item, String type, UIElement icon) {
        Component summary;
        ItemStack stack;
        if (types == EditorSchema.TASKS) {
            DataResult<Task> task = Tasks.CODEC.parse(JsonOps.INSTANCE, item);
            summary = task.result().map(Task::describe).orElse(null);
            stack = task.result().map(Task::icon).orElse(ItemStack.EMPTY);
        } else if (types == EditorSchema.CONDITIONS) {
            summary = Conditions.CODEC.parse(JsonOps.INSTANCE, item).result().map(QuestPanel::condition).orElse(null);
            stack = EditorSchema.icon(type);
        } else if (types == EditorSchema.TRIGGERS) {
            summary = FailTriggers.CODEC.parse(JsonOps.INSTANCE, item).result().map(QuestPanel::trigger).orElse(null);
            stack = EditorSchema.icon(type);
        } else {
            DataResult<Reward> reward = Rewards.CODEC.parse(JsonOps.INSTANCE, item);
            summary = reward.result().map(QuestPanel::rewardText).orElse(null);
            stack = reward.result().map(Reward::icon).orElse(ItemStack.EMPTY);
        }
        icon.style(s -> s.overlayTexture(stack.isEmpty() ? IGuiTexture.EMPTY : new ItemStackTexture(stack)));
        if (summary != null) {
            int total = total();
            // Random options show their share of the total. With weights 1 and 3 and no "empty"
            // weight, the first entry passes RandomReward.percent(1, 4).
            return types == EditorSchema.RANDOM_OPTIONS && total > 0
                    ? Component.translatable("embersquesting.reward.random.chance", summary,
                            RandomReward.percent(weight(item), total))
                    : summary;
        }
        // A parse failure is shown as the red type name, with a hint when a choice/random has no
        // non-empty options array.
        boolean options = (type.equals("choice") || type.equals("random"))
                && !(item.get("options") instanceof JsonArray list && !list.isEmpty());
        // The same hint applies to a not without a condition object, or to any/all without a
        // non-empty conditions array.
        boolean inner = types == EditorSchema.CONDITIONS
                && (type.equals("not") ? !(item.get("condition") instanceof JsonObject)
                        : (type.equals("any") || type.equals("all"))
                                && !(item.get("conditions") instanceof JsonArray list && !list.isEmpty()));
        MutableComponent name = Component.translatable(EditorSchema.names(types) + type);
        return (options ? Component.translatable("embersquesting.editor.needs_option", name)
                : inner ? Component.translatable("embersquesting.editor.needs_condition", name) : name)
                .withStyle(ChatFormatting.RED);
    }

    /**
     * Gives 0 for lists that are not random options. Otherwise it adds the owner's "empty" weight
     * to each option's weight; for example, "empty" 2 plus options weighted 3 and unset gives 2 +
     * 3 + 1 = 6.
     */
    private int total() {
        if (types != EditorSchema.RANDOM_OPTIONS) {
            return 0;
        }
        // A negative "empty" is counted as 0, and a missing or non-numeric one adds nothing.
        int total = owner.get("empty") instanceof JsonPrimitive empty && empty.isNumber()
                ? Math.max(0, empty.getAsInt())
                : 0;
        for (JsonElement item : items()) {
            total += item instanceof JsonObject option ? weight(option) : 0;
        }
        return total;
    }

    /**
     * A missing or non-numeric weight counts as 1, and a negative one counts as 0.
     */
    private static int weight(JsonObject option) {
        return option.get("weight") instanceof JsonPrimitive weight && weight.isNumber()
                ? Math.max(0, weight.getAsInt())
                : 1;
    }

    /**
     * Returns the index of the first element the schema's codec fails to parse, or -1 when all
     * parse or the property is not an array, which includes a single object.
     */
    static int invalid(JsonObject owner, String key, Map<String, List<EditorSchema.Field>> types) {
        if (!(owner.get(key) instanceof JsonArray items)) {
            return -1;
        }
        Codec<?> codec = types == EditorSchema.TASKS ? Tasks.CODEC
                : types == EditorSchema.CONDITIONS ? Conditions.CODEC
                : types == EditorSchema.TRIGGERS ? FailTriggers.CODEC
                : Rewards.CODEC;
        for (int i = 0; i < items.size(); i++) {
            if (codec.parse(JsonOps.INSTANCE, items.get(i)).isError()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Swaps two neighbouring entries. A target past either end, such as moving the first entry up
     * to -1, does nothing.
     */
    private void move(JsonArray items, int from, int to) {
        if (to < 0 || to >= items.size()) {
            return;
        }
        JsonElement moved = items.get(from);
        items.set(from, items.get(to));
        items.set(to, moved);
        rebuild();
        changed.run();
    }
}
