/*
 * A UI scenario that opens an editor, points its asset browser at a freshly made folder, and then
 * pushes synthetic SDL file-drop events at chosen GUI positions. After each push it waits for the
 * browser's drop-target marker class to land under the expected element. The run happens first in
 * the game window and again after the editor is popped out into its own OS window. Steps share the
 * editor window and the root folder through the context keys WINDOW and ROOT. The helpers walk the
 * chain window to editor to browser, and the teardown closes OS windows and deletes the folder.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.client.window.OsWindowManager;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.editor.ui.browser.AssetBrowser;
import com.lowdragmc.lowdraglib2.editor.ui.browser.FileOps;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.test.TestEditor;
import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.lowdraglib2.uitest.target.Texts;

import java.io.File;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_Event;

/**
 * Dragging files over the asset browser lights the cell under the cursor, both
 * in the game window and in an editor popped out into a window of its own.
 */
@LDLRegisterClient(name = "file_drag_highlight", group = "ldlib2", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class FileDragHighlightScenario implements UIScenario {

    private static final Identifier WINDOW_ID = LDLib2.id("uitest_file_drag");

    /**
     * Keys into the scenario context. ROOT is read back by the teardown.
     */
    private static final String WINDOW = "editor_window", ROOT = "browser_root";
    /**
     * Both the folder created on disk and the label text that folderCell searches for.
     */
    private static final String FOLDER = "drag_target";
    // The marker class the browser tints drop targets with.
    private static final String DROP_TARGET = "__drop-target__";

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(60L).tags("editor", "assets", "window");
    }

    @Override
    public void define(ScenarioBuilder s) {

        // The window is stored before the UI is built, so every later helper can reach it through
        // window(ctx).
        s.openModularUI("editor", ctx -> {
            var window = EditorWindow.open(WINDOW_ID, TestEditor::new);
            ctx.put(WINDOW, window);
            // Esc and the inventory key are kept from closing the screen, so stray input cannot
            // end the scenario midway.
            return new ModularUI(UI.of(window), ctx.player())
                    .shouldCloseOnEsc(false)
                    .shouldCloseOnKeyInventory(false);
        }).awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor has laid out", ctx -> editor(ctx).centerWindow.getSizeWidth() > 0)

                // The folder is shown; its cell is where the browser draws it.
                .step("show a folder with a folder in it", ctx -> {
                    // Lives under the game directory, and the teardown deletes it.
                    var root = new File(ctx.mc().gameDirectory, "ldlib2-uitest/file_drag");
                    ctx.put(ROOT, root);
                    // A cell to light up.
                    ctx.require("could create the folders",
                            new File(root, FOLDER).isDirectory() || new File(root, FOLDER).mkdirs());
                    // The resource view must sit in a dock container, and selecting it brings the
                    // browser forward so its grid is laid out.
                    var resources = editor(ctx).resourceView;
                    var container = resources.getViewContainer();
                    ctx.require("the resource view is docked", container != null);
                    container.selectView(resources);
                    // The root is set before the directory is opened inside it.
                    browser(ctx).setRoot(root);
                    browser(ctx).openDirectory(root);
                })
                .waitUntil("the folder's cell is in the grid", ctx -> folderCell(ctx) != null)

                .group("over the game window", g -> g
                        .check("nothing is lit before a drag", ctx -> tintCount(ctx) == 0)
                        .step("drag files over the folder's cell", ctx -> {
                            var cell = ElementBounds.of(folderCell(ctx));
                            // A drag is announced with BEGIN and then placed with POSITION.
                            // Coordinates are in GUI units and are scaled to pixels by pushDrop.
                            pushDrop(ctx, SDLEvents.SDL_EVENT_DROP_BEGIN, cell.centerX(), cell.centerY());
                            pushDrop(ctx, SDLEvents.SDL_EVENT_DROP_POSITION, cell.centerX(), cell.centerY());
                        })
                        .waitUntil("the folder's cell lights up", ctx -> dropTarget(ctx) == folderCell(ctx))
                        // The open folder's grid is a drop target too.
                        .step("drag them on, past the cells", ctx -> {
                            // The point sits 12 GUI units in from the grid's right and bottom
                            // edges, off the folder's cell but still inside the grid.
                            var grid = ElementBounds.of(browser(ctx).gridScroller);
                            // Near the grid's bottom-right corner, away from
                            // the folder's cell.
                            pushDrop(ctx, SDLEvents.SDL_EVENT_DROP_POSITION,
                                    grid.right() - 12, grid.bottom() - 12);
                        })
                        .waitUntil("the open folder's grid lights up instead",
                                ctx -> dropTarget(ctx) == browser(ctx).gridScroller)
                        .check("and only it", ctx -> tintCount(ctx) == 1)
                        .step("take them away again without dropping", ctx -> pushDrop(ctx, SDLEvents.SDL_EVENT_DROP_COMPLETE, 0, 0))
                        .waitUntil("nothing is lit", ctx -> tintCount(ctx) == 0))

                .group("over an editor in a window of its own", g -> g
                        .step("pop the editor out", ctx -> {
                            // Fails the step if popping out did not succeed.
                            ctx.require("popOutToOsWindow reported success", window(ctx).popOutToOsWindow());
                        })
                        .frames(20)
                        .waitUntil("the folder's cell is laid out in the window", ctx -> {
                            // A zero width means the cell has not yet been laid out in the new
                            // window.
                            var cell = folderCell(ctx);
                            return cell != null && cell.getSizeWidth() > 0;
                        })
                        .step("drag files over the folder's cell", ctx -> {
                            var cell = ElementBounds.of(folderCell(ctx));
                            pushDrop(ctx, SDLEvents.SDL_EVENT_DROP_BEGIN, cell.centerX(), cell.centerY());
                            pushDrop(ctx, SDLEvents.SDL_EVENT_DROP_POSITION, cell.centerX(), cell.centerY());
                        })
                        .waitUntil("the folder's cell lights up", ctx -> dropTarget(ctx) == folderCell(ctx))
                        .step("take them away again without dropping", ctx -> pushDrop(ctx, SDLEvents.SDL_EVENT_DROP_COMPLETE, 0, 0))
                        .waitUntil("nothing is lit", ctx -> tintCount(ctx) == 0)
                        .check("the window never threw", ctx -> OsWindowManager.totalFailures() == 0))

                .teardown("close the editor's window and remove the folders", ctx -> {
                    // Closes every OS window host that OsWindowManager holds, not only this
                    // editor's.
                    for (var host : OsWindowManager.hosts()) OsWindowManager.close(host);
                    // Null when the folder step never stored it, and then nothing is deleted.
                    var root = (File) ctx.get(ROOT);
                    if (root != null) FileOps.deleteRecursively(root);
                })
                .closeScreen();
    }

    // --- the drag, as SDL reports it ---

    /**
     * Pushes an SDL drop event of the given type at a GUI position, aimed at the
     * editor's own window when it is popped out, else at the game window.
     */
    private static void pushDrop(TestContext ctx, int type, float guiX, float guiY) {
        // The target is the popped-out window only while it exists and is open. Otherwise it is
        // the game window, with the main surface.
        var window = window(ctx);
        var osWindow = window.getOsWindow();
        var inOsWindow = osWindow != null && osWindow.isOpen();
        var surface = inOsWindow ? osWindow.surface() : UISurface.main();
        var handle = inOsWindow ? osWindow.window().handle() : ctx.mc().getWindow().handle();

        // SDL reports in the window's own pixels, so GUI coordinates are scaled
        // by the target surface.
        try (var event = SDL_Event.calloc()) {
            // Multiplying before dividing keeps float precision. For example, guiX 100 on a
            // surface 1920 pixels wide with a scaled width of 960 gives x = 100 * 1920 / 960 =
            // 200.
            event.drop()
                    .type(type)
                    .windowID(SDLVideo.SDL_GetWindowID(handle))
                    .x(guiX * surface.screenWidth() / surface.guiScaledWidth())
                    .y(guiY * surface.screenHeight() / surface.guiScaledHeight());
            // The event struct is calloc'd, and the try-with-resources frees it once it has been
            // pushed.
            boolean pushed = SDLEvents.SDL_PushEvent(event);
            // A failed push is tolerated only when aiming at the editor's own window.
            ctx.require("SDL took the event", pushed || inOsWindow);
        }
    }

    // --- reading ---

    // The cell is the parent of the folder's label.
    @Nullable
    private static UIElement folderCell(TestContext ctx) {
        // Searches only the grid's descendants for a label whose text equals FOLDER. Returns null
        // until such a label exists, which is what the waits poll for.
        return browser(ctx).gridScroller.allChildrenStream()
                .filter(e -> e instanceof Label
                        && FOLDER.equals(Texts.of(e)))
                .map(UIElement::getParent).findFirst().orElse(null);
    }

    /**
     * The parent of the first element carrying the marker class.
     */
    @Nullable
    private static UIElement dropTarget(TestContext ctx) {
        // Searches the whole browser subtree, itself included, so the marker sits on a child of
        // the lit element. Callers compare the result by identity with the folder's cell or the
        // grid scroller.
        return browser(ctx).selfAndAllChildren()
                .filter(e -> e.hasClass(DROP_TARGET))
                .map(UIElement::getParent)
                .findFirst().orElse(null);
    }

    /**
     * Counts every marked element in the browser. 0 means nothing is lit, and 1 means a single
     * target is.
     */
    private static long tintCount(TestContext ctx) {
        return browser(ctx).selfAndAllChildren()
                .filter(e -> e.hasClass(DROP_TARGET))
                .count();
    }

    private static EditorWindow window(TestContext ctx) {
        // Null if asked before the open step has stored the window.
        return ctx.get(WINDOW);
    }

    private static Editor editor(TestContext ctx) {
        var editor = window(ctx).getCurrentEditor();
        // Throws rather than returning null, so steps fail with a clear message instead of a later
        // null dereference.
        if (editor == null) throw new IllegalStateException("The editor window has no editor");
        return editor;
    }

    private static AssetBrowser browser(TestContext ctx) {
        // Read fresh on each call, so it follows the editor after it is popped out.
        return editor(ctx).resourceView.getAssetBrowser();
    }

}
