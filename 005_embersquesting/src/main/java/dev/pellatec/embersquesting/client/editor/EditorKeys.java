package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;

import java.util.List;

import net.minecraft.client.input.InputQuirks;

import org.lwjgl.glfw.GLFW;

/**
 * Keyboard shortcuts for the map editor.
 */
public final class EditorKeys {
    private EditorKeys() {}

    /** Returns {@code true} if the key was a shortcut and was consumed. */
    public static boolean handle(QuestScreen screen, int keyCode, int modifiers) {
        Selection selection = screen.selection();

        // "ctrl" means Cmd on macOS, so it is read out of the raw modifier mask.
        boolean ctrl = (modifiers & (InputQuirks.ON_OSX ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;

        // While a layer is open it owns the keyboard; only Ctrl+S, and Ctrl+Z/Y
        // over a quest editor, get through to the screen.
        EditorLayers layers = QuestScreen.layers();
        if (layers != null && !layers.empty()) {
            boolean typing = layers.top() instanceof QuestEditor;
            // && binds tighter than ||: the key passes only with ctrl held and either S, or Z/Y
            // over a quest editor. Delete is blocked while any layer is open.
            if (!ctrl || keyCode != GLFW.GLFW_KEY_S && !(typing && (keyCode == GLFW.GLFW_KEY_Z || keyCode == GLFW.GLFW_KEY_Y))) {
                return false;
            }
        }

        // Delete needs no modifier, so it is checked before the ctrl gate.
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (selection.none()) return false;
            Chapter chapter = screen.chapter() == null ? null : ClientQuests.book().chapters().get(screen.chapter());
            // When there is no open chapter or no decoration op, only the quest ids are deleted.
            EditOp decorations = chapter == null ? null : Decorations.delete(chapter, selection.decorations());
            EditorMenus.delete(screen.getModularUI(),
                    List.copyOf(selection.ids()), decorations == null ? List.of() : List.of(decorations));
            return true;
        }

        if (!ctrl) return false;

        switch (keyCode) {
            case GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_Y -> {
                // Ctrl+Shift+Z is also treated as redo.
                boolean redo = shift || keyCode == GLFW.GLFW_KEY_Y;
                // A quest editor with unsaved changes takes undo for its own
                // history instead of the map's.
                QuestEditor editor = layers != null && layers.top() instanceof QuestEditor open ? open : null;
                if (editor != null && editor.dirty()) {
                    // While the editor is dirty, redo does nothing.
                    if (!redo) editor.undoStep();
                } else if (redo) {
                    ClientEditor.redo();
                } else {
                    ClientEditor.undo();
                }
            }
            case GLFW.GLFW_KEY_C -> {
                if (selection.none()) return false;
                // The decorations are snapshotted, so later changes to the selection do not affect
                // the copy.
                EditorClipboard.toClipboard(selection.ids(), List.copyOf(selection.decorations()));
            }
            case GLFW.GLFW_KEY_V -> {
                String chapter = screen.chapter();
                if (chapter == null) return false;
                int[] cell = screen.mouseCell();
                List<EditOp> ops = EditorClipboard.fromClipboard(chapter, cell[0], cell[1]);
                // If the clipboard is not a clip, the key is left unconsumed.
                if (ops.isEmpty()) return false;
                ClientEditor.send(ops);
            }
            case GLFW.GLFW_KEY_D -> {
                if (selection.none() || screen.chapter() == null) return false;
                ClientEditor.send(EditorClipboard.duplicate(ClientQuests.book(), screen.chapter(), selection.ids(), List.copyOf(selection.decorations())));
            }
            case GLFW.GLFW_KEY_S -> {
                // Saving applies QuestEditor.current(), which is not necessarily the top layer.
                QuestEditor editor = QuestEditor.current();
                if (editor == null) return false;
                editor.apply();
            }
            case GLFW.GLFW_KEY_A -> screen.selectChapterNodes();
            // Other ctrl chords are left to the screen.
            default -> { return false; }
        }
        return true;
    }
}
