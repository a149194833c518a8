/*
 * Shows the rule objects stored under one key of a JSON holder (an array, or one object when
 * single is set) and rebuilds all its children from that JSON after every add, remove or raw edit.
 * Each rule's type is read from its ruleKey field and matched to a LootSpec, whose args become
 * LootFields rows bound to the rule object itself. Unknown types are flagged and can only be
 * edited as raw JSON. Types with a nest key (all_of, any_of, inverted) embed another LootRules on
 * the rule, so compound terms recurse as deep as the JSON goes. Field edits inside rows only call
 * onChange, while structural changes go through changed(), which rebuilds first and then notifies.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;

import dev.pellatec.kubejsstudio.client.ui.kit.StudioMenu;
import dev.pellatec.kubejsstudio.core.loot.LootArg;
import dev.pellatec.kubejsstudio.core.loot.LootSpec;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * A header plus a list of typed rules (conditions, functions, or inverted/nested
 * terms) on one JSON holder, all edited with spec-driven {@link LootFields} rows.
 */
final class LootRules extends UIElement {

    /**
     * Label width for arg rows inside each rule block.
     */
    private static final int LABEL_W = 92;
    /**
     * Width of the clickable remove cross in each rule header.
     */
    private static final int X_W = 12;

    private final UIElement host;
    private final String title;
    private final JsonObject owner;
    private final String key;      // e.g. "conditions"
    private final String ruleKey;  // e.g. "condition"
    private final List<LootSpec> specs;
    private final boolean single;  // the key holds one rule, not an array
    private final Runnable onChange;

    LootRules(UIElement host, String title, JsonObject owner, String key, String ruleKey,
              List<LootSpec> specs, boolean single, Runnable onChange) {
        this.host = host;
        this.title = title;
        this.owner = owner;
        this.key = key;
        this.ruleKey = ruleKey;
        this.specs = specs;
        this.single = single;
        // A null callback becomes a no-op, so changed() and the nested rows can call it without
        // checks.
        this.onChange = onChange == null ? () -> {} : onChange;
        layout(l -> { l.flexDirection(FlexDirection.COLUMN); l.widthPercent(100); l.gapAll(3); });
        // Runs last, after every field is set, because rebuild reads them all.
        rebuild();
    }

    private void rebuild() {
        // Every rebuild throws away all child widgets and recreates them from the JSON, so no
        // widget state survives a structural change.
        clearAllChildren();

        UIElement header = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(4);
            l.paddingLeft(6);
        });
        TextElement caption = new Label().setText(title);
        caption.addClass("muted");
        caption.textStyle(s -> s.adaptiveWidth(true));
        UIElement spacer = new UIElement().layout(l -> l.flexGrow(1));
        Button add = new Button().setText("+ Add");
        add.layout(l -> l.flexShrink(0));
        add.setOnClick(e -> openAddMenu(add));
        header.addChildren(caption, spacer, add);
        addChild(header);

        List<JsonObject> rules = rules();
        if (rules.isEmpty()) {
            TextElement none = new Label().setText("none");
            none.addClass("muted");
            none.layout(l -> l.paddingLeft(12));
            addChild(none);
            return;
        }
        for (JsonObject rule : rules) addChild(block(rule));
    }

    /**
     * Reads leniently: a wrong shape gives an empty list, and array entries that are not objects
     * are skipped but left in the JSON, so ["x", {...}] yields one rule.
     */
    private List<JsonObject> rules() {
        List<JsonObject> out = new ArrayList<>();
        JsonElement el = owner.get(key);
        if (el == null) return out;
        if (single) {
            if (el.isJsonObject()) out.add(el.getAsJsonObject());
            return out;
        }
        if (!el.isJsonArray()) return out;
        for (JsonElement e : el.getAsJsonArray()) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    /**
     * A new rule holds only its type key, and its args get filled in later through the rows. In
     * single mode it replaces any existing rule under the key.
     */
    private void addRule(LootSpec spec) {
        JsonObject rule = new JsonObject();
        rule.addProperty(ruleKey, spec.type());
        if (single) owner.add(key, rule);
        else LootDoc.array(owner, key).add(rule);
        changed();
    }

    private void removeRule(JsonObject rule) {
        if (single) {
            owner.remove(key);
        } else {
            com.google.gson.JsonArray arr = LootDoc.arrayOrNull(owner, key);
            if (arr != null) {
                // Matches by identity, not equals, so only this exact object is removed even if
                // another rule has identical content. Walking backwards keeps the remaining
                // indices valid while removing.
                for (int i = arr.size() - 1; i >= 0; i--) if (arr.get(i) == rule) arr.remove(i);
                LootDoc.dropIfEmpty(owner, key);
            }
        }
        changed();
    }

    /**
     * Rebuilding before notifying means the list already matches the JSON when listeners run.
     */
    private void changed() {
        rebuild();
        onChange.run();
    }

    private void openAddMenu(UIElement anchor) {
        // LinkedHashMap keeps the groups in the order their first spec appears in specs. Each
        // group becomes a menu branch, and each spec a leaf that adds a rule of its type.
        java.util.Map<String, List<LootSpec>> groups = new java.util.LinkedHashMap<>();
        for (LootSpec s : specs) groups.computeIfAbsent(s.group(), g -> new ArrayList<>()).add(s);
        TreeBuilder.Menu menu = TreeBuilder.Menu.start();
        for (var e : groups.entrySet()) {
            menu.branch(e.getKey(), sub -> {
                for (LootSpec s : e.getValue()) sub.leaf(net.minecraft.network.chat.Component.literal(s.label()),
                        () -> addRule(s));
            });
        }
        StudioMenu.show(anchor, menu);
    }

    private UIElement block(JsonObject rule) {
        // A missing or non-primitive type field is treated as "" before the spec lookup.
        String type = rule.has(ruleKey) && rule.get(ruleKey).isJsonPrimitive()
                ? rule.get(ruleKey).getAsString() : "";
        LootSpec spec = LootSpec.find(specs, type);

        UIElement box = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.widthPercent(100);
            l.gapAll(2);
            l.paddingAll(3);
        }).addClass("list-inset");

        UIElement head = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(4);
        });
        Label name = new Label();
        // Without a matching spec, the header falls back to the shortened type id and is given the
        // "warn" class.
        name.setText(spec != null ? spec.label() : LootDoc.shortId(type), false);
        name.textStyle(s -> s.textWrap(TextWrap.HIDE));
        name.layout(l -> l.flexGrow(1).flexShrink(1));
        name.style(s -> s.tooltips(net.minecraft.network.chat.Component.literal(
                spec != null && !spec.doc().isEmpty() ? spec.doc() : type)));
        if (spec == null) name.addClass("warn");

        Button raw = new Button().setText("...");
        raw.layout(l -> l.flexShrink(0));
        raw.style(s -> s.tooltips("Edit as raw JSON"));
        raw.setOnClick(e -> editRaw(rule, spec != null ? spec.label() : type));

        TextElement cross = new Label().setText("x");
        cross.addClass("member-x");
        cross.textStyle(s -> s.adaptiveWidth(true));
        cross.layout(l -> l.width(X_W).flexShrink(0));
        // Only a left-button press (button 0) removes the rule.
        cross.addEventListener("mouseDown", ev -> { if (ev.button == 0) removeRule(rule); });
        head.addChildren(name, raw, cross);
        box.addChild(head);

        if (spec != null) {
            // Rows write straight into this rule object, which is the same object held in the
            // owner, so field edits need no rebuild.
            for (LootArg arg : spec.args()) box.addChild(LootFields.row(host, rule, arg, LABEL_W, onChange));
            String nest = nestKey(type);
            if (nest != null) {
                // The nested list reuses the same ruleKey and specs. It runs in single mode only
                // for "term", the key of inverted, while "terms" holds an array.
                box.addChild(new LootRules(host, "Terms", rule, nest, ruleKey, specs,
                        nest.equals("term"), onChange));
            }
        }
        return box;
    }

    /**
     * The rule's contents are replaced in place rather than swapping in the parsed object, so its
     * identity in the owner, which removeRule relies on, is kept. Text that parses to something
     * other than an object is ignored.
     */
    private void editRaw(JsonObject rule, String title) {
        dev.pellatec.kubejsstudio.client.ui.kit.JsonEditDialog.show(host, title, rule.toString(), text -> {
            JsonElement parsed = com.google.gson.JsonParser.parseString(text);
            if (!parsed.isJsonObject()) return;
            for (String k : new ArrayList<>(rule.keySet())) rule.remove(k);
            for (java.util.Map.Entry<String, JsonElement> e : parsed.getAsJsonObject().entrySet()) {
                rule.add(e.getKey(), e.getValue());
            }
            changed();
        });
    }

    /** Which field nests more rules for a given type, or null if none. */
    private static String nestKey(String type) {
        // Matches on LootDoc.shortId of the type, not on the full id.
        String t = LootDoc.shortId(type);
        if (t.equals("all_of") || t.equals("any_of")) return "terms";
        if (t.equals("inverted")) return "term";
        return null;
    }
}
