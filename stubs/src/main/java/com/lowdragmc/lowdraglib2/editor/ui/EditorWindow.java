// Stand-in for LDLib2's editor window: hosts one editor, maximized or not, docked in the game or in an OS window (which cannot open here).
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.client.window.OsWindowManager;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class EditorWindow extends UIElement {
    @Nullable
    private Editor editor;
    private boolean maximized;
    private boolean prefersOsWindow;
    @Nullable
    private EditorOsWindow osWindow;
    private BooleanSupplier gameWindowReopener = () -> false;

    private EditorWindow(Identifier id, Editor editor) {
        this.editor = editor;
        addChild(editor);
    }

    /** A window with a new editor from {@code editor}. */
    public static EditorWindow open(Identifier id, Supplier<? extends Editor> editor) {
        return new EditorWindow(id, editor.get());
    }

    @Nullable
    public Editor getCurrentEditor() {
        return editor;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void toggleMaximized() {
        maximized = !maximized;
    }

    public boolean isInOsWindow() {
        return osWindow != null && osWindow.isOpen();
    }

    public boolean prefersOsWindow() {
        return prefersOsWindow;
    }

    @Nullable
    public EditorOsWindow getOsWindow() {
        return osWindow;
    }

    /** Moves the editor into an OS window of its own; false when that window cannot open. */
    public boolean popOutToOsWindow() {
        return false;
    }

    /** Moves the editor back into the game window through its reopener; false when it cannot. */
    public boolean dockIntoGameWindow() {
        return isInOsWindow() && gameWindowReopener.getAsBoolean();
    }

    public void setGameWindowReopener(BooleanSupplier reopener) {
        this.gameWindowReopener = reopener;
    }

    public void minimizeWindow() {
        if (osWindow != null) {
            OsWindowManager.close(osWindow);
        }
    }

    public void closeWindow() {
        minimizeWindow();
    }

    /** The client side's toast ids. */
    public static final class ClientSupport {
        public static final SystemToast.SystemToastId MINIMIZED_TOAST = new SystemToast.SystemToastId();

        private ClientSupport() {
        }
    }
}
