/*
 * Opens dialogs that edit a loot pool's settings or a loot table's top-level settings in place.
 * Each is built by open() from a fill step that adds LootFields rows and LootRules lists into one
 * scrolling body, and every widget writes straight into the passed JsonObject and runs onChange.
 * Done only closes the dialog. Edit JSON replaces the object's contents wholesale, closes the
 * dialog and notifies, because the widgets still on screen would no longer match. The dialog size
 * is kept in Prefs between openings.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.kit.DialogResizer;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioDialogs;
import dev.pellatec.kubejsstudio.core.loot.LootArg;
import dev.pellatec.kubejsstudio.core.loot.LootCatalog;

import java.util.List;

/** Dialogs for editing a pool's per-pool settings and a table's level settings. */
final class LootSettingsDialog {

    /**
     * Label width shared by all rows in these dialogs.
     */
    private static final int LABEL_W = 84;

    private static final LootArg ROLLS = LootArg.number("rolls", "Rolls", "1 or 1-3");
    private static final LootArg BONUS_ROLLS = LootArg.number("bonus_rolls", "Bonus rolls",
            "extra rolls per point of luck");
    /**
     * Stored through the default branch of LootFields, so it becomes a trimmed string property.
     */
    private static final LootArg RANDOM_SEQUENCE = LootArg.text("random_sequence",
            "Sequence", "namespace:path, shares the RNG stream");

    private LootSettingsDialog() {}

    /** Edit one pool: rolls/bonus rolls plus its conditions and pool functions. */
    static void pool(UIElement host, JsonObject pool, Runnable onChange) {
        // Pool conditions and pool functions are two independent array lists under their own keys,
        // each with its own spec catalog.
        open(host, "Pool settings", pool, onChange, body -> {
            body.addScrollViewChild(LootFields.row(host, pool, ROLLS, LABEL_W, onChange));
            body.addScrollViewChild(LootFields.row(host, pool, BONUS_ROLLS, LABEL_W, onChange));
            body.addScrollViewChild(divider());
            body.addScrollViewChild(new LootRules(host, "Conditions", pool, "conditions", "condition",
                    LootCatalog.conditions(), false, onChange));
            body.addScrollViewChild(divider());
            body.addScrollViewChild(new LootRules(host, "Functions", pool, "functions", "function",
                    LootCatalog.functions(), false, onChange));
        });
    }

    /** Edit a table's level settings: type and sequence plus its table functions. */
    static void table(UIElement host, JsonObject doc, Runnable onChange) {
        // The type arg is built on each call rather than held as a constant, so its options come
        // from LootCatalog.paramSets() at the moment the dialog opens.
        List<String> sets = new java.util.ArrayList<>(LootCatalog.paramSets());
        LootArg type = new LootArg("type", LootArg.Kind.ENUM, "Type", "", sets,
                "which context this table runs in, e.g. block or entity");
        open(host, "Table settings", doc, onChange, body -> {
            body.addScrollViewChild(LootFields.row(host, doc, type, LABEL_W, onChange));
            body.addScrollViewChild(LootFields.row(host, doc, RANDOM_SEQUENCE, LABEL_W, onChange));
            body.addScrollViewChild(divider());
            body.addScrollViewChild(new LootRules(host, "Table functions", doc, "functions", "function",
                    LootCatalog.functions(), false, onChange));
        });
    }

    private static void open(
            UIElement host, String title, JsonObject target, Runnable onChange,
            java.util.function.Consumer<ScrollerView> fill) {
        Dialog dialog = new Dialog();
        dialog.setTitle(title);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);

        ScrollerView body = new ScrollerView();
        body.layout(l -> l.flex(1).widthPercent(100));
        body.viewContainer.layout(l -> l.gapAll(2));
        body.addClass("list-inset");
        // fill runs before the body is added to the dialog, so all rows exist when it is shown.
        fill.accept(body);

        dialog.addContent(body);
        dialog.addButton(new Button().setText("Edit JSON").setOnClick(e ->
                dev.pellatec.kubejsstudio.client.ui.kit.JsonEditDialog.show(host, title, target.toString(), text -> {
                    JsonElement parsed = com.google.gson.JsonParser.parseString(text);
                    if (!parsed.isJsonObject()) return;
                    // Keys are cleared and copied into the same object so the caller's reference
                    // to target stays valid; text that parses to a non-object is ignored.
                    for (String k : new java.util.ArrayList<>(target.keySet())) target.remove(k);
                    for (java.util.Map.Entry<String, JsonElement> en : parsed.getAsJsonObject().entrySet()) {
                        target.add(en.getKey(), en.getValue());
                    }
                    // The dialog is closed before notifying because its rows were bound to the old
                    // contents.
                    dialog.close();
                    onChange.run();
                })));
        dialog.addButton(new Button().setText("Done").setOnClick(e -> dialog.close()).addClass("primary-button"));
        // The size arguments are derived from the current view; for example, a 1000 by 600 view
        // gives 600 by 390. The callback stores the new width and height in Prefs and saves them.
        DialogResizer.attach(dialog, 300, 200,
                java.lang.Math.round(StudioUi.viewWidth() * 0.6f),
                java.lang.Math.round(StudioUi.viewHeight() * 0.65f),
                Prefs.lootEditW, Prefs.lootEditH, wh -> { Prefs.lootEditW = wh[0]; Prefs.lootEditH = wh[1]; Prefs.save(); });
        dialog.show(host);
    }

    /**
     * A full-width line one unit high with two units of vertical margin.
     */
    private static UIElement divider() {
        return new UIElement().layout(l -> l.widthPercent(100).height(1).marginVertical(2)).addClass("divider");
    }
}
