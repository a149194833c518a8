/*
 * Drives one editor, opened through a server-side menu, through every way of leaving and returning
 * to the game window, with groups running in order and sharing state through the TestContext.
 * rememberEditor stores the window, its editor and a counter of that editor's "removed" events.
 * Later checks compare the currently open UI against these stored values to tell a reused editor
 * from a new one. The docking groups expect a removal count of zero and the same editor. The
 * closing groups expect a count above zero and a different editor window. Teardown closes any OS
 * window left open and clears the screen.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.client.window.OsWindowManager;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.editor.ui.EditorOsWindow;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.gui.editor.UIEditor;
import com.lowdragmc.lowdraglib2.gui.factory.PlayerUIMenuType;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerScreen;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.integration.xei.jei.LDLibJEIPlugin;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/// An editor opened through its menu moves between the game window and its own OS window, and docking
/// back must keep the same editor alive; only closing or exiting it tears it down.
@LDLRegisterClient(name = "editor_dock_menu_host", group = "ldlib2",
        registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class EditorDockMenuHostScenario implements UIScenario {

    /// Context keys for what the later groups look up again
    private static final String WINDOW = "editor_window";
    /**
     * These keys are filled by rememberEditor, except OS_WINDOW, which is filled just before the
     * exit step.
     */
    private static final String EDITOR = "editor";
    private static final String REMOVALS = "editor_removals";
    private static final String OS_WINDOW = "os_window";

    @Override
    public void configure(ScenarioOptions options) {
        // A world is required because the editor is opened as a player menu from the server side.
        options.defaultSettleMs(60)
                .tags("editor", "window", "xei")
                .requiresWorld(true)
                .guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        s
                // The editor may open maximized; restoring it leaves room for JEI beside it.
                .group("a restored editor in its menu has JEI beside it", g -> {
                    // The menu must be open before rememberEditor runs, because it reads the
                    // editor window from the open UI's root.
                    openThroughMenu(g);
                    g.step("remember the editor", EditorDockMenuHostScenario::rememberEditor)
                            .step("restore it", ctx -> {
                                // toggleMaximized flips the state, so it is called only when
                                // maximized; calling it unconditionally would maximize an already
                                // restored editor.
                                if (window(ctx).isMaximized()) {
                                    window(ctx).toggleMaximized();
                                }
                            }).frames(5)
                            .check("it is restored", ctx -> !window(ctx).isMaximized())
                            .waitUntil("JEI attaches", ctx -> Jei.attachedTo(ctx.mc().gui.screen()));
                })

                .group("the title bar toggle moves it into its own window", g -> g
                        .step("click the toggle", ctx -> {
                            // The press and release both land on the centre of the toggle's bounds
                            // in the game window.
                            var bounds = ElementBounds.of(hostToggle(ctx));
                            ctx.input().mouseDown(bounds.centerX(), bounds.centerY(), GLFW.GLFW_MOUSE_BUTTON_LEFT);
                            ctx.input().mouseUp(bounds.centerX(), bounds.centerY(), GLFW.GLFW_MOUSE_BUTTON_LEFT);
                        }).frames(25)
                        .check("it is in its own window", ctx -> window(ctx).isInOsWindow())
                        .check("it fills that window", ctx -> window(ctx).isMaximized())
                        .check("the game window has no screen", ctx -> ctx.mc().gui.screen() == null)
                        .check("it prefers its own window now", ctx -> window(ctx).prefersOsWindow()))

                // Pressing the same toggle in the window's own title bar docks it back into the game.
                .group("the toggle in its window docks it back through the menu", g -> g
                        .step("click the toggle in its window", ctx -> ctx.input(window(ctx).getOsWindow())
                                .moveTo(hostToggle(ctx))
                                .mouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT).mouseUp(GLFW.GLFW_MOUSE_BUTTON_LEFT))
                        .awaitScreen(ModularUIContainerScreen.class).awaitModularUI().frames(5)
                        .check("its window closed", ctx -> !window(ctx).isInOsWindow()
                                && !OsWindowManager.hasWindows())
                        .check("the same editor came back", ctx -> sameEditor(ctx))
                        // the editor comes back as it was before the detour
                        .check("it is restored as it was before popping out", ctx -> !window(ctx).isMaximized())
                        .check("it no longer prefers its own window", ctx -> !window(ctx).prefersOsWindow())
                        .check("no minimized toast for a dock", ctx -> !minimizedToastShown(ctx))
                        .check("the editor was never torn down on the way", ctx -> removals(ctx) == 0)
                        .waitUntil("JEI attaches again", ctx -> Jei.attachedTo(ctx.mc().gui.screen()))
                        .screenshot("01_docked_back_with_jei"))

                // The minimize toggle has its own way of reopening...
                .group("minimized from its own window, it comes back restored", g -> {
                    // popOutToOsWindow reports success as a boolean, which ctx.check records as a
                    // check.
                    g.step("pop it out", ctx -> ctx.check("popped out", window(ctx).popOutToOsWindow()))
                            .frames(20)
                            .check("it is in its own window", ctx -> window(ctx).isInOsWindow())
                            .step("minimize it", ctx -> window(ctx).minimizeWindow())
                            .frames(5)
                            .check("its window closed", ctx -> !OsWindowManager.hasWindows());
                    // Minimizing closed the OS window, so the editor is reopened through the same
                    // menu path as at the start.
                    openThroughMenu(g);
                    g.check("the same editor came back", ctx -> sameEditor(ctx))
                            .check("it is restored as it was before popping out", ctx -> !window(ctx).isMaximized())
                            // reopening after a minimize the player asked for still shows its toast
                            .check("a minimize the player asked for still says so", ctx -> minimizedToastShown(ctx))
                            .check("the editor was never torn down on the way", ctx -> removals(ctx) == 0)
                            .waitUntil("JEI attaches", ctx -> Jei.attachedTo(ctx.mc().gui.screen()));
                })

                // ...and when the reopener refuses, docking falls back to a plain screen in the game window.
                .group("a reopener that cannot reopen docks into a plain screen", g -> g
                        .step("make the reopener refuse",
                                ctx -> window(ctx).setGameWindowReopener(() -> false))
                        .step("pop it out", ctx -> ctx.check("popped out", window(ctx).popOutToOsWindow()))
                        .frames(20)
                        .step("dock it", ctx -> ctx.check("docked", window(ctx).dockIntoGameWindow()))
                        .awaitScreen(ModularUIScreen.class).awaitModularUI().frames(5)
                        .check("its window closed", ctx -> !OsWindowManager.hasWindows())
                        .check("it is in a plain screen",
                                ctx -> ctx.mc().gui.screen() != null
                                        && ctx.mc().gui.screen().getClass() == ModularUIScreen.class)
                        .check("the same editor came back", ctx -> sameEditor(ctx))
                        .check("it is restored as it was before popping out", ctx -> !window(ctx).isMaximized())
                        .check("the editor was never torn down on the way", ctx -> removals(ctx) == 0))

                // ...and this is closing for real: the old UI comes down, and the editor with it
                .group("closing it still tears it down", g -> {
                    // WINDOW and REMOVALS still refer to the editor remembered earlier, so after
                    // the reopen its count must be above zero and the open window must differ from
                    // it.
                    g.closeScreen().frames(5);
                    openThroughMenu(g);
                    // that was a genuine close
                    g.check("the old editor was torn down", ctx -> removals(ctx) > 0)
                            // and a new editor opened rather than the old one
                            .check("a new editor opened", ctx -> editorWindow(ctx) != window(ctx));
                })

                // Exiting the window out from under an open menu still tears it down.
                .group("exiting it from its own window tears it down", g -> {
                    // This rebinds WINDOW, EDITOR and REMOVALS to the new editor with a fresh
                    // counter at zero, so the later removal check counts only this editor's
                    // removals.
                    g.step("remember the new editor", EditorDockMenuHostScenario::rememberEditor)
                            .step("pop it out", ctx -> {
                                ctx.check("popped out", window(ctx).popOutToOsWindow());
                                // The OS window is kept here so that the check after the exit can
                                // still reach that window's ModularUI.
                                ctx.put(OS_WINDOW, window(ctx).getOsWindow());
                            })
                            .frames(20)
                            .step("exit it", ctx -> window(ctx).closeWindow()).frames(10)
                            .check("its window closed", ctx -> !OsWindowManager.hasWindows())
                            .check("the window's UI was torn down",
                                    ctx -> ((EditorOsWindow) ctx.get(OS_WINDOW)).getModularUI().isRemoved())
                            .check("the editor was torn down", ctx -> removals(ctx) > 0);
                    // Reopening through the menu must produce a different editor window, showing
                    // that the exited one was not kept for reuse.
                    openThroughMenu(g);
                    g.check("it was not left parked: a new editor opened",
                            ctx -> editorWindow(ctx) != window(ctx));
                })

                .teardown("close any window the run left behind", ctx -> {
                    // Every host OsWindowManager still lists is closed.
                    for (var host : OsWindowManager.hosts()) {
                        OsWindowManager.close(host);
                    }
                })
                .teardown("close the screen", ctx -> {
                    // The container is closed only when there is a player; the screen is cleared
                    // in either case.
                    if (ctx.player() != null) {
                        ctx.player().closeContainer();
                    }
                    ctx.mc().gui.setScreen(null);
                });
    }

    /**
     * The server side opens the UI editor's menu for the player by UIEditor.WINDOW_ID. The client
     * then waits for the container screen and its ModularUI, plus five frames.
     */
    private static void openThroughMenu(ScenarioBuilder g) {
        g.server("open the UI editor's menu",
                        sc -> PlayerUIMenuType.openUI(sc.player(), UIEditor.WINDOW_ID))
                .awaitScreen(ModularUIContainerScreen.class)
                .awaitModularUI()
                .frames(5);
    }

    /// Tracks the open editor and counts how often it is removed
    private static void rememberEditor(TestContext ctx) {
        // This reads the currently open UI, not the stored window, so it must run while the editor
        // is shown.
        var window = editorWindow(ctx);
        var editor = window.getCurrentEditor();
        ctx.require("the editor is open", editor != null);

        var removals = new AtomicInteger();
        // Each "removed" event on this editor adds one to the counter.
        editor.addEventListener("removed", e -> removals.incrementAndGet());
        ctx.put(WINDOW, window);
        ctx.put(EDITOR, editor);
        ctx.put(REMOVALS, removals);
    }

    private static int removals(TestContext ctx) {
        return ((AtomicInteger) ctx.get(REMOVALS)).get();
    }

    /// The open UI's root, which must be an editor window
    private static EditorWindow editorWindow(TestContext ctx) {
        // It reads the open UI each time it is called, while window returns the stored one;
        // sameEditor and the closing checks compare the two.
        if (ctx.requireUI().ui.rootElement instanceof EditorWindow window) {
            return window;
        }
        throw new IllegalStateException("The open UI is not an editor window");
    }

    private static EditorWindow window(TestContext ctx) {
        return ctx.get(WINDOW);
    }

    /// Still the editor this scenario tracked: the reopen reused it instead of replacing it
    private static boolean sameEditor(TestContext ctx) {
        var editor = (Editor) ctx.get(EDITOR);
        // Both the window and the editor it currently shows must be the remembered ones.
        return editorWindow(ctx) == window(ctx) && window(ctx).getCurrentEditor() == editor;
    }

    private static UIElement hostToggle(TestContext ctx) {
        var editor = window(ctx).getCurrentEditor();
        ctx.require("the editor is open", editor != null);

        // The toggle is found by its id within the editor's title bar button container; a missing
        // toggle throws instead of clicking nothing.
        return editor.buttonContainer.selectId("editor_host_toggle").findFirst()
                .orElseThrow(() -> new IllegalStateException("No host toggle in the title bar"));
    }

    private static boolean minimizedToastShown(TestContext ctx) {
        // The minimized toast is looked up by its type and the MINIMIZED_TOAST token; a non-null
        // result means it is showing.
        return ctx.mc().gui.toastManager()
                .getToast(SystemToast.class, EditorWindow.ClientSupport.MINIMIZED_TOAST) != null;
    }

    /// Whether JEI has attached to the given screen
    private static final class Jei {
        /**
         * This is false while JEI has no runtime or when no screen is open; otherwise JEI must
         * report GUI properties for the screen.
         */
        static boolean attachedTo(@Nullable Screen screen) {
            var runtime = LDLibJEIPlugin.jeiRuntime;
            return runtime != null && screen != null
                    && runtime.getScreenHelper().getGuiProperties(screen).isPresent();
        }
    }

}
