/*
 * Builds lowdraglib2 form widgets that edit a Gson JsonObject in place, one labelled row per
 * schema field. build walks the field list and hands each field to input, which switches on the
 * field kind to a specialised builder. Each builder reads its starting text from the object, and
 * its responder writes the edited value back at once, or removes the key when the edit is empty or
 * incomplete. The list editors (stacks, entries) and the click editor rebuild their children
 * through a fill Runnable after every change. Position and dimension fields built by the same
 * build call share a list, so the crosshair button can fill the dimension too.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Editors render the LIVE JSON object: every widget reads its field from the object and writes edits
 *  straight back, so there is no snapshot that could drift. Kind-specific knowledge comes from
 *  {@link EditorSchema}. */
public final class JsonForm {

    /**
     * Resource-location text: lowercase letters, digits, '_', '.', '-', ':' and '/', of any
     * length, so an empty field also passes while typing; scalar uses it for RL, TEXTURE, NBT and
     * XML fields.
     */
    private static final String RL = "[a-z0-9_.\\-:/]*";
    /**
     * Used only by json() to show a stored value indented across several lines.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Static helpers only; never instantiated.
     */
    private JsonForm() {}

    /** One form for an object: a row per schema field, in schema order. Position fields get a crosshair
     *  button that fills every dimension field still empty. */
    public static UIElement build(JsonObject obj, List<EditorSchema.Field> fields) {
        // The dimension list is filled during the loop but only read when the crosshair is
        // clicked, so a DIMENSION field listed after the POS field is still filled.
        UIElement form = new UIElement().addClass("eq_form");
        List<RefField> dimension = new ArrayList<>(1);
        for (EditorSchema.Field field : fields) {
            // POS is routed here rather than through input so that it receives the shared
            // dimension list; input's own POS case passes an empty list.
            UIElement input = field.kind() == EditorSchema.Kind.POS ? pos(obj, field.key(), dimension) : input(obj, field);
            // Only DIMENSION inputs that came back as RefField are collected; any other widget
            // type is ignored.
            if (field.kind() == EditorSchema.Kind.DIMENSION && input instanceof RefField ref) dimension.add(ref);
            // The label key comes from the field key, e.g. key "dimension" gives
            // "embersquesting.editor.field.dimension", and tip then looks for that key plus
            // ".tip".
            form.addChild(row(Component.translatable("embersquesting.editor.field." + field.key()), input));
        }
        return form;
    }

    /** A labelled row for any widget; text areas get the description row layout. */
    public static UIElement row(Component text, UIElement input) {
        UIElement row = new UIElement().addClass("eq_form_row");
        // Both area() and json() return TextArea, so plain text lists and raw JSON share the
        // taller description layout.
        if (input instanceof TextArea) row.addClass("eq_desc_row");
        row.addChildren(label(text), input);
        // The tooltip is registered on the whole row; label() registers the same one on the label.
        tip(row, text);
        return row;
    }

    /** Adds a hover tooltip only when a {@code .tip} translation exists for the name. */
    private static void tip(UIElement element, Component name) {
        // Only translatable names have a key to test, so literal names never get a tooltip;
        // whether the key exists is checked once, when the element is built.
        if (!(name.getContents() instanceof TranslatableContents contents) || !I18n.exists(contents.getKey() + ".tip")) return;
        element.addEventListener("hoverTooltips", e -> {
            List<Component> lines = new ArrayList<>();
            lines.add(name);
            // The tip translation is split at newlines, and each line becomes a gray literal under
            // the name, which stays as the first line.
            for (String line : I18n.get(contents.getKey() + ".tip").split("\n")) lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
            e.hoverTooltips = new HoverTooltips(List.copyOf(lines), null, null, null, null);
        });
    }

    public static Label label(Component text) {
        Label label = new Label();
        label.addClass("eq_form_label");
        Description.fit(label, text, label);
        tip(label, text);
        return label;
    }

    /** A labelled button wired to {@code action}. */
    public static Button button(String key, Runnable action) {
        Button button = new Button();
        button.setText(Component.translatable(key));
        button.setOnClick(e -> action.run());
        return button;
    }

    /** A text-less button whose glyph is painted by a stylesheet class, with a tooltip. */
    public static Button icon(String cls, String tipKey, Runnable action) {
        Button button = new Button().noText();
        button.addClass("eq_icon_btn");
        button.addClass(cls);
        button.setOnClick(e -> action.run());
        button.addEventListener("hoverTooltips", e ->
                e.hoverTooltips = new HoverTooltips(List.of(Component.translatable(tipKey)), null, null, null, null));
        return button;
    }

    /** An icon button showing a text glyph, with a tooltip. */
    public static Button glyph(String text, String tipKey, Runnable action) {
        Button button = new Button();
        button.setText(text, false);
        button.addClass("eq_icon_btn");
        button.addClass("eq_icon_text");
        button.setOnClick(e -> action.run());
        button.addEventListener("hoverTooltips", e ->
                e.hoverTooltips = new HoverTooltips(List.of(Component.translatable(tipKey)), null, null, null, null));
        return button;
    }

    /**
     * The validator is installed before the text is set. The placeholder is cleared here, and
     * scalar may later replace it with a schema default.
     */
    public static TextField text(String value, String regex) {
        TextField field = new TextField();
        field.setTextRegexValidator(regex);
        field.setText(value);
        field.textFieldStyle(s -> s.placeholder(Component.empty()));
        return field;
    }

    static UIElement input(JsonObject obj, EditorSchema.Field field) {
        String key = field.key();
        JsonElement value = obj.get(key);
        return switch (field.kind()) {
            // A stored object or array is not a primitive, so it shows as empty, and the first
            // keystroke overwrites it.
            case STRING, RL, INT, FLOAT -> scalar(obj, field, value != null && value.isJsonPrimitive() ? value.getAsString() : "");
            case TEXTURE -> resource(obj, field, ResourcePicker.Kind.TEXTURE);
            case NBT -> resource(obj, field, ResourcePicker.Kind.NBT);
            case XML -> resource(obj, field, ResourcePicker.Kind.XML);
            case TEXT -> area(obj, key);
            case BOOL -> {
                Toggle toggle = new Toggle().noText();
                toggle.setOn(on(obj, field));
                // Every toggle writes an explicit boolean, even one equal to the default; this
                // widget never removes the key.
                toggle.setOnToggleChanged(on -> obj.addProperty(key, on));
                yield toggle;
            }
            case ENUM -> {
                String current = chosen(obj, field);
                Selector<String> selector = new Selector<>();
                selector.setCandidates(choices(field, current));
                // Empty maps to the ".default" key and schema options to translated names, e.g.
                // key "slice" and value "upto" give "embersquesting.editor.slice.upto"; a value
                // outside the options is shown as literal text.
                selector.setCandidateUIProvider(UIElementProvider.text(v -> v == null || v.isEmpty() || field.options().contains(v)
                        ? Component.translatable("embersquesting.editor." + key + "." + (v == null || v.isEmpty() ? "default" : v))
                        : Component.literal(v)));
                selector.setSelected(current);
                selector.setOnValueChanged(v -> choose(obj, key, v));
                yield selector;
            }
            case FLAGS -> flags(obj, field);
            case STYLE -> {
                String current = value != null && value.isJsonPrimitive() ? value.getAsString() : "";
                Selector<String> selector = new Selector<>();
                // The empty choice comes first and stands for "inherit", followed by the current
                // value and then the known style names; distinct drops repeats, e.g. current
                // "fancy" that is also in the names appears only once, in second place.
                selector.setCandidates(Stream.concat(Stream.of("", current), QuestStyles.names().stream()).distinct().toList());
                selector.setCandidateUIProvider(UIElementProvider.text(v -> v == null || v.isEmpty()
                        ? Component.translatable("embersquesting.editor.style.inherit") : Component.literal(v)));
                selector.setSelected(current);
                // Removing the key rather than storing "" is what makes the style inherit.
                selector.setOnValueChanged(v -> { if (v.isEmpty()) obj.remove(key); else obj.addProperty(key, v); });
                yield selector;
            }
            case ITEM -> ref(obj, key, RefField.Kind.ITEM);
            // Item-or-tag uses the fixed keys "item" and "tag", not the field key.
            case ITEM_OR_TAG -> match(obj, "item", RefField.Kind.ITEM_OR_TAG);
            case ITEMS -> stacks(obj, key);
            case ENTITY -> ref(obj, key, RefField.Kind.ENTITY);
            case ENTITY_OR_TAG -> match(obj, "entity", RefField.Kind.ENTITY_OR_TAG);
            // Unlike ENTITY_OR_TAG, this keeps a tag in the field itself, with its leading '#',
            // because ref() writes the text unchanged.
            case ENTITY_REF -> ref(obj, key, RefField.Kind.ENTITY_OR_TAG);
            // Reached only when input is called directly; with an empty list the crosshair fills
            // no dimension field.
            case POS -> pos(obj, key, List.of());
            case VEC3 -> vec3(obj, key);
            case VEC2 -> vec2(obj, key);
            case ADVANCEMENT -> ref(obj, key, RefField.Kind.ADVANCEMENT);
            case QUEST -> ref(obj, key, RefField.Kind.QUEST);
            case CLICK -> click(obj, field);
            case DIMENSION -> ref(obj, key, RefField.Kind.DIMENSION);
            case BIOME -> ref(obj, key, RefField.Kind.BIOME);
            case STRUCTURE -> ref(obj, key, RefField.Kind.STRUCTURE);
            case LOOT_TABLE -> ref(obj, key, RefField.Kind.LOOT_TABLE);
            case TABLE -> table(obj, key);
            // A key with no entry in EditorSchema.ENTRIES gets no fields, so each row shows an
            // empty form.
            case ENTRIES -> entries(obj, key, EditorSchema.ENTRIES.getOrDefault(key, List.of()));
            case STEPS -> {
                // The timeline is handed the live object itself, so its edits land in the same
                // JSON.
                Button open = button("embersquesting.editor.timeline.open",
                        () -> QuestScreen.layers().push(new SceneTimeline(obj)));
                open.setId("eq_timeline_open");
                yield open;
            }
            // A raw JSON document.
            case JSON -> json(obj, key);
        };
    }

    // --- `type` selection -----------------------------------------------------------------------

    /** The `type` an object currently carries, or the kind's first option when missing. A `slice`
     *  written as a boolean reads as `upto` or `off`. */
    static String chosen(JsonObject obj, EditorSchema.Field field) {
        // A wrapper object is read through its "type" member; a wrapper without "type" yields null
        // and so falls back to the first option. For example, {"slice": true} reads as "upto" and
        // {"slice": false} as "off".
        JsonElement value = obj.get(field.key());
        if (value instanceof JsonObject full) value = full.get("type");
        return value == null ? field.options().getFirst()
                : value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && field.key().equals("slice")
                ? (value.getAsBoolean() ? "upto" : "off") : value.getAsString();
    }

    /** The schema's options, plus the value actually present when it is not one of them — a pasted-in
     *  quest must show what it really is, not whichever option happens to sort first. */
    static List<String> choices(EditorSchema.Field field, String current) {
        // For example, options [a, b] with current "c" give [a, b, c]; with current "a" the
        // options list is returned unchanged.
        return field.options().contains(current) ? field.options()
                : Stream.concat(field.options().stream(), Stream.of(current)).toList();
    }

    /** Writes a `type` selection: the wrapper keeps its other fields, the bare string kinds collapse
     *  to a string, and empty clears the field entirely. */
    static void choose(JsonObject obj, String key, @Nullable String v) {
        // Choosing a value for a boolean "slice" replaces the boolean with the string, e.g. true
        // becomes "upto". A wrapper object only has its "type" member overwritten.
        if (v == null || v.isEmpty()) obj.remove(key);
        else if (obj.get(key) instanceof JsonObject full) full.addProperty("type", v);
        else obj.addProperty(key, v);
    }

    // --- booleans and flags ---------------------------------------------------------------------

    /** A set of strings keyed by MEMBERSHIP rather than list position: toggling one flag must not
     *  reorder the rest of the array. A lone string reads as a set of one. */
    private static UIElement flags(JsonObject obj, EditorSchema.Field field) {
        String key = field.key();
        // Any other non-array value reads as an empty set through strings(); numbers come through
        // as text, so a stored 2 matches option "2".
        List<String> on = new ArrayList<>(obj.get(key) instanceof JsonPrimitive one
                ? List.<String>of(one.getAsString()) : strings(obj.get(key)));
        UIElement box = new UIElement().addClass("eq_form_flags");
        for (String option : field.options()) {
            Toggle toggle = new Toggle();
            toggle.setText(Component.translatable("embersquesting.editor." + key + "." + option));
            toggle.setOn(on.contains(option));
            toggle.layout(l -> l.widthPercent(50));
            toggle.setOnToggleChanged(isOn -> {
                // Removing first and then adding only when on keeps each option in the set at most
                // once.
                on.remove(option);
                if (isOn) on.add(option);
                // Rebuild in the OPTION order, not click order, so the file reads the same whatever
                // order the flags were set in.
                JsonArray picked = new JsonArray();
                field.options().stream().filter(on::contains).forEach(v -> picked.add(
                        v.matches("\\d+") ? new JsonPrimitive(Integer.parseInt(v)) : new JsonPrimitive(v)));
                // An empty set removes the key instead of leaving [] in the file.
                if (picked.isEmpty()) obj.remove(key); else obj.add(key, picked);
            });
            box.addChild(toggle);
        }
        return box;
    }

    /** A toggle's stored value, or its schema default when unset. */
    static boolean on(JsonObject obj, EditorSchema.Field field) {
        // A missing or non-primitive value falls back to true only for keys listed in
        // EditorSchema.ON, and false otherwise.
        return obj.get(field.key()) instanceof JsonPrimitive value ? value.getAsBoolean() : EditorSchema.ON.contains(field.key());
    }

    // --- references -----------------------------------------------------------------------------

    /** Three ints. Partial input is KEPT: snapping each part on every keystroke would fight the
     *  typing. The box is marked as an error instead, and only a full triple is ever written. */
    private static UIElement pos(JsonObject obj, String key, List<RefField> dimension) {
        // Only a stored array of exactly three elements is shown as "x y z"; any other shape
        // starts blank.
        String value = obj.get(key) instanceof JsonArray array && array.size() == 3
                ? array.get(0).getAsInt() + " " + array.get(1).getAsInt() + " " + array.get(2).getAsInt() : "";
        // Each part may be empty while typing, with an optional minus and up to 8 digits, and
        // there are at most three space-separated parts, so "12 -" is accepted mid-entry.
        TextField input = text(value, "-?\\d{0,8}( -?\\d{0,8}){0,2}");
        // Each keystroke either writes the full triple or removes the key. For example, "1 2"
        // removes the key and marks the box as an error, while "" removes it and clears the mark.
        input.setTextResponder(s -> {
            JsonArray xyz = pos(s);
            if (xyz == null) obj.remove(key); else obj.add(key, xyz);
            partial(input, xyz == null && !s.isEmpty());
        });
        UIElement box = new UIElement().addClass("eq_form_resource");
        box.addChildren(input, glyph("⌖", "embersquesting.editor.use_position", () -> {
            Minecraft mc = Minecraft.getInstance();
            BlockPos at = mc.player.blockPosition();
            // The player's block position is placed in the field as text.
            input.setText(at.getX() + " " + at.getY() + " " + at.getZ());
            String here = mc.player.level().dimension().identifier().toString();
            // Only dimension fields that are still empty are filled, so a dimension already chosen
            // is not overwritten.
            dimension.stream().filter(ref -> ref.value().isEmpty()).forEach(ref -> ref.pick(here));
        }));
        return box;
    }

    private static void partial(TextField input, boolean bad) {
        if (bad) input.addClass("eq_form_error"); else input.removeClass("eq_form_error");
    }

    /** Parses exactly three ints; anything else gives null and is not written. */
    @Nullable
    static JsonArray pos(String text) {
        // Requires exactly three parts, each separated by a single space and each 1 to 8 digits; 8
        // digits keep every part within int range. For example, "10 -64 3" gives [10, -64, 3],
        // while "10  -64 3" with a double space gives null.
        if (!text.matches("-?\\d{1,8} -?\\d{1,8} -?\\d{1,8}")) return null;
        JsonArray xyz = new JsonArray();
        for (String part : text.split(" ")) xyz.add(Integer.parseInt(part));
        return xyz;
    }

    private static TextField vec3(JsonObject obj, String key) {
        // The starting text uses SceneKeys.vec to read the stored value and SceneKeys.num to
        // format each coordinate; anything vec does not return as a Vec3 starts blank.
        String value = SceneKeys.vec(obj.get(key)) instanceof Vec3 at
                ? SceneKeys.num(at.x).getAsString() + " " + SceneKeys.num(at.y).getAsString() + " "
                + SceneKeys.num(at.z).getAsString() : "";
        return floats(obj, key, value, 3);
    }

    private static TextField vec2(JsonObject obj, String key) {
        // A 2D value is read straight from a two-element array whose two elements must both be
        // primitives.
        String value = obj.get(key) instanceof JsonArray array && array.size() == 2
                && array.get(0).isJsonPrimitive() && array.get(1).isJsonPrimitive()
                ? SceneKeys.num(array.get(0).getAsDouble()).getAsString() + " "
                + SceneKeys.num(array.get(1).getAsDouble()).getAsString() : "";
        return floats(obj, key, value, 2);
    }

    /** A number row that may be HALF typed: partial input is kept and marked, and only a full row is
     *  written. */
    private static TextField floats(JsonObject obj, String key, String value, int count) {
        // The typing pattern allows count-1 further groups, each of which may still be empty; for
        // count 3 that is "{0,2}", so "1.5 -" is accepted mid-entry.
        TextField input = text(value, "-?\\d{0,7}(\\.\\d{0,4})?( -?\\d{0,7}(\\.\\d{0,4})?){0," + (count - 1) + "}");
        input.setTextResponder(s -> {
            JsonArray parsed = floats(s, count);
            if (parsed == null) obj.remove(key); else obj.add(key, parsed);
            partial(input, parsed == null && !s.isEmpty());
        });
        return input;
    }

    @Nullable
    static JsonArray vec3(String text) { return floats(text, 3); }

    /** {@code count} decimals, space-separated; a half-typed row gives null and is not written. */
    @Nullable
    static JsonArray floats(String text, int count) {
        // The strict pattern needs exactly count-1 further groups, with digits on both sides of
        // any dot. For example, with count 2, "1.5 -2" parses and "1. 2" gives null.
        if (!text.matches("-?\\d{1,7}(\\.\\d{1,4})?( -?\\d{1,7}(\\.\\d{1,4})?){" + (count - 1) + "}")) return null;
        JsonArray values = new JsonArray();
        // Splitting on a single space is enough because the pattern above allows no other
        // separator.
        for (String part : text.split(" ")) values.add(SceneKeys.num(Double.parseDouble(part)));
        return values;
    }

    private static RefField ref(JsonObject obj, String key, RefField.Kind kind) {
        // instanceof is false for null, so a missing key reads as "".
        String value = obj.get(key) instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsString() : "";
        // The icon field uses the icon's own reference field.
        if (key.equals("icon")) return RefField.icon(value, v -> { if (v.isEmpty()) obj.remove(key); else obj.addProperty(key, v); });
        boolean item = kind == RefField.Kind.ITEM;
        // An ITEM field shows the id combined with any stored components, and writes through
        // item() so the two are split again.
        return new RefField(kind, item ? spec(obj, value) : value, v -> {
            if (v.isEmpty()) obj.remove(key);
            else if (item) item(obj, key, v);
            else obj.addProperty(key, v);
        });
    }

    /** Writes an item spec: the id goes in the item field, and a `{type:"item"}` object also keeps the
     *  NBT in `components`. */
    static void item(JsonObject obj, String key, String spec) {
        // ItemRef.parse separates the typed spec into the id and the NBT text.
        ItemRef ref = ItemRef.parse(spec, 1);
        obj.addProperty(key, ref.item());
        // Outside a {type:"item"} object only the id is stored, and any NBT part of the spec is
        // not written.
        if (!components(obj)) return;
        // An empty NBT part removes the old "components" so stale data does not stay behind.
        if (ref.nbt().isEmpty()) obj.remove("components"); else obj.addProperty("components", ref.nbt());
    }

    private static boolean components(JsonObject obj) {
        return obj.get("type") instanceof JsonElement e && e.isJsonPrimitive() && e.getAsString().equals("item");
    }

    private static String spec(JsonObject obj, String id) {
        // For a {type:"item"} object with string components, those are appended to the id without
        // a separator, giving the same combined text that item() later passes to ItemRef.parse.
        return id.isEmpty() || !components(obj) || !(obj.get("components") instanceof JsonElement e) || !e.isJsonPrimitive()
                ? id : id + e.getAsString();
    }

    /** A reward table reference, with buttons to edit the chosen table or create a new one. */
    private static UIElement table(JsonObject obj, String key) {
        RefField ref = ref(obj, key, RefField.Kind.TABLE);
        // Grow, shrink and a zero minimum width let the reference field give up space to the two
        // buttons beside it.
        ref.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0));
        UIElement box = new UIElement().addClass("eq_form_resource");
        box.addChildren(ref,
                glyph("✎", "embersquesting.editor.edit_table", () -> {
                    // The table is looked up by the id currently in the field.
                    RewardTable table = (RewardTable) ClientQuests.book().tables().get(ref.value());
                    // The editor's result is handed to ref.pick, the same method the crosshair
                    // uses to fill dimension fields.
                    QuestScreen.layers().push(new TableEditor(table, ref::pick));
                }),
                glyph("+", "embersquesting.editor.new_table", () -> QuestScreen.layers().push(new TableEditor(null, ref::pick))));
        return box;
    }

    /** A click action selector and an editor for its value: a quest picker, a chapter picker, or free
     *  text for any other action. */
    private static UIElement click(JsonObject obj, EditorSchema.Field field) {
        String key = field.key();
        UIElement box = new UIElement().addClass("eq_form_click");
        UIElement slot = new UIElement().addClass("eq_form_click_value");
        // Rebuilds the value editor from the current object; the slot is hidden whenever the key
        // holds no click object.
        Runnable fill = () -> {
            slot.clearAllChildren();
            slot.setDisplay(obj.get(key) instanceof JsonObject);
            if (!(obj.get(key) instanceof JsonObject click)) return;
            // A missing or non-primitive action or value reads as "".
            String action = click.get("action") instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsString() : "";
            String value = click.get("value") instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsString() : "";
            UIElement editor = switch (action) {
                case "open_quest" -> new RefField(RefField.Kind.QUEST, value, v -> click.addProperty("value", v));
                case "open_chapter" -> {
                    Map<String, Chapter> chapters = ClientQuests.book().chapters();
                    Selector<String> chapterSelector = new Selector<String>();
                    // The current value comes first, then chapter ids sorted by their order; an
                    // empty current value shows the "choose" label.
                    chapterSelector.setCandidates(Stream.concat(Stream.of(value),
                            chapters.values().stream().sorted(Comparator.comparingInt(Chapter::order)).map(Chapter::id)).distinct().toList());
                    chapterSelector.setCandidateUIProvider(UIElementProvider.text(v ->
                            v == null || v.isEmpty() ? Component.translatable("embersquesting.editor.choose")
                                    : chapters.get(v) instanceof Chapter c ? Description.legacy(c.title())
                                    : Component.literal(v).withStyle(ChatFormatting.RED)));
                    chapterSelector.setSelected(value);
                    chapterSelector.setOnValueChanged(v -> click.addProperty("value", v));
                    yield chapterSelector;
                }
                default -> {
                    TextField input = text(value, ".*");
                    input.setTextResponder(v -> click.addProperty("value", v));
                    yield input;
                }
            };
            slot.addChild(editor);
        };
        // The initial action, read the same way fill reads it.
        String action = obj.get(key) instanceof JsonObject click && click.get("action") instanceof JsonElement e && e.isJsonPrimitive()
                ? e.getAsString() : "";
        Selector<String> selector = new Selector<String>();
        // As with styles, "" stands for no action, and the current action is kept even when it is
        // not among the options.
        selector.setCandidates(Stream.concat(Stream.of("", action), field.options().stream()).distinct().toList());
        selector.setCandidateUIProvider(UIElementProvider.text(value ->
                Component.translatable("embersquesting.editor." + key + "." + (value == null || value.isEmpty() ? "none" : value))));
        selector.setSelected(action);
        selector.setOnValueChanged(v -> {
            if (v.isEmpty()) {
                obj.remove(key);
            } else {
                // A fresh action starts with an empty value rather than carrying the previous one over.
                JsonObject next = new JsonObject();
                next.addProperty("action", v);
                next.addProperty("value", "");
                obj.add(key, next);
            }
            // Rerunning fill swaps the value editor to match the new action.
            fill.run();
        });
        // The first fill builds the value editor for the action that is already stored.
        fill.run();
        box.addChildren(selector, slot);
        return box;
    }

    /** "item" plus a tag, or "entity" plus a tag: exactly one member of the pair is written. */
    private static RefField match(JsonObject obj, String primary, RefField.Kind kind) {
        String value = "";
        boolean item = kind == RefField.Kind.ITEM_OR_TAG;
        if (obj.get(primary) instanceof JsonElement e && e.isJsonPrimitive()) {
            value = item ? spec(obj, e.getAsString()) : e.getAsString();
        } else if (obj.get("tag") instanceof JsonElement e && e.isJsonPrimitive()) value = "#" + e.getAsString();
        return new RefField(kind, value, v -> {
            // Both keys are cleared before writing, so at most one remains; e.g. "#minecraft:logs"
            // stores tag "minecraft:logs", and an empty value leaves neither key.
            obj.remove(primary);
            obj.remove("tag");
            if (v.startsWith("#")) obj.addProperty("tag", v.substring(1));
            else if (item && !v.isEmpty()) item(obj, primary, v);
            else if (!v.isEmpty()) obj.addProperty(primary, v);
        });
    }

    // --- scalars and resources ------------------------------------------------------------------

    private static UIElement resource(JsonObject obj, EditorSchema.Field field, ResourcePicker.Kind kind) {
        JsonElement value = obj.get(field.key());
        TextField input = scalar(obj, field, value != null && value.isJsonPrimitive() ? value.getAsString() : "");
        UIElement box = new UIElement().addClass("eq_form_resource");
        box.addChildren(input,
                glyph("...", "embersquesting.editor.browse",
                () -> QuestScreen.layers().push(new ResourcePicker(kind, input.getText(), input::setText))));
        return box;
    }

    private static TextField scalar(JsonObject obj, EditorSchema.Field field, String value) {
        String key = field.key();
        String pattern = switch (field.kind()) {
            case RL, TEXTURE, NBT, XML -> RL;
            // At most 9 digits keep any value within int range, so Integer.parseInt cannot
            // overflow.
            case INT -> "-?\\d{0,9}";
            case FLOAT -> "-?\\d{0,7}(\\.\\d{0,4})?";
            default -> ".*";
        };
        TextField input = text(value, pattern);
        input.setTextResponder(typed -> {
            // Text that is empty, "-", "." or "-." removes the key whatever the kind, since a
            // number cannot be parsed from it yet.
            if (typed.matches("-?\\.?")) obj.remove(key);
            else if (field.kind() == EditorSchema.Kind.INT) obj.addProperty(key, Integer.parseInt(typed));
            else if (field.kind() == EditorSchema.Kind.FLOAT) obj.addProperty(key, Float.parseFloat(typed));
            else obj.addProperty(key, typed);
        });
        // The eq_num style class is added for INT and FLOAT fields.
        if (field.kind() == EditorSchema.Kind.INT || field.kind() == EditorSchema.Kind.FLOAT) input.addClass("eq_num");
        // The default shows as a placeholder; it is not copied into the file.
        String fallback = EditorSchema.DEFAULTS.get(key);
        // Replaces the empty placeholder that text() installed.
        if (fallback != null) input.textFieldStyle(s -> s.placeholder(Component.literal(fallback).withStyle(ChatFormatting.GRAY)));
        return input;
    }

    private static TextArea area(JsonObject obj, String key) {
        TextArea area = new TextArea();
        area.textAreaStyle(s -> s.placeholder(Component.empty()));
        area.setLines(strings(obj.get(key)));
        area.layout(l -> l.height(40));
        area.setLinesResponder(lines -> {
            // Trailing blank lines are dropped, e.g. ["a", "", " "] keeps ["a"]; all-blank input
            // becomes empty, and put then removes the key.
            List<String> kept = new ArrayList<>(List.of(lines));
            while (!kept.isEmpty() && kept.getLast().isBlank()) kept.removeLast();
            put(obj, key, kept);
        });
        return area;
    }

    /** A raw JSON document. Invalid JSON keeps the text as a string — dropping it would throw away
     *  whatever the author typed before noticing the error. */
    private static TextArea json(JsonObject obj, String key) {
        TextArea area = new TextArea();
        area.textAreaStyle(s -> s.placeholder(Component.empty()));
        area.addClass("eq_form_json");
        JsonElement value = obj.get(key);
        // A stored value is shown pretty-printed, so an invalid entry saved earlier as a string
        // reappears quoted, e.g. {bad shows as "{bad".
        area.setLines(value == null ? List.of() : List.of(PRETTY.toJson(value).split("\n")));
        area.setLinesResponder(lines -> {
            // The whole text is trimmed, so surrounding blank lines alone count as empty.
            String text = String.join("\n", lines).trim();
            if (text.isEmpty()) {
                obj.remove(key);
                return;
            }
            try {
                obj.add(key, JsonParser.parseString(text));
            } catch (JsonParseException e) {
                obj.addProperty(key, text);
            }
        });
        return area;
    }

    /** Item stacks with counts. A stack is `"mod:id"` alone or `{item, count}`; count 1 is written
     *  bare. */
    private static UIElement stacks(JsonObject obj, String key) {
        UIElement list = new UIElement().addClass("eq_form_stacks");
        // The array is attached at once, so an empty [] appears in the object as soon as this
        // editor is built; the fill closure captures this same array.
        JsonArray items = obj.get(key) instanceof JsonArray array ? array : new JsonArray();
        obj.add(key, items);
        // A one-element array lets the fill lambda call itself after each change.
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.clearAllChildren();
            for (int i = 0; i < items.size(); i++) {
                // The index is captured per slot; every change reruns fill, so all slots get fresh
                // indices after a removal.
                int index = i;
                JsonElement entry = items.get(i);
                String id = entry.isJsonObject() ? entry.getAsJsonObject().get("item").getAsString() : entry.getAsString();
                // Bare strings and objects without "count" count as 1.
                int count = entry.isJsonObject() && entry.getAsJsonObject().has("count") ? entry.getAsJsonObject().get("count").getAsInt() : 1;
                // The icon stack is copied with the stored count.
                ItemStack stack = Refs.icon(RefField.Kind.ITEM, id).copyWithCount(count);
                UIElement slot = new UIElement().addClass("eq_ref_box");
                UIElement icon = new UIElement().addClass("eq_ref_icon");
                icon.style(s -> s.overlay(new ItemStackTexture(stack)));
                slot.addChild(icon);
                slot.addEventListener("hoverTooltips", e ->
                        e.hoverTooltips = new HoverTooltips(List.of(Refs.name(RefField.Kind.ITEM, id),
                                Component.translatable("embersquesting.editor.stack_tip").withStyle(ChatFormatting.GRAY)), null, null, null, null));
                // Right-click removes the stack, left-click picks a replacement.
                slot.addEventListener("mouseDown", e -> {
                    // Stopping propagation keeps the click from reaching the parent elements.
                    e.stopPropagation();
                    if (e.button == 1) {
                        items.remove(index);
                        fill[0].run();
                    } else if (e.button == 0) {
                        // A replacement is set at the same index, so the stack keeps its position
                        // in the list.
                        pickStack(id, (picked, n) -> { items.set(index, stack(picked, n)); fill[0].run(); });
                    }
                });
                list.addChild(slot);
            }
            // The add button is appended last on every rebuild.
            list.addChild(glyph("+", "embersquesting.editor.add_item", () ->
                    pickStack("", (picked, n) -> { items.add(stack(picked, n)); fill[0].run(); })));
        };
        fill[0].run();
        return list;
    }

    /** Opens the item picker on {@code current}; the chosen id is reported with the last count set in
     *  the picker. */
    private static void pickStack(String current, BiConsumer<String, Integer> onPick) {
        // Holds the last count the picker reported, starting at 1; the chosen id is paired with
        // whatever it holds when the pick arrives.
        int[] count = {1};
        QuestScreen.layers().push(new ItemPicker(false, true, current, id -> onPick.accept(id, count[0]), n -> count[0] = n));
    }

    private static JsonElement stack(String id, int count) {
        // Counts of 1 or less are written as a bare id, e.g. ("minecraft:stick", 1) gives
        // "minecraft:stick", while a count of 4 gives {"item": "minecraft:stick", "count": 4}.
        if (count <= 1) return new JsonPrimitive(id);
        JsonObject out = new JsonObject();
        out.addProperty("item", id);
        out.addProperty("count", count);
        return out;
    }

    /** A list of objects, each shown as a form with its own remove button. */
    private static UIElement entries(JsonObject obj, String key, List<EditorSchema.Field> fields) {
        UIElement list = new UIElement().addClass("eq_form_entries");
        JsonArray rows = obj.get(key) instanceof JsonArray array ? array : new JsonArray();
        // As in stacks, the array is attached at once and shared with the fill closure.
        obj.add(key, rows);
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.clearAllChildren();
            for (int i = 0; i < rows.size(); i++) {
                int index = i;
                // Rows that are not objects are skipped on screen but stay in the array; the loop
                // index is still the array index, so removing a shown row removes the right
                // element.
                if (!(rows.get(i) instanceof JsonObject row)) continue;
                UIElement entry = new UIElement().addClass("eq_form_entry");
                // Each row gets a nested build with its own dimension list, so a crosshair in one
                // row fills dimensions only in that row.
                entry.addChildren(build(row, fields),
                        glyph("x", "embersquesting.editor.remove_entry", () -> { rows.remove(index); fill[0].run(); }));
                list.addChild(entry);
            }
            // A new row starts as an empty object and shows an empty form.
            list.addChild(glyph("+", "embersquesting.editor.add_entry", () -> { rows.add(new JsonObject()); fill[0].run(); }));
        };
        fill[0].run();
        return list;
    }

    static List<String> strings(JsonElement value) {
        // Anything other than an array gives an empty list.
        if (!(value instanceof JsonArray array)) return List.of();
        List<String> out = new ArrayList<>();
        // Primitives give their text, e.g. 3 gives "3"; nested objects and arrays give their JSON
        // text.
        array.forEach(e -> out.add(e.isJsonPrimitive() ? e.getAsString() : e.toString()));
        return out;
    }

    /** A line of text as JSON: an inline object when the line parses as valid content, otherwise the
     *  line unchanged as a plain string. */
    static JsonElement line(String line) {
        String trimmed = line.trim();
        // Only a trimmed line starting with '{' is tried as JSON at all.
        if (trimmed.startsWith("{")) {
            try {
                JsonElement json = JsonParser.parseString(trimmed);
                // The object must also decode through Contents.CODEC; a syntax error or a decode
                // failure both fall through to the string.
                if (json.isJsonObject() && Contents.CODEC.parse(JsonOps.INSTANCE, json).isSuccess()) return json;
            } catch (JsonParseException ignored) { }
        }
        // The fallback keeps the line untrimmed, e.g. "  {broken" is stored with its leading
        // spaces.
        return new JsonPrimitive(line);
    }

    private static void put(JsonObject obj, String key, List<String> values) {
        // An empty list removes the key rather than storing [].
        if (values.isEmpty()) { obj.remove(key); return; }
        JsonArray array = new JsonArray();
        // Each value is added as a string primitive, in list order.
        values.forEach(array::add);
        obj.add(key, array);
    }
}
