package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.uitest.ElementRef;
import com.lowdragmc.lowdraglib2.uitest.TestContext;

import net.minecraft.network.chat.Component;

/**
 * Finds the entries of the open node-graph context menu by the translation key of their text: a branch
 * (an entry that opens a submenu) or a leaf (one that runs a command).
 */
final class ContextMenus {
    private static final String MENU = ".__node-graph-view_context-menu__";

    private ContextMenus() {
    }

    /** The entry reading {@code translationKey} that has a submenu. */
    static UIElement branch(TestContext ctx, String translationKey) {
        return entry(ctx, translationKey, true);
    }

    /** The entry reading {@code translationKey} that has no submenu. */
    static UIElement leaf(TestContext ctx, String translationKey) {
        return entry(ctx, translationKey, false);
    }

    /**
     * An entry is the element holding the text; an entry with a submenu holds more than its text. Every open menu is
     * searched, the submenus included, so a leaf is found once its branch has opened.
     */
    private static UIElement entry(TestContext ctx, String translationKey, boolean branch) {
        String text = Component.translatable(translationKey).getString();
        for (ElementRef menu : ctx.all(MENU)) {
            var found = menu.element().allChildrenStream()
                    .filter(e -> e instanceof TextElement label && text.equals(label.getText().getString()))
                    .map(UIElement::getParent)
                    .filter(e -> e != null && (e.getChildren().size() > 1) == branch)
                    .findFirst();
            if (found.isPresent()) {
                return found.get();
            }
        }
        throw new IllegalStateException("no context menu " + (branch ? "branch" : "entry") + " reads '" + text + "'");
    }
}
