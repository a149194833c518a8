/*
 * Builds a modal editor over one mutable JsonObject that maps component ids to values, and passes
 * its serialized text to onSave only when Save is pressed. Each entry becomes a block in a scroll
 * view. Field widgets write straight into that object through put, which hands the merge to
 * ComponentSpecs.write. Changes to structure (adding or removing entries, list items or
 * enchantments, or replacing entries through a JSON or SNBT dialog) call rebuild, which discards
 * every block and recreates all of them from the current object. Plain text edits do not rebuild,
 * so the field being typed in is not recreated. Cancel only closes the dialog; edits already
 * applied stay in the object but are never passed to onSave.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

/**
 * Item component editor. Edits a JSON object of data component entries (id ->
 * value). Each entry is either a typed block, with labelled fields and pickers built from
 * {@link ComponentSpecs}, or a raw value, previewed as capped JSON that opens
 * the JSON dialog on "...". {@code minecraft:custom_data} edits as SNBT.
 */
public final class ItemDataDialog {

    public static final String LABEL = "components";

    private static final String TITLE = "Edit item components";
    private static final String CUSTOM_DATA = "minecraft:custom_data";
    private static final String NBT_TITLE = "Custom data (NBT)";
    /**
     * Fixed width of each field caption, so the inputs of all fields in a block line up.
     */
    private static final int LABEL_W = 84;
    /**
     * Width of the clickable "x" that removes an entry, line, enchantment or modifier.
     */
    private static final int X_W = 12;
    /**
     * Maximum number of characters of a raw entry's JSON shown before "..." is appended.
     */
    private static final int PREVIEW = 72;

    private final UIElement host;
    /**
     * Live model shared by every widget callback; save serializes exactly this object.
     */
    private final JsonObject components;
    private final Consumer<String> onSave;
    /**
     * Rebuilt in full by rebuild, so no widget reference in it outlives the next structural
     * change.
     */
    private final ScrollerView body = new ScrollerView();

    private ItemDataDialog(UIElement host, JsonObject components, Consumer<String> onSave) {
        this.host = host;
        this.components = components;
        this.onSave = onSave;
    }

    /** Opens the editor over {@code json}, or the JSON editor when it cannot be parsed as components. */
    public static void show(UIElement host, String json, Consumer<String> onSave) {
        // A null result means the text is not usable as a component object, so the raw JSON editor
        // takes over with the same onSave and the caller still gets a string back.
        var parsed = ComponentSpecs.parse(json);
        if (parsed == null) {
            JsonEditDialog.show(host, TITLE, json, onSave);
            return;
        }
        new ItemDataDialog(host, parsed, onSave).open();
    }

    private void open() {
        var dialog = new Dialog();
        dialog.setTitle(TITLE);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);

        // Stacks the header above the body; the body's flex 1 makes it take all remaining height.
        var column = new UIElement().layout(l -> {
            l.flex(1);
            l.widthPercent(100);
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        body.layout(l -> l.flex(1).widthPercent(100));
        body.viewContainer.layout(l -> l.gapAll(2));
        body.addClass("list-inset");
        // Fills the body before it is attached, so the dialog opens with its rows already present.
        rebuild();
        column.addChildren(header(), body);
        dialog.addContent(column);

        dialog.addButton(new Button().setText("Edit JSON").setOnClick(e -> editAll()));
        dialog.addButton(new Button().setText("Cancel").setOnClick(e -> dialog.close()));
        dialog.addButton(new Button().setText("Save")
                .setOnClick(e -> {
                    // Closes first, then serializes the current object, which includes every edit
                    // applied so far.
                    dialog.close();
                    onSave.accept(components.toString());
                }).addClass("primary-button"));
        // Passes 320 by 240, 60 and 70 percent of the view size, and the stored Prefs size; for a
        // view 1000 wide the 60 percent figure is 600. The callback copies the new width and
        // height into Prefs and saves them at once.
        DialogResizer.attach(dialog, 320, 240,
                Math.round(StudioUi.viewWidth() * 0.60f), Math.round(StudioUi.viewHeight() * 0.70f),
                Prefs.compEditW, Prefs.compEditH, wh -> {
                    Prefs.compEditW = wh[0];
                    Prefs.compEditH = wh[1];
                    Prefs.save();
                });
        dialog.show(host);
    }

    private UIElement header() {
        var row = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(4);
        });
        var caption = new Label().setText("Components");
        caption.addClass("muted");
        caption.textStyle(s -> s.adaptiveWidth(true));
        // Grows to fill the row, pushing the NBT and Add buttons to the right edge.
        var spacer = new UIElement().layout(l -> l.flexGrow(1));
        var nbt = new Button().setText("NBT");
        nbt.layout(l -> l.flexShrink(0));
        nbt.style(s -> s.tooltips(Component.literal("Edit minecraft:custom_data as SNBT")));
        nbt.setOnClick(e -> editNbt());
        var add = new Button().setText("+ Add");
        add.layout(l -> l.flexShrink(0));
        // Offers ids from the data_component_type registry; the chosen id is passed to
        // addComponent.
        add.setOnClick(e -> EntryPicker.show(host, "data_component_type", false,
                this::addComponent, true));
        row.addChildren(caption, spacer, nbt, add);
        return row;
    }

    private void rebuild() {
        body.clearAllScrollViewChildren();
        // An empty object shows a hint instead of an empty list.
        if (components.size() == 0) {
            body.addScrollViewChild(note("No components yet, use Add"));
            return;
        }
        // Gson keeps insertion order, so blocks follow the object's key order and newly added
        // components appear last.
        for (var id : new ArrayList<>(components.keySet())) {
            body.addScrollViewChild(block(id));
        }
    }

    private void addComponent(String id) {
        // An id that is already present is ignored, so its current value is never overwritten by a
        // fresh default.
        if (components.has(id)) {
            return;
        }
        // The starting value comes from ComponentSpecs.created for the spec found, which may be
        // null for an unknown id.
        components.add(id, ComponentSpecs.created(ComponentSpecs.find(id)));
        rebuild();
    }

    /** One component, either a typed block of fields or a raw-JSON preview. */
    private UIElement block(String id) {
        var spec = ComponentSpecs.find(id);
        // A spec is dropped when the stored value does not fit its shape, so an unexpected value
        // is shown as a raw preview rather than being read as typed fields.
        if (spec != null && !ComponentSpecs.fits(spec, components.get(id))) {
            spec = null;
        }

        var box = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.widthPercent(100);
            l.gapAll(2);
            l.paddingAll(3);
        }).addClass("list-inset");

        var head = listRow();
        var name = new Label().setText(ComponentSpecs.label(id), false);
        name.textStyle(s -> s.textWrap(TextWrap.HIDE));
        name.layout(l -> l.flexGrow(1).flexShrink(1));
        name.style(s -> s.tooltips(Component.literal(id)));
        if (spec == null) {
            // Raw entries, whether the id is unknown or the value did not fit, get a warning
            // style.
            name.addClass("warn");
        }
        var raw = new Button().setText("...");
        raw.layout(l -> l.flexShrink(0));
        raw.style(s -> s.tooltips("Edit as raw JSON"));
        raw.setOnClick(e -> editOne(id));
        // The cross deletes the whole entry and rebuilds so its block disappears.
        head.addChildren(name, raw, cross(() -> {
            components.remove(id);
            rebuild();
        }));
        box.addChild(head);

        if (spec == null) {
            box.addChild(note(preview(components.get(id))));
        } else {
            for (var f : spec.fields()) {
                box.addChild(fieldRow(id, f));
            }
        }
        return box;
    }

    private UIElement fieldRow(String id, ComponentSpecs.Field f) {
        var row = listRow();
        var label = new Label().setText(f.label());
        label.addClass("muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        // Captions keep a fixed width and never shrink; a non-empty hint becomes their tooltip.
        label.layout(l -> l.width(LABEL_W).flexShrink(0));
        if (!f.hint().isEmpty()) {
            label.style(s -> s.tooltips(Component.literal(f.hint())));
        }
        row.addChild(label);
        row.addChildren(widgets(id, f));
        return row;
    }

    private UIElement[] widgets(String id, ComponentSpecs.Field f) {
        // The value is read once when the row is built; the SNBT and JSON buttons read it again on
        // click because typing may have changed it since.
        var cur = ComponentSpecs.read(components.get(id), f);
        return switch (f.kind()) {
            case BOOL -> new UIElement[]{flag(id, f, cur)};
            case LINES -> new UIElement[]{lines(id, f, cur)};
            case ENCHANTS -> new UIElement[]{enchants(id, f, cur)};
            case ATTRIBUTES -> new UIElement[]{attributes(id, f, cur)};
            case SNBT -> {
                var snbt = ComponentSpecs.snbtText(cur);
                // Typed text is written only when it is valid SNBT; see writeSnbt.
                var tf = text(f, snbt, v -> writeSnbt(id, f, v));
                var edit = new Button().setText("...");
                edit.layout(l -> l.flexShrink(0));
                edit.setOnClick(e -> SnbtEditDialog.show(host, f.label(),
                        ComponentSpecs.snbtText(ComponentSpecs.read(components.get(id), f)), saved -> {
                    writeSnbt(id, f, saved);
                    // Rebuilds after a dialog save so the inline text field shows the new value.
                    rebuild();
                }));
                yield new UIElement[]{tf, edit};
            }
            case JSON -> {
                // A missing value shows as an empty field, while the dialog below opens with "{}"
                // instead.
                var tf = text(f, cur == null ? "" : cur.toString(), v -> writeJson(id, f, v));
                var edit = new Button().setText("...");
                edit.layout(l -> l.flexShrink(0));
                edit.setOnClick(e -> {
                    var now = ComponentSpecs.read(components.get(id), f);
                    JsonEditDialog.show(host, f.label(),
                        now == null ? "{}" : now.toString(), saved -> {
                            writeJson(id, f, saved);
                            rebuild();
                        });
                });
                yield new UIElement[]{tf, edit};
            }
            case INT, FLOAT -> {
                boolean decimal = f.kind() == ComponentSpecs.Kind.FLOAT;
                var tf = text(f, ComponentSpecs.numberText(cur), v -> {
                    var n = ComponentSpecs.number(v, decimal);
                    // Text that is not a number is skipped for a keyless field; for a keyed field
                    // the null goes on to ComponentSpecs.write.
                    if (n == null && f.key() == null) {
                        return;
                    }
                    put(id, f, n);
                });
                // Floats accept the full signed float range and ints the full int range.
                if (decimal) {
                    tf.setNumbersOnlyFloat(-Float.MAX_VALUE, Float.MAX_VALUE);
                } else {
                    tf.setNumbersOnlyInt(Integer.MIN_VALUE, Integer.MAX_VALUE);
                }
                yield new UIElement[]{tf};
            }
            // Any other kind is edited as plain text, converted both ways by ComponentSpecs.textOf
            // and textElement.
            default -> new UIElement[]{text(f, ComponentSpecs.textOf(cur),
                    v -> put(id, f, ComponentSpecs.textElement(v)))};
        };
    }

    private UIElement flag(String id, ComponentSpecs.Field f, JsonElement cur) {
        // The empty option stands for unset, so the selector has three states: unset, true and
        // false.
        var options = List.of("", "true", "false");
        Selector<String> sel = new Selector<>();
        sel.setCandidateUIProvider(UIElementProvider.text(v ->
                Component.literal(v != null && !v.isEmpty() ? v : "unset")));
        sel.setCandidates(options);
        // Non-primitive values and strings other than "true" or "false" are shown as unset.
        var v = cur != null && cur.isJsonPrimitive() ? cur.getAsString() : "";
        sel.setValue(options.contains(v) ? v : "", false);
        sel.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(60));
        // Choosing unset writes null; otherwise Boolean.parseBoolean turns "true" into true and
        // "false" into false.
        sel.setOnValueChanged(x -> put(id, f,
                x != null && !x.isEmpty() ? new JsonPrimitive(Boolean.parseBoolean(x)) : null));
        return sel;
    }

    /** List field, edited as a column of lines. */
    private UIElement lines(String id, ComponentSpecs.Field f, JsonElement cur) {
        // When no array is stored a new one is used, and it enters the model on the first put.
        var arr = cur != null && cur.isJsonArray() ? cur.getAsJsonArray() : new JsonArray();
        var col = column();
        for (int i = 0; i < arr.size(); i++) {
            // Each row captures its own index; a removal shifts later items, so it rebuilds to
            // give the remaining rows fresh indexes.
            int index = i;
            var row = listRow();
            row.addChildren(
                    text(f, ComponentSpecs.textOf(arr.get(i)), v -> {
                        // Text edits replace the item in place and write the whole array back,
                        // without a rebuild.
                        arr.set(index, ComponentSpecs.textElement(v));
                        put(id, f, arr);
                    }),
                    cross(() -> {
                        arr.remove(index);
                        put(id, f, arr);
                        rebuild();
                    }));
            col.addChild(row);
        }
        var add = new Button().setText("+ Line");
        add.layout(l -> l.flexShrink(0));
        add.setOnClick(e -> {
            // A new line starts as an empty string item.
            arr.add("");
            put(id, f, arr);
            rebuild();
        });
        col.addChild(add);
        return col;
    }

    /** Enchantments: id to level, one row each, new ones added through a picker. */
    private UIElement enchants(String id, ComponentSpecs.Field f, JsonElement cur) {
        // The levels object is changed in place and written back through put after every change.
        var levels = cur != null && cur.isJsonObject() ? cur.getAsJsonObject() : new JsonObject();
        var col = column();
        for (var key : new ArrayList<>(levels.keySet())) {
            var row = listRow();
            var name = new Label().setText(shortId(key), false);
            name.addClass("muted");
            name.textStyle(s -> s.textWrap(TextWrap.HIDE));
            name.layout(l -> l.flexGrow(1).flexShrink(1));
            name.style(s -> s.tooltips(Component.literal(key)));
            TextField level = new TextField();
            level.setAnyString();
            level.setText(ComponentSpecs.numberText(levels.get(key)), false);
            level.layout(l -> l.width(30).flexShrink(0));
            level.setTextResponder(v -> {
                // Empty or non-numeric input is ignored, so the last valid level stays stored.
                var n = ComponentSpecs.number(v == null ? "" : v, false);
                if (n == null) {
                    return;
                }
                levels.add(key, n);
                put(id, f, levels);
            });
            // Limits input to whole numbers from 1 to 255.
            level.setNumbersOnlyInt(1, 255);
            row.addChildren(name, level, cross(() -> {
                levels.remove(key);
                put(id, f, levels);
                rebuild();
            }));
            col.addChild(row);
        }
        var add = new Button().setText("+ Enchantment");
        add.layout(l -> l.flexShrink(0));
        add.setOnClick(e -> EntryPicker.show(host, "enchantment", false, pick -> {
            // A picked enchantment starts at level 1; picking one already present resets its level
            // to 1, because add replaces the existing key.
            levels.add(pick, new JsonPrimitive(1));
            put(id, f, levels);
            rebuild();
        }, true));
        col.addChild(add);
        return col;
    }

    /** ItemAttributeModifiers rows: attribute, amount, operation, slot. */
    private UIElement attributes(String id, ComponentSpecs.Field f, JsonElement cur) {
        var list = cur != null && cur.isJsonArray() ? cur.getAsJsonArray() : new JsonArray();
        var col = column();
        for (int i = 0; i < list.size(); i++) {
            // Non-object items get no row but keep their position, so the captured indexes still
            // point at the right items in the list.
            if (!list.get(i).isJsonObject()) {
                continue;
            }
            var entry = list.get(i).getAsJsonObject();
            int index = i;
            // A missing type shows as an empty label; the tooltip adds the modifier's id in
            // parentheses.
            var type = ComponentSpecs.stringAt(entry, "type", "");
            var row = listRow();
            var name = new Label().setText(shortId(type), false);
            name.addClass("muted");
            name.textStyle(s -> s.textWrap(TextWrap.HIDE));
            name.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(24));
            name.style(s -> s.tooltips(Component.literal(
                    type + " (" + ComponentSpecs.stringAt(entry, "id", "") + ")")));

            TextField amount = new TextField();
            amount.setAnyString();
            amount.setText(ComponentSpecs.numberText(entry.get("amount")), false);
            amount.layout(l -> l.width(44).flexShrink(0));
            amount.setTextResponder(v -> {
                // Amounts accept decimals; invalid input is ignored and leaves the stored amount
                // as it was.
                var n = ComponentSpecs.number(v == null ? "" : v, true);
                if (n == null) {
                    return;
                }
                entry.add("amount", n);
                put(id, f, list);
            });
            amount.setNumbersOnlyFloat(-Float.MAX_VALUE, Float.MAX_VALUE);

            row.addChildren(name, amount,
                    choice(ComponentSpecs.ATTRIBUTE_OPERATIONS,
                            ComponentSpecs.stringAt(entry, "operation", ""), 62,
                            ItemDataDialog::operationLabel, v -> {
                                // Operation and slot choices are written as strings into the
                                // entry, then the whole list is written back.
                                entry.addProperty("operation", v);
                                put(id, f, list);
                            }),
                    choice(ComponentSpecs.EQUIPMENT_SLOTS,
                            ComponentSpecs.stringAt(entry, "slot", ""), 56,
                            v -> v, v -> {
                                entry.addProperty("slot", v);
                                put(id, f, list);
                            }),
                    cross(() -> {
                        // Removal is by position, followed by a rebuild so the later rows get
                        // fresh indexes.
                        list.remove(index);
                        put(id, f, list);
                        rebuild();
                    }));
            col.addChild(row);
        }
        var add = new Button().setText("+ Attribute");
        add.layout(l -> l.flexShrink(0));
        add.setOnClick(e -> EntryPicker.show(host, "attribute", false, pick -> {
            // A new modifier gets an id from ComponentSpecs.attributeModifierId, which is given
            // the current list and the picked attribute.
            list.add(ComponentSpecs.attributeEntry(pick,
                    ComponentSpecs.attributeModifierId(list, pick)));
            put(id, f, list);
            rebuild();
        }, true));
        col.addChild(add);
        return col;
    }

    private static UIElement choice(List<String> options, String value, int width,
                                    UnaryOperator<String> label,
                                    Consumer<String> onPick) {
        Selector<String> sel = new Selector<>();
        sel.setCandidateUIProvider(UIElementProvider.text(v -> Component.literal(label.apply(v))));
        sel.setCandidates(options);
        // A value outside the options shows the first option without firing onPick, so the stored
        // entry stays unchanged until the user picks; options must be non-empty for get(0).
        sel.setValue(options.contains(value) ? value : options.get(0), false);
        sel.layout(l -> l.width(width).flexShrink(0));
        sel.setOnValueChanged(onPick::accept);
        return sel;
    }

    /**
     * Only the two multiplied operations get their own labels; any other string, including an
     * empty one, shows as "add".
     */
    private static String operationLabel(String op) {
        return switch (op) {
            case "add_multiplied_base" -> "% base";
            case "add_multiplied_total" -> "% total";
            default -> "add";
        };
    }

    /** Writes {@code v} into the entry's current value for the given field. */
    private void put(String id, ComponentSpecs.Field f, JsonElement v) {
        // ComponentSpecs.write builds the entry's new value from its old value and the field
        // value, and the result replaces the whole entry.
        components.add(id, ComponentSpecs.write(components.get(id), f, v));
    }

    private void writeJson(String id, ComponentSpecs.Field f, String json) {
        // Blank input clears the field: a keyless field becomes an empty object and a keyed field
        // gets null.
        if (json.isBlank()) {
            put(id, f, f.key() == null ? new JsonObject() : null);
            return;
        }
        try {
            put(id, f, JsonParser.parseString(json));
        } catch (RuntimeException ignored) {
            // Mid-edit invalid JSON is not written back.
        }
    }

    private void writeSnbt(String id, ComponentSpecs.Field f, String snbt) {
        // Text that fails Snbt.valid is skipped; blank text that passes is stored as "{}".
        if (!Snbt.valid(snbt)) {
            return;
        }
        put(id, f, new JsonPrimitive(snbt.isBlank() ? "{}" : snbt));
    }

    private void editNbt() {
        // custom_data is stored as one SNBT string. Saving text that Snbt.isEmpty accepts removes
        // the entry; anything else replaces it. The rebuild then shows or hides its block.
        SnbtEditDialog.show(host, NBT_TITLE,
                ComponentSpecs.snbtText(components.get(CUSTOM_DATA)), saved -> {
                    if (Snbt.isEmpty(saved)) {
                        components.remove(CUSTOM_DATA);
                    } else {
                        components.add(CUSTOM_DATA, new JsonPrimitive(saved));
                    }
                    rebuild();
                });
    }

    private void editOne(String id) {
        // The parsed result replaces the entry as a whole; rebuild runs the fits check again, so
        // the block can switch between typed fields and raw preview.
        JsonEditDialog.show(host, ComponentSpecs.label(id), components.get(id).toString(), saved -> {
            components.add(id, JsonParser.parseString(saved));
            rebuild();
        });
    }

    private void editAll() {
        JsonEditDialog.show(host, TITLE, components.toString(), saved -> {
            var parsed = JsonParser.parseString(saved);
            // A result that is not a JSON object is ignored and the current components stay as
            // they are.
            if (!parsed.isJsonObject()) {
                return;
            }
            // Keys are copied before removing, because removing while iterating the live key set
            // would throw ConcurrentModificationException; the object is emptied in place because
            // every callback holds it.
            for (var k : new ArrayList<>(components.keySet())) {
                components.remove(k);
            }
            for (var e : parsed.getAsJsonObject().entrySet()) {
                components.add(e.getKey(), e.getValue());
            }
            rebuild();
        });
    }

    private TextField text(ComponentSpecs.Field f, String initial,
                           Consumer<String> write) {
        TextField tf = new TextField();
        tf.setAnyString();
        tf.setText(initial, false);
        tf.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(40));
        if (!f.hint().isEmpty()) {
            tf.textFieldStyle(s -> s.placeholder(Component.literal(f.hint())));
        }
        // Null text is mapped to an empty string, so writers never receive null.
        tf.setTextResponder(v -> write.accept(v == null ? "" : v));
        return tf;
    }

    /**
     * A label acts as a button here; only the left mouse button (0) triggers the action.
     */
    private static UIElement cross(Runnable onClick) {
        var x = new Label().setText("x");
        x.addClass("member-x");
        x.textStyle(s -> s.adaptiveWidth(true));
        x.layout(l -> l.width(X_W).flexShrink(0));
        x.addEventListener("mouseDown", ev -> {
            if (ev.button == 0) {
                onClick.run();
            }
        });
        return x;
    }

    /**
     * Vertical stack used for the multi-row field kinds; it grows and shrinks to fit beside the
     * caption.
     */
    private static UIElement column() {
        return new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.flexGrow(1);
            l.flexShrink(1);
            l.gapAll(2);
        });
    }

    /**
     * Horizontal row with centered items at full width, shared by heads, field rows and list
     * items.
     */
    private static UIElement listRow() {
        return new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(4);
        });
    }

    private static UIElement note(String text) {
        var l = new Label().setText(text, false);
        l.addClass("muted");
        // Wraps and grows in height so long previews and hints stay inside the block.
        l.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        l.layout(lo -> lo.widthPercent(100).paddingLeft(6));
        return l;
    }

    private static String preview(JsonElement el) {
        String s = el.toString();
        // A 100-character value shows its first 72 characters plus "...", 75 characters in all;
        // shorter values show in full.
        return s.length() > PREVIEW ? s.substring(0, PREVIEW) + "..." : s;
    }

    private static String shortId(String id) {
        // Strips the 10-character "minecraft:" prefix, so "minecraft:sharpness" shows as
        // "sharpness"; other namespaces are shown unchanged.
        return id.startsWith("minecraft:") ? id.substring(10) : id;
    }
}
