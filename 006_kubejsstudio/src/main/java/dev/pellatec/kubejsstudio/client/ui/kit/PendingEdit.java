/*
 * Sends a queued operation back to the screen that edits its kind, passing either the op itself or
 * its kind and target id. The checks run in order, so any op for which PendingOps.recipeTarget
 * returns non-null goes to RecipesUi before any of the instanceof tests. Property and appearance
 * ops both open PropertiesUi by kind and target id. Only the final fallback uses host, to show the
 * read-only details dialog.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.pellatec.kubejsstudio.client.ui.screen.CreateUi;
import dev.pellatec.kubejsstudio.client.ui.screen.LootUi;
import dev.pellatec.kubejsstudio.client.ui.screen.PropertiesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.RecipesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.TagsUi;
import dev.pellatec.kubejsstudio.core.op.CreateEntry;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.PendingOps;
import dev.pellatec.kubejsstudio.core.op.SetAppearance;
import dev.pellatec.kubejsstudio.core.op.SetProperty;

/** Reopens a queued op in the editor that matches its kind through that editor's
  * static edit(..) entry point. Other ops fall back to the read-only OpDetailsDialog. */
public final class PendingEdit {

    public static void open(UIElement host, Operation op) {
        if (PendingOps.recipeTarget(op) != null) RecipesUi.edit(op);
        else if (op instanceof EditTag t) TagsUi.edit(t);
        else if (op instanceof EditLoot l) LootUi.edit(l);
        else if (op instanceof SetProperty p) PropertiesUi.edit(p.kind(), p.targetId());
        else if (op instanceof SetAppearance a) PropertiesUi.edit(a.kind(), a.targetId());
        else if (op instanceof CreateEntry c) CreateUi.edit(c.kind(), c.id());
        else OpDetailsDialog.show(host, op);
    }

    /**
     * Private so the class is used only through its static method.
     */
    private PendingEdit() {}
}
