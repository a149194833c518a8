package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A whole quest as one page: its text and look, requirements, tasks, rewards, repeat, failure and
 * notifications. Edits go to the quest's JSON in place; Save (or Ctrl+S) sends it as one
 * {@link EditOp.PutQuest}. A new quest takes its id from its title when first saved. Ctrl+Z steps
 * back through the page's own changes while they are unsaved.
 */
public final class QuestEditor extends JsonPage {
    /** Most steps {@link #undoStep()} can go back. */
    private static final int HISTORY = 100;
    private static final List<String> DEPS = List.of("all", "any", "min", "exclusive");

    /** The page hidden while its author picks a quest on the map; null while none is. */
    @Nullable
    private static QuestEditor picking;

    private final String chapter;
    /** True until a new quest is first saved. */
    private boolean created;
    /** The id a new quest is saved under, chosen by the last {@link #edits()}. */
    private String id;
    /** The requirement list a map pick goes to. */
    private String pickList = "all";
    private final Deque<String> history = new ArrayDeque<>();
    /** The JSON text at the last look, to notice each change. */
    private String seen;
    private final Map<String, EntryList> lists = new HashMap<>();

    /**
     * A page for {@code quest}. A quest the client's book does not hold yet is new: its id is made
     * from its title when it is first saved.
     */
    public QuestEditor(Quest quest) {
        this(quest, ClientQuests.book().quest(quest.id()) == null);
    }

    private QuestEditor(Quest quest, boolean created) {
        super(created ? Component.translatable("embersquesting.editor.new_quest")
                        : Component.translatable("embersquesting.editor.edit_quest", Description.legacy(quest.title())),
                Quest.CODEC.encodeStart(JsonOps.INSTANCE, quest).getOrThrow().getAsJsonObject());
        this.chapter = quest.chapter();
        this.created = created;
        this.id = quest.id();
        build();
        settle();
        seen = json.toString();
        addEventListener("tick", e -> remember());
    }

    /** Whether a quest page waits for its author to click a quest on the map. */
    public static boolean picking() {
        return picking != null;
    }

    /**
     * Gives a quest clicked on the map to the page waiting for one, which shows again; false when
     * no page waits.
     */
    public static boolean pick(String questId) {
        QuestEditor editor = picking;
        if (editor == null) return false;
        editor.endPick();
        if (!questId.equals(editor.id)) editor.addDeps(editor.pickList, List.of(questId));
        return true;
    }

    /** The topmost open quest page, also when another page lies above it. */
    @Nullable
    public static QuestEditor current() {
        EditorLayers layers = QuestScreen.layers();
        if (layers == null) return null;
        List<Layer> open = layers.all();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i) instanceof QuestEditor editor) return editor;
        }
        return null;
    }

    /** The string under {@code key}, "" when it is missing or not a primitive. */
    public static String string(JsonObject obj, String key) {
        return obj.get(key) instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Takes the page back to how it was before its last change. */
    public void undoStep() {
        if (history.isEmpty()) return;
        JsonObject previous = JsonParser.parseString(history.pop()).getAsJsonObject();
        List.copyOf(json.keySet()).forEach(json::remove);
        previous.entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        build();
        seen = json.toString();
    }

    @Override
    public void back() {
        if (picking == this) {
            endPick();
            return;
        }
        super.back();
    }

    @Override
    public void pop() {
        if (picking == this) picking = null;
        super.pop();
    }

    @Override
    protected DataResult<List<EditOp>> edits() {
        for (String key : List.of("tasks", "rewards")) {
            EntryList list = lists.get(key);
            int bad = EntryList.invalid(json, key, key.equals("tasks") ? EditorSchema.TASKS : EditorSchema.REWARDS);
            if (bad >= 0) {
                if (list != null) list.expand(bad);
                return DataResult.error(() -> Component.translatable("embersquesting.editor.invalid_entry",
                        Component.translatable("embersquesting.editor.list." + key), bad + 1).getString());
            }
        }
        JsonObject quest = json.deepCopy();
        // The description area keeps every line as text; a line that is a content block goes
        // back to being one.
        if (quest.get("description") instanceof JsonArray lines) {
            JsonArray blocks = new JsonArray();
            lines.forEach(line -> blocks.add(line.isJsonPrimitive() ? JsonForm.line(line.getAsString()) : line));
            quest.add("description", blocks);
        }
        if (created) {
            QuestBook book = ClientQuests.book();
            String prefix = chapter + "/";
            id = prefix + titleId("quest",
                    local -> book.quests().containsKey(prefix + local) || book.aliases().containsKey(prefix + local));
            quest.addProperty("id", id);
        }
        return Quest.CODEC.parse(JsonOps.INSTANCE, quest).map(q -> List.of(new EditOp.PutQuest(q)));
    }

    @Override
    protected void saved() {
        if (created) {
            created = false;
            json.addProperty("id", id);
            build();
        }
        history.clear();
        seen = json.toString();
    }

    /** Builds the page's fields from the JSON as it is now. */
    private void build() {
        form.clearAllChildren();
        lists.clear();
        Label heading = new Label();
        heading.addClass("eq_hint");
        heading.setText(Component.literal(created ? chapter + "/…" : id));
        form.addChildren(heading, section("embersquesting.editor.section.quest"),
                JsonForm.row(Component.translatable("embersquesting.editor.field.icon"),
                        JsonForm.input(json, EditorSchema.Field.of("icon", EditorSchema.Kind.ITEM))),
                JsonForm.build(json, EditorSchema.QUEST), blocks());

        form.addChildren(section("embersquesting.editor.section.requirements"), deps());
        form.addChildren(list("tasks", EditorSchema.TASKS), list("rewards", EditorSchema.REWARDS));

        form.addChild(section("embersquesting.editor.section.repeat"));
        form.addChild(switcher("repeat", () -> {
            JsonObject repeat = new JsonObject();
            repeat.addProperty("cooldown", 0);
            return repeat;
        }));
        if (json.get("repeat") instanceof JsonObject repeat) form.addChild(JsonForm.build(repeat, EditorSchema.REPEAT));

        form.addChild(section("embersquesting.editor.section.fail"));
        form.addChild(switcher("fail", () -> {
            JsonObject fail = new JsonObject();
            fail.add("on", new JsonArray());
            return fail;
        }));
        if (json.get("fail") instanceof JsonObject fail) {
            form.addChildren(new EntryList(fail, "on", EditorSchema.TRIGGERS, this::remember),
                    new EntryList(fail, "consequences", EditorSchema.REWARDS, this::remember),
                    JsonForm.build(child(fail, "retry"), Stream.concat(
                            Stream.of(new EditorSchema.Field("mode", EditorSchema.Kind.ENUM, EditorSchema.RETRY)),
                            EditorSchema.COOLDOWN.stream()).toList()));
        }

        form.addChildren(section("embersquesting.editor.section.notify"),
                JsonForm.build(child(json, "notify"), EditorSchema.NOTIFY));
    }

    private EntryList list(String key, Map<String, List<EditorSchema.Field>> types) {
        EntryList list = new EntryList(json, key, types, this::remember);
        // The list's own add button comes first in its tree; an id lets the author's input name it.
        list.select(".eq_icon_text").findFirst().ifPresent(add -> add.setId("eq_add_" + key));
        lists.put(key, list);
        return list;
    }

    /** A toggle that adds the part under {@code key} (as {@code fresh} makes it) or drops it. */
    private Toggle switcher(String key, Supplier<JsonObject> fresh) {
        Toggle toggle = new Toggle();
        toggle.setText(Component.translatable("embersquesting.editor.field." + key));
        toggle.setOn(json.get(key) instanceof JsonObject, false);
        toggle.setOnToggleChanged(on -> {
            if (on) json.add(key, fresh.get());
            else json.remove(key);
            build();
        });
        return toggle;
    }

    /** A button for each content block of the description, and one that adds a block. */
    private UIElement blocks() {
        UIElement row = new UIElement().addClass("eq_form_blocks");
        JsonArray lines = json.get("description") instanceof JsonArray array ? array : new JsonArray();
        for (int i = 0; i < lines.size(); i++) {
            JsonElement line = lines.get(i).isJsonPrimitive() ? JsonForm.line(lines.get(i).getAsString()) : lines.get(i);
            if (!(line instanceof JsonObject block)) continue;
            int index = i;
            Button edit = new Button();
            edit.setText(Component.literal("✎ ").append(ContentEditor.name(string(block, "type"))));
            edit.setOnClick(e -> QuestScreen.layers().push(ContentEditor.content(block, text -> {
                description().set(index, JsonParser.parseString(text));
                build();
            })));
            row.addChild(edit);
        }
        row.addChild(JsonForm.glyph("+", "embersquesting.editor.add_block", () -> QuestScreen.layers().push(new TypePicker(
                Component.translatable("embersquesting.editor.add_block"), EditorSchema.CONTENTS,
                type -> QuestScreen.layers().push(ContentEditor.content(ContentEditor.template(type), text -> {
                    description().add(JsonParser.parseString(text));
                    build();
                }))))).setId("eq_add_block"));
        return row;
    }

    private JsonArray description() {
        if (json.get("description") instanceof JsonArray lines) return lines;
        JsonArray lines = new JsonArray();
        json.add("description", lines);
        return lines;
    }

    /** One row per requirement list: its quests, each removable, and a button to add more. */
    private UIElement deps() {
        UIElement box = new UIElement().addClass("eq_form_deps");
        Dependencies deps = readDeps();
        for (String list : DEPS) {
            List<String> ids = ids(deps, list);
            UIElement row = new UIElement().addClass("eq_form_row");
            row.addChild(JsonForm.label(Component.translatable("embersquesting.editor.deps." + list)));
            for (String ref : ids) {
                UIElement chip = new UIElement().addClass("eq_dep");
                chip.addChildren(RefPicker.row(Refs.texture(RefField.Kind.QUEST, ref), Refs.name(RefField.Kind.QUEST, ref),
                                Component.empty(), ref),
                        JsonForm.glyph("x", "embersquesting.editor.remove", () -> {
                            List<String> rest = new ArrayList<>(ids(readDeps(), list));
                            rest.remove(ref);
                            writeDeps(with(readDeps(), list, rest));
                            build();
                        }));
                row.addChild(chip);
            }
            if (list.equals("min")) {
                TextField count = JsonForm.text(String.valueOf(deps.minCount()), "\\d{0,4}");
                count.addClass("eq_num");
                count.setTextResponder(typed -> {
                    Dependencies now = readDeps();
                    writeDeps(new Dependencies(now.all(), now.any(), typed.isEmpty() ? 0 : Integer.parseInt(typed),
                            now.min(), now.exclusive()));
                });
                row.addChild(count);
            }
            row.addChild(JsonForm.glyph("+", "embersquesting.editor.add_dep", () -> QuestScreen.layers().push(new QuestPicker(
                    list, id, Set.copyOf(ids(readDeps(), list)), picked -> addDeps(list, picked), () -> startPick(list))))
                    .setId("eq_add_dep_" + list));
            box.addChild(row);
        }
        return box;
    }

    private void addDeps(String list, List<String> picked) {
        Set<String> ids = new LinkedHashSet<>(ids(readDeps(), list));
        ids.addAll(picked);
        writeDeps(with(readDeps(), list, List.copyOf(ids)));
        build();
    }

    private Dependencies readDeps() {
        JsonElement deps = json.get("deps");
        return Dependencies.CODEC.parse(JsonOps.INSTANCE, deps == null ? new JsonObject() : deps).result()
                .orElse(Dependencies.EMPTY);
    }

    private void writeDeps(Dependencies deps) {
        JsonElement encoded = Dependencies.CODEC.encodeStart(JsonOps.INSTANCE, deps).getOrThrow();
        if (encoded instanceof JsonObject obj && obj.isEmpty()) json.remove("deps");
        else json.add("deps", encoded);
    }

    private static List<String> ids(Dependencies deps, String list) {
        return switch (list) {
            case "all" -> deps.all();
            case "any" -> deps.any();
            case "min" -> deps.min();
            default -> deps.exclusive();
        };
    }

    private static Dependencies with(Dependencies deps, String list, List<String> ids) {
        return new Dependencies(list.equals("all") ? ids : deps.all(), list.equals("any") ? ids : deps.any(),
                deps.minCount(), list.equals("min") ? ids : deps.min(), list.equals("exclusive") ? ids : deps.exclusive());
    }

    /** Hides the page until a quest is clicked on the map (or Escape), for the list {@code list}. */
    private void startPick(String list) {
        picking = this;
        pickList = list;
        Dialog shown = dialog();
        if (shown != null) shown.setDisplay(false);
        Minecraft.getInstance().gui.setOverlayMessage(Component.translatable("embersquesting.editor.pick_hint"), false);
    }

    private void endPick() {
        picking = null;
        Dialog shown = dialog();
        if (shown != null) shown.setDisplay(true);
    }

    /** Notes a change of the JSON, so {@link #undoStep()} can go back to before it. */
    private void remember() {
        String now = json.toString();
        if (now.equals(seen)) return;
        history.push(seen);
        while (history.size() > HISTORY) history.removeLast();
        seen = now;
    }
}
