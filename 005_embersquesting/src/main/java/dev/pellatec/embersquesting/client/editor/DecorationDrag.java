package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;

import dev.pellatec.embersquesting.quest.Decoration;

import org.joml.Vector2f;

/**
 * Editor drag and select for a decoration box: a press selects the box (ctrl
 * toggles it), and dragging moves the whole selection.
 */
public final class DecorationDrag {

    private final UIElement box;
    private final Decoration decoration;
    private final NodeDrag.Group group;
    private boolean dragging;

    private DecorationDrag(UIElement box, Decoration decoration, NodeDrag.Group group) {
        this.box = box;
        this.decoration = decoration;
        this.group = group;
        box.addEventListener("mouseDown", this::down);
        box.addEventListener("dragSourceUpdate", this::move);
        box.addEventListener("dragEnd", this::end);
    }

    public static void attach(UIElement box, Decoration decoration, NodeDrag.Group group) {
        new DecorationDrag(box, decoration, group);
    }

    private void down(UIEvent e) {
        // Only left presses in editor mode. Shift presses are not claimed, so other handlers still
        // get them.
        if (e.button != 0 || !ClientEditor.active() || KeyState.isShiftDown()) {
            return;
        }
        // Claim the press so nothing further up handles it.
        e.stopPropagation();
        if (KeyState.isCtrlDown()) {
            group.selection.toggle(decoration);
            group.changed.run();
            return;
        }
        if (!group.selection.has(decoration)) {
            group.selection.select(decoration);
            group.changed.run();
        }
        group.begin();
        // Marks a drag this box started, so end() ignores drag ends it did not start.
        dragging = true;
        box.startDrag(this, null);
    }

    private void move(UIEvent e) {
        // Ignore updates for drags started by anything else.
        if (e.dragHandler.draggingObject != this) return;
        Vector2f delta = delta(e);
        group.preview(delta.x * group.grid, delta.y * group.grid);
    }

    private void end(UIEvent e) {
        if (!dragging) return;
        dragging = false;
        Vector2f delta = delta(e);
        // No movement counts as a click. The preview is reset, and clicking one box of a
        // multi-selection narrows the selection to that box.
        if (delta.x == 0 && delta.y == 0) {
            group.preview(0, 0);
            if (group.size() > 1) {
                group.selection.select(decoration);
                group.changed.run();
            }
            return;
        }
        // commit takes grid units; preview above takes pixels.
        group.commit(delta.x, delta.y);
    }

    /** This box's grid-unit movement. */
    private Vector2f delta(UIEvent e) {
        Vector2f delta = group.delta(e).div(group.grid);
        if (group.hasQuests()) {
            // A selection spanning quests moves rigidly by whole tiles.
            return new Vector2f(Math.round(delta.x), Math.round(delta.y));
        }
        // Otherwise the box snaps its own position to the quarter-tile grid;
        // holding shift moves it freely.
        float nx = decoration.x() + delta.x;
        float ny = decoration.y() + delta.y;
        // Quarter-tile snap, e.g. x 1.1 moved 0.3: nx 1.4, round(5.6) is 6, giving 1.5 and a delta
        // of 0.4.
        return KeyState.isShiftDown() ? delta
                : new Vector2f(Math.round(nx * 4) / 4f - decoration.x(),
                        Math.round(ny * 4) / 4f - decoration.y());
    }
}
