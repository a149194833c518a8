/*
 * Edits a scene's JSON object in place and redraws the whole page with `fill` after each
 * structural change. `fill` parses the steps with the scene codec to get each step's start tick
 * from `SceneSampler`, then draws the keyframes in the order of `EditorSchema.SCENE_KEYS`. The
 * kinds in `SINGLE_KEYS` are single objects; the other kinds are arrays. `initial` keeps the text
 * the scene had on opening. Cancel copies that text back into the same object, while Escape and
 * Done keep the edits and only drop an empty timeline.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.content.SceneSampler;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;

/**
 * A scene's steps and keyframe timeline as one page, edited in place in the scene's JSON, so the
 * content page below sees each change. Steps play one after another, each placing and removing
 * blocks, spawning entities, transforming blocks, moving the puppet and the camera; keyframes sit
 * on the timeline at their tick. Cancel puts the scene back as it was when the page opened.
 */
public final class SceneTimeline extends Layer {
    /** Keyframe kinds held once rather than as a list. */
    private static final Set<String> SINGLE_KEYS = Set.of("reveal", "stagger");

    /**
     * Shared with the content page beneath and never replaced. Edits and the Cancel restore both
     * change this one object.
     */
    private final JsonObject scene;
    /**
     * Compared against the current text to decide whether Cancel has anything to undo.
     */
    private final String initial;
    private final UIElement steps = new UIElement().addClass("eq_timeline_steps");
    private final UIElement keys = new UIElement().addClass("eq_timeline_keys");

    public SceneTimeline(JsonObject scene) {
        super("eq_layer_full", Component.translatable("embersquesting.editor.timeline"));
        this.scene = scene;
        this.initial = scene.toString();
        UIElement column = new UIElement().addClass("eq_form_column");
        column.addChildren(JsonPage.section("embersquesting.editor.section.steps"), steps,
                JsonForm.glyph("+", "embersquesting.editor.add_step", () -> {
                    // Appends an empty step; the redraw shows its fields.
                    steps().add(new JsonObject());
                    fill();
                }).setId("eq_add_step"),
                JsonPage.section("embersquesting.editor.section.keyframes"), keys,
                JsonForm.glyph("+", "embersquesting.editor.add_keyframe", () -> QuestScreen.layers().push(new TypePicker(
                        Component.translatable("embersquesting.editor.add_keyframe"), EditorSchema.SCENE_KEYS,
                        this::addKey))).setId("eq_add_keyframe"));
        ScrollerView scroller = Scrollers.contain(new ScrollerView());
        scroller.addScrollViewChild(column);
        body.addChild(scroller);
        size(560);
        scroller.layout(l -> l.height(room(300, 160)));
        // Cancel is told the page has changes only when the scene's text differs from the
        // snapshot.
        footer.addChildren(cancel(() -> !scene.toString().equals(initial)),
                primary("embersquesting.editor.done", this::back).setId("eq_timeline_done"));
        fill();
    }

    /** Escape keeps the edits: they are the content page's, which has its own Cancel. */
    @Override
    public void back() {
        // A timeline emptied by removing all its keyframes is dropped rather than left as `{}`.
        if (scene.get("timeline") instanceof JsonObject timeline && timeline.isEmpty()) scene.remove("timeline");
        pop();
    }

    @Override
    protected void leave(BooleanSupplier changed) {
        leave(changed, () -> {
            // Every key is cleared and re-added from the snapshot instead of swapping in a new
            // object, so the content page's reference sees the restored scene.
            JsonObject before = JsonParser.parseString(initial).getAsJsonObject();
            List.copyOf(scene.keySet()).forEach(scene::remove);
            before.entrySet().forEach(e -> scene.add(e.getKey(), e.getValue()));
            pop();
        });
    }

    private void fill() {
        steps.clearAllChildren();
        JsonArray list = steps();
        // If any step fails to parse, the whole list fails and every step title appears without a
        // start tick.
        List<Integer> starts = SceneContent.Step.CODEC.listOf().parse(JsonOps.INSTANCE, list).result()
                .map(SceneSampler::stepStarts).orElse(List.of());
        for (int i = 0; i < list.size(); i++) {
            // Non-object entries are skipped, but `i` still counts them, so step numbers and
            // remove indices match array positions.
            if (list.get(i) instanceof JsonObject step) steps.addChild(step(list, i, step, i < starts.size() ? starts.get(i) : -1));
        }
        keys.clearAllChildren();
        if (scene.get("timeline") instanceof JsonObject timeline) {
            for (String kind : EditorSchema.SCENE_KEYS.keySet()) {
                JsonElement value = timeline.get(kind);
                if (SINGLE_KEYS.contains(kind)) {
                    // A single keyframe's remove deletes the key, while a list keyframe's remove
                    // takes it out of its array by index.
                    if (value instanceof JsonObject key) keys.addChild(entry(kind, EditorSchema.SCENE_KEYS.get(kind), key, () -> timeline.remove(kind)));
                } else if (value instanceof JsonArray frames) {
                    for (int i = 0; i < frames.size(); i++) {
                        int index = i;
                        if (frames.get(i) instanceof JsonObject key) keys.addChild(entry(kind, EditorSchema.SCENE_KEYS.get(kind), key,
                                () -> frames.remove(index)));
                    }
                }
            }
        }
    }

    /** One step: when it starts, its own fields, its actions, and buttons to move, remove and add to it. */
    private UIElement step(JsonArray list, int index, JsonObject step, int start) {
        UIElement box = new UIElement().addClass("eq_timeline_step");
        UIElement bar = new UIElement().addClass("eq_section_bar");
        Label title = new Label();
        // A negative start means no tick is known, so the title shows only the step number.
        title.setText(start < 0 ? Component.translatable("embersquesting.editor.step", index + 1)
                : Component.translatable("embersquesting.editor.step_at", index + 1, start));
        bar.addChildren(title,
                JsonForm.icon("eq_ic_up", "embersquesting.editor.move_up", () -> swap(list, index, index - 1)),
                JsonForm.icon("eq_ic_down", "embersquesting.editor.move_down", () -> swap(list, index, index + 1)),
                JsonForm.glyph("+", "embersquesting.editor.add_action", () -> QuestScreen.layers().push(new TypePicker(
                        Component.translatable("embersquesting.editor.add_action"), EditorSchema.SCENE_ACTIONS,
                        type -> addAction(step, type)))),
                JsonForm.icon("eq_ic_remove", "embersquesting.editor.remove", () -> {
                    // Indices captured by the other steps' buttons shift after a removal; the
                    // redraw makes them fresh.
                    list.remove(index);
                    fill();
                }));
        box.addChildren(bar, JsonForm.build(step, EditorSchema.SCENE_STEP));
        for (Map.Entry<String, List<EditorSchema.Field>> action : EditorSchema.SCENE_ACTIONS.entrySet()) {
            String type = action.getKey();
            JsonElement value = step.get(type);
            // An action is either one object, such as a camera, or an array of entries.
            if (value instanceof JsonObject single) {
                box.addChild(entry(type, action.getValue(), single, () -> step.remove(type)));
            } else if (value instanceof JsonArray entries) {
                for (int i = 0; i < entries.size(); i++) {
                    int at = i;
                    if (entries.get(i) instanceof JsonObject obj) {
                        box.addChild(entry(type, action.getValue(), obj, () -> entries.remove(at)));
                    } else if (type.equals("remove")) {
                        box.addChild(removal(entries, at));
                    }
                }
            }
        }
        return box;
    }

    /** A removal is a bare position in the file, so it gets a position field of its own. */
    private UIElement removal(JsonArray entries, int index) {
        JsonElement pos = entries.get(index);
        // `[3, 64, -2]` shows as "3 64 -2". Any other value shows an empty field.
        String value = pos instanceof JsonArray xyz && xyz.size() == 3
                ? xyz.get(0).getAsInt() + " " + xyz.get(1).getAsInt() + " " + xyz.get(2).getAsInt() : "";
        // The pattern accepts partial input while typing: up to three integers of up to eight
        // digits each.
        TextField input = JsonForm.text(value, "-?\\d{0,8}( -?\\d{0,8}){0,2}");
        input.setTextResponder(typed -> {
            JsonArray parsed = JsonForm.pos(typed);
            // When `JsonForm.pos` gives null, the stored position stays as it was.
            if (parsed != null) entries.set(index, parsed);
        });
        return row("remove", input, () -> entries.remove(index));
    }

    /** A labelled form for one action or keyframe, with a button that removes it. */
    private UIElement entry(String type, List<EditorSchema.Field> fields, JsonObject obj, Runnable remove) {
        return row(type, JsonForm.build(obj, fields), remove);
    }

    private UIElement row(String type, UIElement content, Runnable remove) {
        UIElement box = new UIElement().addClass("eq_form_entry");
        box.addChildren(JsonForm.label(Component.translatable("embersquesting.editor.type." + type)), content,
                JsonForm.glyph("x", "embersquesting.editor.remove_entry", () -> {
                    // Removal changes indices and structure, so the page is redrawn from the JSON.
                    remove.run();
                    fill();
                }));
        return box;
    }

    private void addAction(JsonObject step, String type) {
        if (type.equals("camera")) {
            // A camera is added only when absent, so adding it again keeps the existing one.
            if (!(step.get("camera") instanceof JsonObject)) step.add("camera", new JsonObject());
        } else {
            // List actions reuse their array if it exists; putting it back below is then harmless.
            JsonArray entries = step.get(type) instanceof JsonArray array ? array : new JsonArray();
            if (type.equals("remove")) {
                JsonArray origin = new JsonArray();
                // A new removal starts at `[0, 0, 0]` and can be edited in its own field.
                origin.add(0);
                origin.add(0);
                origin.add(0);
                entries.add(origin);
            } else {
                entries.add(new JsonObject());
            }
            step.add(type, entries);
        }
        fill();
    }

    private void addKey(String kind) {
        JsonObject timeline = JsonPage.child(scene, "timeline");
        JsonObject key = new JsonObject();
        // A single kind replaces any keyframe already there with an empty one.
        if (SINGLE_KEYS.contains(kind)) {
            timeline.add(kind, key);
        } else {
            // A list keyframe starts at tick 0 and goes to the end of its kind's array.
            key.addProperty("t", 0);
            JsonArray frames = timeline.get(kind) instanceof JsonArray array ? array : new JsonArray();
            frames.add(key);
            timeline.add(kind, frames);
        }
        fill();
    }

    private JsonArray steps() {
        // `fill` calls this in the constructor, so a scene without steps gains an empty array as
        // soon as the page opens.
        if (scene.get("steps") instanceof JsonArray list) return list;
        JsonArray list = new JsonArray();
        scene.add("steps", list);
        return list;
    }

    private void swap(JsonArray list, int from, int to) {
        // An out-of-range target returns before any change or redraw.
        if (to < 0 || to >= list.size()) return;
        JsonElement moved = list.get(from);
        list.set(from, list.get(to));
        list.set(to, moved);
        fill();
    }
}
