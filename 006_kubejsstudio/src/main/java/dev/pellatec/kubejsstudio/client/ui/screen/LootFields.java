/*
 * Builds editor rows and widgets for one LootArg that take their starting text from an owner
 * JsonObject and write each edit back into that same object, then run the caller's onChange. row
 * puts a fixed-width label in front of whatever widgets returns, and widgets switches on the arg
 * kind to choose a selector, a plain text field, or a text field with a pick or dialog button,
 * each paired with a matching read and write helper. Every writer removes the key when the input
 * is blank, so clearing a widget deletes the property instead of storing an empty string. The
 * owner object is the only state, and the widgets change it in place.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import dev.pellatec.kubejsstudio.client.ui.kit.EntryPicker;
import dev.pellatec.kubejsstudio.client.ui.kit.ItemDataDialog;
import dev.pellatec.kubejsstudio.client.ui.kit.JsonEditDialog;
import dev.pellatec.kubejsstudio.core.loot.LootArg;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

/** One editable row for a {@link LootArg}, writing straight into its owner JSON object. */
final class LootFields {

    private LootFields() {}

    /** A full row ({@code Label | widgets}) for an editor body. */
    static UIElement row(UIElement host, JsonObject owner, LootArg arg, int labelWidth, Runnable onChange) {
        UIElement row = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(4);
            l.paddingLeft(6);
        });
        TextElement label = new Label().setText(arg.label());
        label.addClass("muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        // A fixed width that never shrinks keeps the labels of stacked rows in one aligned column,
        // and TextWrap.HIDE stops long labels from wrapping into a second line.
        label.layout(l -> l.width(labelWidth).flexShrink(0));
        // The hint becomes a tooltip only when it is non-empty, so args without hints get no empty
        // tooltip.
        if (!arg.hint().isEmpty()) {
            label.style(s -> s.tooltips(net.minecraft.network.chat.Component.literal(arg.hint())));
        }
        row.addChild(label);
        row.addChildren(widgets(host, owner, arg, onChange));
        return row;
    }

    /** The widget(s) alone, without the label. */
    static UIElement[] widgets(UIElement host, JsonObject owner, LootArg arg, Runnable onChange) {
        switch (arg.kind()) {
            case BOOL: {
                // The empty candidate means unset and removes the key, while "true" and "false"
                // are stored as JSON booleans rather than strings; choosing "false" writes the
                // property as false.
                Selector<String> sel = selector(owner, arg, List.of("", "true", "false"), onChange,
                        v -> { if (v.isEmpty()) owner.remove(arg.key()); else owner.addProperty(arg.key(), v.equals("true")); });
                return new UIElement[] {sel};
            }
            case ENUM: {
                // ENUM stores the chosen option as a plain string property, and the empty value
                // removes the key.
                Selector<String> sel = selector(owner, arg, arg.options(), onChange,
                        v -> { if (v.isEmpty()) owner.remove(arg.key()); else owner.addProperty(arg.key(), v); });
                return new UIElement[] {sel};
            }
            case ID:
            case TAG: {
                // ID and TAG both offer free text plus a pick button, and the field writes trimmed
                // text through writeString.
                TextField text = textField(arg, readString(owner, arg), onChange,
                        v -> writeString(owner, arg, v));
                Button pick = new Button().setText("pick");
                pick.layout(l -> l.flexShrink(0));
                pick.setOnClick(e -> EntryPicker.show(host, arg.registry(), arg.kind() == LootArg.Kind.TAG,
                        id -> {
                            // A picked tag may arrive with a leading '#', which is stripped before
                            // storing, so "#minecraft:logs" is stored as "minecraft:logs"; the
                            // picker path then calls writeString and onChange itself.
                            String v = arg.kind() == LootArg.Kind.TAG && id.startsWith("#") ? id.substring(1) : id;
                            text.setText(v, false);
                            writeString(owner, arg, v);
                            onChange.run();
                        }, true));
                return new UIElement[] {text, pick};
            }
            case JSON:
            case COMPONENTS: {
                // The field shows the stored element as compact JSON text, and typing that does
                // not parse leaves the stored value as it was (see writeJson).
                TextField raw = textField(arg, jsonText(owner, arg), onChange, v -> writeJson(owner, arg, v));
                Button edit = new Button().setText("...");
                edit.layout(l -> l.flexShrink(0));
                edit.setOnClick(e -> {
                    String cur = jsonText(owner, arg);
                    // With nothing stored, the dialog opens on "{}" so the user starts from an
                    // empty object rather than an empty document.
                    String seed = cur.isEmpty() ? "{}" : cur;
                    java.util.function.Consumer<String> save = text -> {
                        writeJson(owner, arg, text);
                        // After saving, the field is refilled from what is actually stored, so it
                        // shows the compact form, or the previous value if the text did not parse.
                        raw.setText(jsonText(owner, arg), false);
                        onChange.run();
                    };
                    // Components get the ItemDataDialog; everything else the raw JSON editor.
                    if (arg.kind() == LootArg.Kind.COMPONENTS) ItemDataDialog.show(host, seed, save);
                    else JsonEditDialog.show(host, arg.label(), seed, save);
                });
                return new UIElement[] {raw, edit};
            }
            case NUMBER: {
                // Conversion goes through LootDoc.numToText and numFromText, and a null result
                // from numFromText removes the key.
                TextField num = textField(arg, LootDoc.numToText(owner.get(arg.key())), onChange,
                        v -> {
                            com.google.gson.JsonElement n = LootDoc.numFromText(v);
                            if (n == null) owner.remove(arg.key());
                            else owner.add(arg.key(), n);
                        });
                return new UIElement[] {num};
            }
            case FLOATS: {
                // FLOATS is edited as one comma-separated line that floatsText and writeFloats
                // convert to and from a JSON array.
                TextField list = textField(arg, floatsText(owner, arg), onChange, v -> writeFloats(owner, arg, v));
                return new UIElement[] {list};
            }
            case INT:
            case FLOAT:
            // INT, FLOAT and every other kind share a plain text field written by writeScalar;
            // only INT and FLOAT also get the numeric input limits below.
            default: {
                TextField text = textField(arg, readString(owner, arg), onChange,
                        v -> writeScalar(owner, arg, v));
                if (arg.kind() == LootArg.Kind.INT) text.setNumbersOnlyInt(Integer.MIN_VALUE, Integer.MAX_VALUE);
                else if (arg.kind() == LootArg.Kind.FLOAT) text.setNumbersOnlyFloat(-Float.MAX_VALUE, Float.MAX_VALUE);
                return new UIElement[] {text};
            }
        }
    }

    /**
     * Every text widget is made here: it starts from any-string mode, which the INT and FLOAT
     * limits in widgets replace afterwards, and a null initial value shows as "".
     */
    private static com.lowdragmc.lowdraglib2.gui.ui.elements.TextField textField(LootArg arg, String initial,
            Runnable onChange, java.util.function.Consumer<String> write) {
        com.lowdragmc.lowdraglib2.gui.ui.elements.TextField field = new com.lowdragmc.lowdraglib2.gui.ui.elements.TextField();
        field.setAnyString();
        field.setText(initial == null ? "" : initial, false);
        field.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(40));
        if (!arg.hint().isEmpty()) field.textFieldStyle(s -> s.placeholder(net.minecraft.network.chat.Component.literal(arg.hint())));
        // Each text change is written into the owner at once and then reported, so the JSON
        // follows every keystroke; a null value is passed on as "".
        field.setTextResponder(v -> { write.accept(v == null ? "" : v); onChange.run(); });
        return field;
    }

    /**
     * Candidates are labelled with LootDoc.shortId, and the empty candidate is labelled "unset".
     */
    @SuppressWarnings("unchecked")
    private static com.lowdragmc.lowdraglib2.gui.ui.elements.Selector<String> selector(
            JsonObject owner, LootArg arg, List<String> options, Runnable onChange,
            java.util.function.Consumer<String> write) {
        com.lowdragmc.lowdraglib2.gui.ui.elements.Selector<String> sel = new com.lowdragmc.lowdraglib2.gui.ui.elements.Selector<>();
        sel.setCandidateUIProvider(com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider.text(v -> net.minecraft.network.chat.Component.literal(v == null || v.isEmpty() ? "unset" : LootDoc.shortId(v))));
        sel.setCandidates(options);
        String cur = readString(owner, arg);
        // A stored value that is not among the options shows as the empty candidate; for example,
        // a BOOL stored as "yes" shows "unset".
        sel.setValue(options.contains(cur) ? cur : "", false);
        sel.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(60));
        // Like the text fields, a selection is written first and only then reported through
        // onChange.
        sel.setOnValueChanged(v -> { write.accept(v == null ? "" : v); onChange.run(); });
        return sel;
    }

    /**
     * Primitives come back as their own text (5 gives "5", true gives "true"), while objects and
     * arrays come back as compact JSON, and a missing key gives "".
     */
    private static String readString(JsonObject owner, LootArg arg) {
        com.google.gson.JsonElement e = owner.get(arg.key());
        if (e == null) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /**
     * Blank input removes the key; any other input is stored trimmed, so "  minecraft:stone " is
     * stored as "minecraft:stone".
     */
    private static void writeString(JsonObject owner, LootArg arg, String v) {
        if (v.isBlank()) owner.remove(arg.key());
        else owner.addProperty(arg.key(), v.trim());
    }

    /**
     * Input that fails to parse for its kind removes the key rather than keeping the old value;
     * for example, "1.5" in an INT field throws NumberFormatException and deletes the property,
     * while "12" stores the number 12.
     */
    private static void writeScalar(JsonObject owner, LootArg arg, String v) {
        v = v.trim();
        if (v.isEmpty()) {
            owner.remove(arg.key());
            return;
        }
        try {
            if (arg.kind() == LootArg.Kind.INT) owner.addProperty(arg.key(), Integer.valueOf(v));
            else if (arg.kind() == LootArg.Kind.FLOAT) owner.addProperty(arg.key(), Float.valueOf(v));
            else owner.addProperty(arg.key(), v);
        } catch (NumberFormatException ex) {
            owner.remove(arg.key());
        }
    }

    /**
     * Absent keys give "", and anything else gives its compact JSON text, strings included with
     * their quotes.
     */
    private static String jsonText(JsonObject owner, LootArg arg) {
        com.google.gson.JsonElement e = owner.get(arg.key());
        return e == null ? "" : e.toString();
    }

    /**
     * Blank input removes the key. Any JSON value is accepted, so typing 5 stores a number rather
     * than an object.
     */
    private static void writeJson(JsonObject owner, LootArg arg, String v) {
        if (v.isBlank()) {
            owner.remove(arg.key());
            return;
        }
        try {
            owner.add(arg.key(), com.google.gson.JsonParser.parseString(v));
        } catch (RuntimeException ex) {
            // invalid JSON mid-typing: leave the stored value untouched
        }
    }

    /**
     * An array is shown as its elements joined by ", ", so [0.1,0.5] becomes "0.1, 0.5"; a value
     * that is not an array falls back to its raw JSON text.
     */
    private static String floatsText(JsonObject owner, LootArg arg) {
        com.google.gson.JsonElement e = owner.get(arg.key());
        if (e == null) return "";
        if (!e.isJsonArray()) return e.toString();
        StringBuilder b = new StringBuilder();
        for (com.google.gson.JsonElement f : e.getAsJsonArray()) {
            if (b.length() > 0) b.append(", ");
            b.append(f.getAsString());
        }
        return b.toString();
    }

    /**
     * Each comma-separated part is trimmed and empty parts are skipped, so "0.1, ,0.5," gives
     * [0.1, 0.5]. A single unparseable part aborts the whole write.
     */
    private static void writeFloats(JsonObject owner, LootArg arg, String v) {
        if (v.isBlank()) {
            owner.remove(arg.key());
            return;
        }
        com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        for (String part : v.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) continue;
            try {
                arr.add(new com.google.gson.JsonPrimitive(Float.valueOf(s)));
            } catch (NumberFormatException ex) {
                return; // keep the last valid array while the user is mid-typing
            }
        }
        // The new array replaces the whole property. Input such as "," is not blank but has no
        // parts, so it stores an empty array.
        owner.add(arg.key(), arr);
    }
}
