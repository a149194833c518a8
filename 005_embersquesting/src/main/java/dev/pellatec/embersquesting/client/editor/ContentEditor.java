/*
 * Builds a full-screen editing layer for one content entry, or for a whole decoration wrapping
 * one, with a schema-driven form beside a live preview. The form edits the held JsonObject in
 * place, and each tick compares its serialized text with the last text seen. A change triggers a
 * codec parse, which stores the parsed Content or Decoration in value, enables or disables Done
 * and shows any parse error in the footer. The preview is rebuilt only after ten unchanged ticks.
 * Done re-validates, calls pop() and passes the result to whichever callback the factory supplied.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.content.ContentViews;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.Contents;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One content entry as a full-screen page: the fields for the type on the left
 * and a live preview on the right. Works on content lines and on decorations —
 * the latter adds a placement section. Edit it in place; Done hands the result
 * back.
 */
public final class ContentEditor extends Layer {

    /** Every content type in editor order. */
    public static final List<String> TYPES = List.of("image", "item", "entity", "label", "scene", "ui", "script", "divider", "button", "locate", "recipe");

    /**
     * Default JSON for each type in TYPES. template() parses a fresh object on every call, so
     * callers can mutate the result without affecting later calls.
     */
    private static final Map<String, String> TEMPLATES = Map.ofEntries(
            Map.entry("image", "{\"type\":\"image\",\"texture\":\"\",\"width\":0,\"height\":0,\"align\":\"center\",\"frames\":1,\"frametime\":2}"),
            Map.entry("item", "{\"type\":\"item\",\"items\":[],\"size\":16,\"align\":\"center\"}"),
            Map.entry("entity", "{\"type\":\"entity\",\"entity\":\"minecraft:pig\",\"nbt\":\"\",\"height\":64,\"scale\":0,\"yaw\":200,\"pitch\":0,\"spin\":false}"),
            Map.entry("label", "{\"type\":\"label\",\"text\":\"\",\"scale\":1,\"align\":\"left\",\"shadow\":true}"),
            Map.entry("scene", "{\"type\":\"scene\",\"layers\":[[\"###\",\"###\",\"###\"]],\"key\":{\"#\":\"minecraft:grass_block\"},"
                    + "\"structure\":\"\",\"entities\":[],\"steps\":[],\"height\":170,\"yaw\":-125,\"pitch\":35,"
                    + "\"zoom\":0,\"loop\":true,\"ortho\":true,\"interactive\":true,\"slice\":false,\"tick\":true}"),
            Map.entry("ui", "{\"type\":\"ui\",\"xml\":\"\",\"height\":0}"),
            Map.entry("script", "{\"type\":\"script\",\"id\":\"\",\"height\":80,\"data\":{}}"),
            Map.entry("divider", "{\"type\":\"divider\",\"style\":\"line\"}"),
            Map.entry("button", "{\"type\":\"button\",\"buttons\":[{\"label\":\"Open\",\"click\":{\"action\":\"open_quest\",\"value\":\"\"}}],\"align\":\"center\"}"),
            Map.entry("locate", "{\"type\":\"locate\",\"kind\":\"structure\",\"ref\":\"#minecraft:village\",\"radius\":32,"
                    + "\"label\":\"\",\"coords\":true,\"compass\":false,\"waypoint\":false,"
                    + "\"remove_on_complete\":true,\"glow\":false,\"glow_radius\":32,\"glow_seconds\":15}"),
            Map.entry("recipe", "{\"type\":\"recipe\",\"recipe\":\"minecraft:crafting_table\",\"align\":\"center\"}"));

    /**
     * The object the forms mutate directly. For a decoration it is the whole decoration, with the
     * content under "content". validate, tick and the cancel check all read it.
     */
    private final JsonObject json;
    /**
     * Chooses the codec used by validate, the form layout and which callback back() uses.
     */
    private final boolean decoration;
    /**
     * Set only by content(); decoration() leaves it null and sets onDecoration instead.
     */
    @Nullable
    private final Consumer<String> onLine;
    @Nullable
    private final Consumer<Decoration> onDecoration;

    /**
     * The preview pane; rebuild() replaces its single child.
     */
    private final ScrollerView view = Scrollers.contain(new ScrollerView());
    private final Label error = new Label();
    private final Button done;

    /**
     * The last successful parse, either a Content or a Decoration; null while the JSON does not
     * parse.
     */
    @Nullable
    private Object value;
    /**
     * seen is the text tick last observed; shown is the text the preview was last built from.
     */
    private String seen, shown;
    /**
     * Consecutive ticks without a change since the last edit.
     */
    private int idle;
    /**
     * True when the preview holds a valid result, so later invalid edits keep it on screen.
     */
    private boolean drawn;

    private ContentEditor(JsonObject json, boolean decoration, @Nullable Consumer<String> onLine,
                          @Nullable Consumer<Decoration> onDecoration) {
        super("eq_layer_full", heading(json, decoration));
        this.json = json;
        this.decoration = decoration;
        this.onLine = onLine;
        this.onDecoration = onDecoration;

        JsonObject content = decoration ? json.getAsJsonObject("content") : json;
        String type = type(content);
        UIElement fields = new UIElement().addClass("eq_content_fields");
        // A type without a schema entry gets no fields, but still validates and previews.
        List<EditorSchema.Field> schema = EditorSchema.CONTENTS.getOrDefault(type, List.of());
        if (decoration) {
            // The decoration's own size drives the content, so its width/height fields
            // stay out of the content section.
            schema = schema.stream()
                    .filter(f -> !f.key().equals("width") && !f.key().equals("height"))
                    .toList();
            // Two sections: the content fields edit the nested object, and the placement fields
            // edit the outer decoration object.
            fields.addChildren(section(name(type)), JsonForm.build(content, schema), section(Component.translatable(
                            "embersquesting.editor.section.placement")),
                    JsonForm.build(json, EditorSchema.DECORATION));
        } else {
            fields.addChild(JsonForm.build(content, schema));
        }
        ScrollerView form = Scrollers.contain(new ScrollerView());
        form.addClass("eq_desc_view").addClass("eq_content_form");
        // minWidth(0) with grow and shrink lets the form and preview share the row and shrink
        // below their content width.
        form.layout(l -> l.flexGrow(1f).flexShrink(1f).minWidth(0).heightPercent(100));
        form.addScrollViewChild(fields);

        view.addClass("eq_desc_view").addClass("eq_content_preview");
        view.layout(l -> l.flexGrow(1f).flexShrink(1f).minWidth(0).heightPercent(100));
        UIElement titles = new UIElement().addClass("eq_pane_titles");
        titles.addChildren(paneTitle("embersquesting.editor.pane.fields"),
                paneTitle("embersquesting.editor.pane.preview"));
        UIElement split = new UIElement().addClass("eq_desc_split");
        split.addChildren(form, view);
        body.addChildren(titles, split);

        error.addClass("eq_form_error");
        error.layout(l -> l.flexGrow(1f).flexBasis(0));
        error.textStyle(s -> s.textWrap(TextWrap.HIDE));
        // Snapshot taken before any edit. The predicate handed to cancel is true once the text
        // differs from it.
        String initial = json.toString();
        // Built before validate() runs, because validate calls done.setActive.
        done = primary("embersquesting.editor.done", this::back);
        footer.addChildren(error, cancel(() -> !json.toString().equals(initial)), done);

        // validate must run first so rebuild sees the parsed value. If parsing fails here, drawn
        // is still false and the invalid hint is shown.
        validate();
        rebuild();
        // Seeding both with the initial text stops the first tick from revalidating or rebuilding.
        shown = initial;
        seen = initial;
        addEventListener("tick", e -> tick());
    }

    /** Edit a content line in place: Done hands the canonical JSON back, Cancel drops it. */
    public static ContentEditor content(JsonObject content, Consumer<String> onLine) {
        // Fields missing from the line are filled in from the type's template;
        // fields already set, known or not, are kept.
        return new ContentEditor(filled(content), false, onLine, null);
    }

    /** Edit a placed decoration. */
    public static ContentEditor decoration(JsonObject decoration, Consumer<Decoration> onDone) {
        // Works on a copy so the caller's object is not mutated by the form.
        JsonObject copy = decoration.deepCopy();
        copy.add("content", filled(copy.getAsJsonObject("content")));
        return new ContentEditor(copy, true, null, onDone);
    }

    /** The default JSON for a content type. */
    public static JsonObject template(String type) {
        return JsonParser.parseString(TEMPLATES.get(type)).getAsJsonObject();
    }

    /** The display name for a content type. */
    public static Component name(String type) {
        return Component.translatable("embersquesting.content.type." + type);
    }

    /** The template with the given fields written over it. */
    private static JsonObject filled(JsonObject content) {
        String type = type(content);
        // Unknown or missing type: nothing to merge, so the line is returned unchanged as a copy.
        if (!TEMPLATES.containsKey(type)) return content.deepCopy();
        JsonObject out = template(type);
        // Existing fields overwrite template ones and extra keys are added. For example,
        // {"type":"divider"} becomes {"type":"divider","style":"line"}, while
        // {"type":"divider","style":"dots","x":1} keeps "dots" and x.
        for (Map.Entry<String, JsonElement> field : content.entrySet()) {
            out.add(field.getKey(), field.getValue().deepCopy());
        }
        return out;
    }

    private static String type(JsonObject content) {
        // A missing or non-primitive "type" yields "", which matches no template or schema.
        return content.get("type") instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static Component heading(JsonObject json, boolean decoration) {
        JsonObject content = decoration ? json.getAsJsonObject("content") : json;
        return Component.translatable(decoration ? "embersquesting.editor.edit_decoration"
                        : "embersquesting.editor.edit_content", name(type(content)));
    }

    private static UIElement section(Component text) {
        Label label = new Label();
        label.setText(text);
        label.addClass("eq_section_title");
        UIElement head = new UIElement().addClass("eq_section_head");
        head.addChildren(label, new UIElement().addClass("eq_rule"));
        return head;
    }

    private static Label paneTitle(String key) {
        Label label = new Label();
        label.setText(Component.translatable(key));
        label.addClass("eq_pane_title");
        return label;
    }

    public JsonObject json() {
        return json;
    }

    /** True when the current edits produce a valid content (and decoration). */
    public boolean valid() {
        // Re-parses the current JSON so the answer is correct even if no tick has run since the
        // last edit.
        validate();
        return value != null;
    }

    @Override
    public void back() {
        // On invalid input the layer stays open and the error label is flashed.
        if (!valid()) {
            flash(error);
            return;
        }
        // The layer is popped before the callback runs, so the callback sees the stack without
        // this editor.
        pop();
        if (value instanceof Decoration decorationResult && onDecoration != null) {
            onDecoration.accept(decorationResult);
        } else if (value instanceof Content content && onLine != null) {
            // Encoding the parsed Content back through the codec, rather than returning
            // json.toString(), gives the codec's canonical form of the line.
            onLine.accept(Contents.CODEC.encodeStart(JsonOps.INSTANCE, content).getOrThrow().toString());
        }
    }

    private void tick() {
        String now = json.toString();
        // Any edit resets the quiet counter and only revalidates, so the Done state and error text
        // follow every keystroke without rebuilding the preview.
        if (!now.equals(seen)) {
            seen = now;
            idle = 0;
            validate();
            return;
        }
        // The preview only rebuilds once the edits have been quiet for a while.
        if (!now.equals(shown) && ++idle >= 10) {
            shown = now;
            rebuild();
        }
    }

    private void validate() {
        DataResult<?> result = decoration
                ? Decoration.CODEC.parse(JsonOps.INSTANCE, json)
                : Contents.CODEC.parse(JsonOps.INSTANCE, json);
        // A partial or failed parse stores null here, which disables Done.
        this.value = result.result().orElse(null);
        done.setActive(value != null);
        // The message is empty when the result carries no error; a valid result clears the label.
        Description.fit(error, value == null
                ? Component.literal(result.error().map(DataResult.Error::message).orElse(""))
                : Component.empty(), error);
    }

    private void rebuild() {
        // Before any valid preview has been drawn, an invalid value falls through to the hint
        // below.
        if (value == null && drawn) return; // keep the last good preview on screen
        view.clearAllScrollViewChildren();
        UIElement holder = new UIElement().addClass("eq_desc_content");
        if (value instanceof Decoration decorationResult) {
            // The float box sized in tiles.
            UIElement box = ContentViews.decoration(decorationResult.content());
            // Decoration width and height are in tiles. For example, a width of 2 gives 2 *
            // QuestNode.GRID pixels.
            box.layout(l -> l.width(decorationResult.width() * QuestNode.GRID)
                    .height(decorationResult.height() * QuestNode.GRID));
            holder.addClass("eq_content_box").addChild(box);
        } else if (value instanceof Content content) {
            // The content itself, at its default size.
            holder.addChild(ContentViews.build(content, null));
        } else {
            Label invalid = new Label();
            invalid.addClass("eq_hint");
            invalid.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            invalid.setText(Component.translatable("embersquesting.editor.preview.invalid"));
            holder.addClass("eq_preview_empty").addChild(invalid);
        }
        // Only a successful build counts as drawn, so building the hint leaves later invalid edits
        // able to replace it.
        drawn = value != null;
        view.addScrollViewChild(holder);
    }
}
