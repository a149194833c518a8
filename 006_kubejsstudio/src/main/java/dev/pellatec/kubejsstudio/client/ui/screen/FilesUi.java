/*
 * Builds the Files workspace screen: an explorer tree beside a column holding a tab strip, an
 * editor area over a collapsible console, and a status bar of action buttons. Opened files become
 * Buffer objects in the open list, and active indexes the one shown; most changes to either are
 * followed by showActive, refreshTabs, updateStatus and saveSession so the view, tabs, status text
 * and stored session stay in step. A static current instance and a static unsaved map let the
 * static entry points and the periodic autosave reach the live workspace and keep dirty text
 * across screen opens. Saves compare the file's on-disk modification time with the one recorded
 * when it was read or last written. Reloads and console commands run on the integrated server
 * thread and report back on the client thread.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.LanguageDefinition;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.Languages;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;

import dev.pellatec.kubejsstudio.Platform;
import dev.pellatec.kubejsstudio.client.Hotkeys;
import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.files.AutosaveStore;
import dev.pellatec.kubejsstudio.client.files.CodeFormat;
import dev.pellatec.kubejsstudio.client.files.FileOps;
import dev.pellatec.kubejsstudio.client.intel.IntelStore;
import dev.pellatec.kubejsstudio.client.intel.KubeScripts;
import dev.pellatec.kubejsstudio.client.intel.Problems;
import dev.pellatec.kubejsstudio.client.ui.kit.Arrow;
import dev.pellatec.kubejsstudio.client.ui.kit.CollapsibleSplit;
import dev.pellatec.kubejsstudio.client.ui.kit.CompletionPopup;
import dev.pellatec.kubejsstudio.client.ui.kit.ConfirmDialog;
import dev.pellatec.kubejsstudio.client.ui.kit.ConsolePanel;
import dev.pellatec.kubejsstudio.client.ui.kit.EditorHover;
import dev.pellatec.kubejsstudio.client.ui.kit.EntryPicker;
import dev.pellatec.kubejsstudio.client.ui.kit.FileTree;
import dev.pellatec.kubejsstudio.client.ui.kit.SnippetPalette;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioDialogs;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioEditor;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioFrame;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioLanguages;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioMenu;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * Files workspace: a file explorer beside tabbed editors for text files and previews for images. Middle-click,
 * the close X and a tab's context menu close files (a dirty buffer asks before discarding), and the text of dirty
 * buffers is backed up to an autosave file.
 * <p>
 * Open tabs, the active one and pinned files survive a reopen when Settings.restoreSession is on.
 */
public final class FilesUi {
    /**
     * The game directory; the explorer is rooted here, and the status line and copied paths show
     * paths relative to it.
     */
    private final Path root;
    private final FileTree tree;
    /**
     * Tab order matches this list. Every index-based method re-checks bounds because indexes
     * captured earlier can go stale after a close.
     */
    private final List<Buffer> open = new ArrayList<>();
    /**
     * Index into open, or -1 when no tab is open; code that reads open.get(active) checks for this
     * first.
     */
    private int active = -1;
    private final UIElement tabStrip;
    private final UIElement editorArea;
    private final Label statusLabel;
    private final Button formatBtn;
    private final Button langBtn;
    private final Button consoleBtn;
    private final ConsolePanel console;
    /**
     * The single element mounted in editorArea: the active editor, image viewer or a placeholder.
     * showActive removes it before adding the next one.
     */
    private UIElement currentView;
    private UIElement screenRoot;
    /**
     * Shared by every buffer and re-attached to whichever editor is active, so only one completion
     * list exists per screen.
     */
    private final CompletionPopup completion;

    private FilesUi() {
        // Prefs must be loaded before the split sizes, collapsed flags and session lists below are
        // read from it.
        Prefs.load();
        root = Minecraft.getInstance().gameDirectory.toPath();
        // The tree reports a plain open, an open in a new tab and a context-menu request through
        // these three callbacks.
        tree = new FileTree(root, this::openPath, this::openPathNew, this::openContextMenu);
        // After a rename, buffers and autosave entries under the old path are dropped, because
        // their paths no longer exist on disk.
        tree.setOnRename((src, dest) -> closeBuffersUnder(src));

        tabStrip = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.gapAll(2);
            l.widthPercent(100);
            l.flexShrink(0);
        });

        editorArea = new UIElement().layout(l -> l.flex(1).widthPercent(100));

        statusLabel = new Label();
        statusLabel.addClass("muted");
        statusLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
        statusLabel.layout(l -> l.flexGrow(1).flexShrink(1));

        var itemBtn = new Button().setText("Item").setOnClick(e -> openItemPicker());
        itemBtn.style(s -> s.tooltips(
                "Insert an item or #tag id at the caret" + Hotkeys.hint("files.itemPicker")));
        itemBtn.layout(l -> l.flexShrink(0));

        var recipeBtn = new Button().setText("Recipe").setOnClick(e -> openRecipePicker());
        recipeBtn.style(s -> s.tooltips("Insert a recipe's JSON at the caret"));
        recipeBtn.layout(l -> l.flexShrink(0));

        formatBtn = new Button().setText("Format").setOnClick(e -> formatActive());
        formatBtn.style(s -> s.tooltips("Reformat the file readably"));
        formatBtn.layout(l -> l.flexShrink(0));
        // Starts disabled; updateFormatButton enables it whenever the active tab holds a JSON or
        // JS-like text file.
        formatBtn.setActive(false);

        langBtn = new Button().setText("Missing keys").setOnClick(e -> insertMissingLangKeys());
        langBtn.style(s -> s.tooltips("Insert untranslated item/block/entity/effect/enchantment keys"
                + " for this namespace at the caret"));
        langBtn.layout(l -> l.flexShrink(0));
        // Hidden until updateStatus finds a lang namespace for the active file.
        langBtn.setDisplay(false);

        var apiBtn = new Button().setText("{ } API").setOnClick(e -> openApiBrowser());
        // An empty label means no chord is bound, and the tooltip then leaves out the quick-search
        // hint.
        var apiQuick = Hotkeys.label(Hotkeys.chord("files.apiPalette"));
        apiBtn.style(s -> s.tooltips("Browse the KubeJS API"
                + (apiQuick.isEmpty() ? "" : "  -  " + apiQuick + " for quick search")));
        apiBtn.layout(l -> l.flexShrink(0));

        consoleBtn = new Button().setText("Console");
        consoleBtn.style(s -> s.tooltips("KubeJS errors and warnings from the last reload,"
                + " plus a command line"));
        consoleBtn.layout(l -> l.flexShrink(0));
        // The console reports its entry count back; for example 3 gives "Console (3)" and 0
        // restores the plain "Console".
        console = new ConsolePanel(this::jumpTo, this::runCommand,
                n -> consoleBtn.setText(n > 0 ? "Console (" + n + ")" : "Console", false));
        consoleBtn.setOnClick(e -> CollapsibleSplit.toggle(console));

        var reloadBtn = new Button().setText("Reload").setOnClick(e -> reload(defaultTarget()));
        reloadBtn.style(s -> s.tooltips("Reload the active file's script type, or /reload for data files"));
        reloadBtn.layout(l -> l.flexShrink(0));
        // The dropdown offers every ReloadTarget, while the main Reload button picks one from the
        // active file's location.
        var reloadMenu = new Button().setText(Arrow.glyph(Arrow.Dir.DOWN)).setOnClick(e -> {
            var menu = TreeBuilder.Menu.start();
            for (var t : ReloadTarget.values()) {
                menu.leaf(Component.literal("Reload " + t.label), () -> reload(t));
            }
            StudioMenu.show(screenRoot, menu);
        });
        if (Arrow.vector()) reloadMenu.noText().addChild(new Arrow(Arrow.Dir.DOWN));
        reloadMenu.style(s -> s.tooltips("Choose what to reload"));
        reloadMenu.layout(l -> l.flexShrink(0));

        var saveBtn = new Button().setText("Save").setOnClick(e -> save());
        saveBtn.style(s -> s.tooltips("Write the active file to disk" + Hotkeys.hint("files.save")));
        saveBtn.layout(l -> l.flexShrink(0));

        var statusBar = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(6);
            l.widthPercent(100);
            l.flexShrink(0);
        });
        statusBar.addChildren(statusLabel, itemBtn, recipeBtn, formatBtn, langBtn, apiBtn, consoleBtn,
                reloadBtn, reloadMenu, saveBtn);

        var dock = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        }).addClass("panel");
        // The stored console height is read against a 400 px basis and clamped to 10–60 percent,
        // e.g. filesConsoleH 120 gives 120*100/400 = 30 percent.
        float consolePercent = Math.max(10f, Math.min(60f, Prefs.filesConsoleH * 100f / 400f));
        var center = CollapsibleSplit.verticalCollapseSecond(editorArea, console, consolePercent,
                Prefs.filesConsoleCollapsed, p -> {
                    Prefs.filesConsoleCollapsed = p <= 0;
                    if (p > 0) Prefs.filesConsoleH = Math.round(p * 400f / 100f);
                    Prefs.save();
                });
        center.layout(l -> l.flex(1).widthPercent(100));
        dock.addChildren(tabStrip, center, statusBar);

        // Same idea on a 900 px basis clamped to 12–45 percent: filesExplorerW 270 gives 30
        // percent, and a dragged 30 percent is stored back as 270.
        float percent = Math.max(12f, Math.min(45f, Prefs.filesExplorerW * 100f / 900f));
        var split = CollapsibleSplit.horizontal(tree, dock, percent, 12, Prefs.filesExplorerCollapsed, p -> {
            Prefs.filesExplorerCollapsed = p <= 0;
            // Store the width, not the percentage.
            if (p > 0) Prefs.filesExplorerW = Math.round(p * 900f / 100f);
            Prefs.save();
        });
        split.layout(l -> l.flexGrow(1).widthPercent(100));

        screenRoot = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.widthPercent(100);
            l.heightPercent(100);
        });
        screenRoot.addChild(split);

        // Capture phase so screen hotkeys act before a focused field or the editor sees them.
        screenRoot.addEventListener("keyDown", this::onKey, true);
        // Completions live on the screen root so they can escape the editor's clipped viewport; a click
        // anywhere is passed to the popup first.
        completion = new CompletionPopup(screenRoot);
        screenRoot.addEventListener("mouseDown", completion::onGlobalMouseDown, true);

        // The session is restored before the first showActive and refreshTabs, so the screen opens
        // on the restored active tab.
        restoreSession();
        showActive();
        refreshTabs();
        updateStatus();
    }

    public static void open() {
        if (StudioSession.show("files")) return;
        // Back up the previous workspace's unsaved edits before a new one is built from them.
        if (current != null && current.stashUnsaved()) persistUnsaved();
        // The backup file is read once per process; entries for files that no longer exist are dropped.
        if (!unsavedLoaded) {
            // Set before reading so a failed or empty read is not retried on later opens.
            unsavedLoaded = true;
            // putIfAbsent keeps any in-memory entry over the one on disk. A key that Path.of
            // rejects throws a RuntimeException, which skips only that entry.
            AutosaveStore.read(autosaveFile()).forEach((k, v) -> {
                try {
                    if (Files.isRegularFile(Path.of(k))) unsaved.putIfAbsent(k, v);
                } catch (RuntimeException ignored) { }
            });
        }
        // Each open builds a fresh workspace; its load step pulls any stashed text for the same
        // paths from the unsaved map.
        var ui = new FilesUi();
        current = ui;
        // The four callbacks refresh the tree and console; save the session and stash, keeping
        // current only when Settings.keepWorkspace is on; make this workspace current again; and
        // finally save, stash, free image textures and drop current.
        Minecraft.getInstance().setScreen(StudioFrame.screen("files", ui.screenRoot, "Files", () -> {
            ui.tree.refresh();
            ui.console.refresh();
        }, () -> {
            ui.saveSession();
            // Unsaved text rides in the autosave file.
            if (ui.stashUnsaved()) persistUnsaved();
            if (current == ui && !Settings.keepWorkspace) current = null;
        }, () ->
                current = ui, () -> {
                    ui.saveSession();
                    if (ui.stashUnsaved()) persistUnsaved();
                    ui.releaseViewers();
                    if (current == ui) current = null;
                }));
    }

    /** Refreshes the unsaved-edit backup at most every 30 seconds. */
    public static void autosaveTick() {
        // Runs at most once per 30 000 ms, and only while a workspace is current; the file is
        // rewritten only when the stash actually changed.
        if (current == null || System.currentTimeMillis() - lastAutosave < 30_000) return;
        lastAutosave = System.currentTimeMillis();
        if (current.stashUnsaved()) persistUnsaved();
    }

    private static long lastAutosave;

    private static java.nio.file.Path autosaveFile() {
        // Backups live at <game dir>/kubejsstudio/autosave.json.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("kubejsstudio").resolve("autosave.json");
    }

    private static void persistUnsaved() {
        try {
            // Writes the whole map each time, so entries from closed workspaces stay in the file
            // until they are saved or discarded.
            dev.pellatec.kubejsstudio.client.files.AutosaveStore.write(autosaveFile(), unsaved);
        } catch (java.io.IOException ignored) {
            // a failed backup must never break editing
        }
    }

    /** Opens the Files workspace with the given file in its own tab. */
    public static void openInFiles(Path p) {
        // open() has set current unless it stopped early, so the null check keeps the call from
        // failing when no workspace was built.
        open();
        if (current != null) current.openFile(p, true);
    }

    public static boolean hasDirtyBuffers() {
        // Without a live workspace there are no buffers; text in the unsaved map alone does not
        // count.
        if (current == null) return false;
        for (Buffer b : current.open) {
            if (b.dirty()) return true;
        }
        return false;
    }

    /** Releases what every open buffer holds, such as image textures. */
    private void releaseViewers() {
        for (Buffer b : open) b.close();
    }

    /**
     * The one live workspace that the static entry points and autosaveTick act on, or null when
     * none is kept.
     */
    private static FilesUi current;

    /** Unsaved texts of dirty buffers, keyed by path. Kept across screen opens and backed up to the autosave file. */
    private static final java.util.Map<String, AutosaveStore.Entry> unsaved = new java.util.HashMap<>();
    /**
     * Guards the single read of the autosave file per process.
     */
    private static boolean unsavedLoaded;

    /** Rewrite the unsaved map from the open buffers, reporting whether anything changed. */
    private boolean stashUnsaved() {
        // Dirty buffers are written as text plus the mtime recorded at read, clean ones are
        // removed. The result is true only if the map really changed, so callers skip rewriting
        // the file otherwise.
        boolean changed = false;
        for (Buffer b : open) {
            String key = b.path.toString();
            if (b.dirty()) {
                var entry = new AutosaveStore.Entry(b.editor.getText(), b.mtime);
                // put returns the previous entry; an entry equal to the new one counts as no
                // change.
                changed |= !entry.equals(unsaved.put(key, entry));
            } else {
                // remove returns null when the key was absent, which is also no change.
                changed |= unsaved.remove(key) != null;
            }
        }
        return changed;
    }

    private void saveSession() {
        // With session restore off, nothing about open tabs is stored.
        if (!Settings.restoreSession) return;
        Prefs.filesOpen.clear();
        for (Buffer b : open) Prefs.filesOpen.add(b.path.toString());
        // The active index is stored as a position in filesOpen, which restoreSession resolves
        // back to a path.
        Prefs.filesActive = active;
        Prefs.save();
    }

    /** Screen-level hotkeys; ignored for events under an overlay. */
    private void onKey(UIEvent e) {
        // Keys aimed at a dialog or popup over the screen are left alone so the overlay handles
        // them.
        if (StudioFrame.underOverlay(e.target)) return;
        if (Hotkeys.matches(e, "files.save")) {
            save();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "files.closeTab")) {
            // Pinned tabs ignore the close hotkey, but the event is still consumed.
            if (active >= 0 && !open.get(active).pinned) closeBuffer(active);
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "files.itemPicker")) {
            openItemPicker();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "files.apiPalette")) {
            openPalette();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "files.saveAll")) {
            saveAll();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "files.recipePicker")) {
            openRecipePicker();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "editor.format")) {
            // The format hotkey is consumed even when formatting does not apply, so it never falls
            // through to the editor.
            if (activeEditor() != null && canFormat(open.get(active).path)) formatActive();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "editor.completion")) {
            if (activeEditor() != null) completion.trigger();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "editor.snippets")) {
            if (activeEditor() != null) SnippetPalette.open(screenRoot, activeEditor());
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "screen.focusSearch")) {
            var ed = activeEditor();
            // When the editor holds focus the key passes through unconsumed; otherwise the
            // explorer is expanded and its filter focused.
            if (ed == null || !ed.isChildFocused()) {
                dev.pellatec.kubejsstudio.client.ui.kit.CollapsibleSplit.reveal(tree);
                tree.focusFilter();
                e.stopPropagation();
            }
        }
    }

    private void openApiBrowser() {
        ApiBrowserUi.browse(screenRoot, this::insertApiName);
    }

    private void openPalette() {
        ApiBrowserUi.palette(screenRoot, this::insertApiName);
    }

    /** A contextual insert: in a KubeJS script a registered event name opens a handler stub, elsewhere it is plain text. */
    private void insertApiName(String name) {
        // Inserting commits a preview tab, so the edited file does not get replaced by the next
        // single-click open.
        var ed = activeEditor();
        if (ed == null) return;
        promote();
        var b = open.get(active);
        var index = IntelStore.get().index();
        // Only registered event names in KubeJS-mode buffers become handler stubs. A name whose
        // meta ends in "|required" gets a target argument, e.g. name A.b gives A.b('target', event
        // => {\n  \n}).
        if (b.mode == CompletionPopup.Mode.KUBEJS && index.events.containsKey(name)) {
            var meta = index.eventMeta.getOrDefault(name, "");
            String target = meta.endsWith("|required") ? "'target', " : "";
            ed.insertBlock(name + "(" + target + "event => {\n  \n})");
        } else {
            ed.insertAtCaret(name);
        }
    }

    private StudioEditor activeEditor() {
        // Text editor of the active tab; null when no tab is open or the tab holds an image or
        // binary placeholder.
        return active >= 0 ? open.get(active).editor : null;
    }

    /** Turns the active preview tab into a regular tab. */
    private void promote() {
        // The tabs are rebuilt so the tab's name drops its italic preview style.
        if (active >= 0) {
            open.get(active).preview = false;
            refreshTabs();
        }
    }

    private void openItemPicker() {
        // Both pickers need an editor to insert into, so they stop early with a status message.
        if (activeEditor() == null) {
            setStatus("Open a file first", "diff-del");
            return;
        }
        // A plain id pick goes to insertItem and a tag pick to insertTagMembers.
        EntryPicker.show(screenRoot, "item", true, this::insertItem, this::insertTagMembers);
    }

    private void insertItem(String id) {
        var ed = activeEditor();
        if (ed == null) return;
        promote();
        ed.insertId(id);
    }

    /** A tag pick expands to an array of its member ids, ready to paste into a recipe's ingredient list. */
    private void insertTagMembers(String tag) {
        var ed = activeEditor();
        if (ed == null) return;
        // An empty member list leaves the editor untouched and reports it instead of inserting [].
        var ids = GameState.tagMemberIds("item", tag);
        if (ids.isEmpty()) {
            setStatus("Tag " + tag + " has no members", "diff-del");
            return;
        }
        promote();
        var b = new StringBuilder("[");
        // Each id is single-quoted and comma-separated, e.g. ids a:x and a:y give ['a:x', 'a:y'].
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) b.append(", ");
            b.append('\'').append(ids.get(i)).append('\'');
        }
        ed.insertBlock(b.append(']').toString());
        setStatus("Inserted " + ids.size() + " ids from " + tag, "value-changed");
    }

    /** Live recipe picker: searchable list of every loaded recipe by id, one click inserts its JSON. */
    private void openRecipePicker() {
        if (activeEditor() == null) {
            setStatus("Open a file first", "diff-del");
            return;
        }
        // An empty id list is read as no world loaded, since recipes come from the running game
        // state.
        var ids = GameState.recipeIds();
        if (ids.isEmpty()) {
            setStatus("Open a singleplayer world first", "diff-del");
            return;
        }
        var dialog = new Dialog();
        dialog.setTitle("Insert recipe");
        // Clicking outside closes the dialog as well as the Done button.
        dialog.setClickOutsideClose(true);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        dialog.overlay.layout(l -> {
            l.width(360);
            l.heightPercent(70);
        });
        dialog.contentContainer.layout(l -> l.flex(1));

        var column = new UIElement().layout(l -> {
            l.flex(1);
            l.widthPercent(100);
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });

        var list = new com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView<String>();
        // Fixed 14 px rows match the row height set below, and 42 px of overscan renders three
        // extra rows beyond the viewport.
        list.virtualScrollerViewStyle(s -> s
                .itemHeightMode(com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode.FIXED)
                .estimatedItemHeight(14).overscanPixels(42));
        list.setItemUIProvider(item -> {
            String id = item;
            var row = new UIElement().layout(l -> {
                l.flexDirection(FlexDirection.ROW);
                l.alignItems(AlignItems.CENTER);
                l.widthPercent(100);
                l.height(14);
                l.paddingLeft(2);
            }).addClass("id-row");
            var lbl = new Label().setText(id);
            lbl.addClass("muted");
            lbl.textStyle(s -> s.textWrap(TextWrap.HIDE));
            lbl.layout(l -> l.flexGrow(1).flexShrink(1));
            row.addChild(lbl);
            row.addEventListener("mouseDown", ev -> {
                // Only a left click inserts; the dialog closes right after so a single pick ends
                // the picker.
                if (ev.button == 0) {
                    insertRecipe(id);
                    dialog.close();
                }
            });
            return row;
        });
        list.layout(l -> l.flex(1).widthPercent(100));
        list.addClass("list-inset");
        // Refresh the visible rows whenever the viewport's height changes.
        float[] lastH = new float[]{-1};
        list.viewPort.addEventListener("layoutChanged", e -> {
            float h = list.viewPort.getContentHeight();
            if (h > 0 && h != lastH[0]) {
                lastH[0] = h;
                list.refreshVisibleItems();
            }
        });

        var search = new TextField();
        search.textFieldStyle(s -> s.placeholder(Component.literal("search recipes")));
        search.setTextResponder(q -> {
            // The query is lowercased and trimmed but ids are not, so matching is a plain
            // substring test against each id as stored. An empty query shows every id.
            String query = q == null ? "" : q.toLowerCase(java.util.Locale.ROOT).trim();
            var f = new java.util.ArrayList<String>();
            for (String id : ids) {
                if (!query.isEmpty() && !id.contains(query)) continue;
                f.add(id);
            }
            list.setItems(f);
            // Each new filter jumps back to the top so the first matches are visible.
            list.scrollToTop();
        });
        search.layout(l -> l.widthPercent(100));

        // The list starts with all recipe ids before anything is typed.
        list.setItems(ids);

        column.addChildren(search, list);
        dialog.addContent(column);
        dialog.addButton(new Button().setText("Done").setOnClick(e -> dialog.close()).addClass("primary-button"));
        dialog.show(screenRoot);
    }

    private void insertRecipe(String id) {
        var ed = activeEditor();
        if (ed == null) {
            setStatus("Open a file first", "diff-del");
            return;
        }
        // A null result means the recipe could not be turned into JSON, and nothing is inserted.
        String json = GameState.recipeJsonById(id);
        if (json == null) {
            setStatus("Cannot encode " + id + " to JSON", "diff-del");
            return;
        }
        promote();
        ed.insertBlock(json);
        setStatus("Inserted " + id, "value-changed");
    }

    private void formatActive() {
        var ed = activeEditor();
        // Guards both the hotkey and button paths, since the button state can lag behind the
        // active tab.
        if (ed == null || !canFormat(open.get(active).path)) {
            setStatus("Cannot format this file type", "diff-del");
            return;
        }
        try {
            String t = ed.getText();
            // JSON-family files are pretty-printed; the other formattable types go through the JS
            // expander. Any RuntimeException from the formatter is reported as an unsupported
            // type.
            String out = isJson(open.get(active).path) ? CodeFormat.prettyJson(t) : CodeFormat.expandJs(t);
            // The text is replaced only when formatting changed it, so an already formatted buffer
            // is not touched.
            if (!out.equals(t)) ed.replaceText(out);
            setStatus("Formatted", "value-changed");
        } catch (RuntimeException ex) {
            setStatus("Cannot format this file type", "diff-del");
        }
    }

    private void updateFormatButton() {
        formatBtn.setActive(activeEditor() != null && canFormat(open.get(active).path));
    }

    /** Insert missing lang entries for the active buffer's namespace. */
    private void insertMissingLangKeys() {
        var ed = activeEditor();
        // Files outside any lang namespace get no insertion and no message.
        if (ed == null || active < 0) return;
        String ns = dev.pellatec.kubejsstudio.client.files.LangKeys.namespaceOf(open.get(active).path);
        if (ns == null) return;
        var lines = dev.pellatec.kubejsstudio.client.files.LangKeys.missingEntries(ns);
        if (lines.isEmpty()) {
            setStatus("No missing keys for " + ns, "muted");
            return;
        }
        // Match the continuation lines to wherever the caret sits, so the block reads in place.
        String indent = ed.lineText(ed.getCursorLine()).replaceAll("^(\\s*).*$", "$1");
        ed.insertAtCaret(String.join(",\n" + indent, lines) + ",");
        setStatus("Inserted " + lines.size() + " keys for " + ns, "accent");
    }

    /** Formatting is offered by file extension. */
    private static boolean canFormat(Path p) {
        // Decided by extension alone; content is not inspected until formatting is attempted.
        return isJson(p) || isJs(p);
    }

    private static boolean isJson(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        // The name is lowercased first, so FILE.JSON counts too.
        return n.endsWith(".json") || n.endsWith(".mcmeta") || n.endsWith(".json5");
    }

    private static boolean isJs(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".js") || n.endsWith(".ts") || n.endsWith(".zs");
    }

    private void openPath(Path p) {
        openFile(p, false);
    }

    private void openPathNew(Path p) {
        openFile(p, true);
    }

    private void openFile(Path p, boolean newTab) {
        // Directories only expand in the tree; they are never opened as tabs.
        if (Files.isDirectory(p)) return;
        for (int i = 0; i < open.size(); i++) {
            // An already open file is focused rather than loaded twice; an explicit new-tab open
            // also commits it out of preview.
            if (open.get(i).path.equals(p)) {
                active = i;
                if (newTab) open.get(i).preview = false;
                showActive();
                refreshTabs();
                updateStatus();
                saveSession();
                return;
            }
        }
        var b = load(p);
        if (b == null) return;
        int slot = -1;
        // A plain open reuses the first clean preview tab, so browsing with single clicks replaces
        // one tab instead of piling up new ones; a dirty preview is never reused.
        if (!newTab) {
            for (int i = 0; i < open.size(); i++) {
                if (open.get(i).preview && !open.get(i).dirty()) {
                    slot = i;
                    break;
                }
            }
        }
        // New tabs are previews only when the setting is on and the open was a plain single open.
        b.preview = Settings.previewTabs && !newTab;
        if (slot >= 0) {
            // The replaced buffer's resources, such as an image texture, are freed before it is
            // dropped from the list.
            open.get(slot).close();
            open.set(slot, b);
            active = slot;
        } else {
            open.add(b);
            active = open.size() - 1;
        }
        showActive();
        refreshTabs();
        updateStatus();
        saveSession();
    }

    private Buffer load(Path p) {
        // Only TEXT files get an editor and only IMAGE files get a viewer; any other kind leaves
        // both null and showActive shows a placeholder.
        var kind = FileOps.classify(p);
        var b = new Buffer(p, kind);
        if (kind == FileOps.Kind.TEXT) {
            var ed = new StudioEditor();
            ed.setLanguage(langFor(p));
            ed.addClass("json-editor");
            ed.layout(l -> l.flex(1).widthPercent(100));
            b.mode = CompletionPopup.modeFor(p);
            try {
                ed.setText(FileOps.readText(p));
                // The disk mtime is recorded right after reading and serves as the baseline for
                // the changed-on-disk check at save time.
                b.mtime = Files.getLastModifiedTime(p).toMillis();
            } catch (IOException e) {
                // A read failure yields null, and callers then open nothing.
                setStatus("Cannot read " + p.getFileName(), "diff-del");
                return null;
            }
            // Restored edits win over the fresh read; the stashed mtime is kept so a file changed on disk
            // since then is still caught on save.
            var u = unsaved.get(p.toString());
            if (u != null) {
                b.mtime = u.mtime();
                ed.restoreUnsaved(u.text());
            }
            ed.setOnChanged(() -> {
                // Tabs are rebuilt only when the dirty state flips, compared with what the tabs
                // last showed, not on every keystroke.
                if (b.dirty() != b.shownDirty) refreshTabs();
                updateStatus();
                if (ed == activeEditor()) completion.onDocChanged();
            });
            // Keys reach the completion popup only while this editor is the active one, since the
            // popup is shared across buffers.
            ed.setKeyInterceptor((key, mods) -> ed == activeEditor() && completion.handleKey(key, mods));
            ed.setDiagnosticsMode(b.mode);
            ed.setScriptType(scriptTypeFor(p));
            ed.setSourcePath(p);
            // One hover helper per buffer.
            new EditorHover(ed).mode(b.mode)
                    .popupOpen(() -> ed == activeEditor() && completion.isOpen())
                    .markerSource(ed::markerAt);
            b.editor = ed;
        } else if (kind == FileOps.Kind.IMAGE) {
            b.image = new ImageViewer(p);
        }
        return b;
    }

    private void showActive() {
        // The previous view is detached first so editorArea never holds two views.
        if (currentView != null) {
            editorArea.removeChild(currentView);
            currentView = null;
        }
        if (active < 0) {
            // With no tab open, completion is detached so it cannot act on a hidden editor.
            currentView = placeholder("Select a file in the Explorer");
            completion.attach(null, null);
        } else {
            var b = open.get(active);
            if (b.editor != null) {
                currentView = b.editor;
                completion.attach(b.editor, b.mode);
            } else {
                completion.attach(null, null);
                // Non-text tabs show the image viewer, or a message chosen by whether the file was
                // classified as too large or as binary.
                currentView = b.image != null ? b.image : placeholder(b.kind == FileOps.Kind.OVERSIZE
                        ? "File too large to open here"
                        : "Binary file, preview only");
            }
        }
        editorArea.addChild(currentView);
    }

    private static UIElement placeholder(String msg) {
        var box = new UIElement().layout(l -> {
            l.flex(1).widthPercent(100);
            l.alignItems(AlignItems.CENTER);
            l.justifyContent(AlignContent.CENTER);
        });
        var label = new Label().setText(msg);
        label.addClass("muted");
        box.addChild(label);
        return box;
    }

    private void refreshTabs() {
        // Editing turns a preview into a real tab.
        for (var b : open) {
            // A dirty preview is committed here, and shownDirty records the state the rebuilt tabs
            // display for the change check in load.
            if (b.preview && b.dirty()) b.preview = false;
            b.shownDirty = b.dirty();
        }
        // The children are copied first so removing them does not change the list being iterated.
        for (var c : new ArrayList<>(tabStrip.getChildren())) tabStrip.removeChild(c);
        for (int i = 0; i < open.size(); i++) tabStrip.addChild(tab(i));
    }

    private UIElement tab(int i) {
        var b = open.get(i);
        // Selection drives both the row style and the label style.
        boolean sel = i == active;
        var el = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(3);
            l.paddingLeft(6);
            l.paddingRight(4);
            l.height(18);
        }).addClass(sel ? "id-row-sel" : "id-row");

        var name = Component.literal(b.name());
        // Preview tabs show their name in italics.
        if (b.preview) name = name.copy().withStyle(net.minecraft.ChatFormatting.ITALIC);
        var label = new Label().setText(name);
        label.addClass(sel ? "id-selected" : "muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE).adaptiveWidth(true));

        // A pinned tab always shows its pin; clicking that marker unpins instead of closing.
        var marker = new Label();
        marker.textStyle(s -> s.textWrap(TextWrap.HIDE));
        marker.layout(l -> l.width(9));
        // The marker is a pin for pinned tabs, a dot for unsaved changes, otherwise a close cross;
        // pinned wins over dirty.
        if (b.pinned) {
            marker.setText("*").addClass("accent");
            marker.style(s -> s.tooltips("Unpin"));
        } else if (b.dirty()) {
            marker.setText("●").addClass("accent");
        } else {
            marker.setText("×").addClass("member-x");
        }

        el.addChildren(label, marker);
        // Each tab's listeners capture its index i; refreshTabs rebuilds all tabs after each
        // close, so the indexes match the list again.
        el.addEventListener("mouseDown", ev -> onTabClick(i, ev.button));
        // Stopping propagation keeps the tab row's own mouseDown from also activating the tab.
        marker.addEventListener("mouseDown", ev -> {
            ev.stopPropagation();
            if (open.get(i).pinned) togglePin(i);
            else closeBuffer(i);
        });
        // Double-clicking a tab toggles its pin.
        el.addEventListener("doubleClick", ev -> togglePin(i));
        return el;
    }

    private void onTabClick(int i, int button) {
        if (i < 0 || i >= open.size()) return;
        // Button 2 closes unless pinned, button 1 opens the tab menu, and any other button
        // activates the tab.
        if (button == 2) {
            if (!open.get(i).pinned) closeBuffer(i);
            return;
        }
        if (button == 1) {
            openTabMenu(i);
            return;
        }
        active = i;
        showActive();
        refreshTabs();
        updateStatus();
        saveSession();
    }

    private void openTabMenu(int i) {
        // The clicked buffer is captured as an object, and each action looks up its current index
        // when chosen, since tabs may close before the menu is used.
        if (i < 0 || i >= open.size()) return;
        var b = open.get(i);
        var menu = TreeBuilder.Menu.start();
        menu.leaf(Component.literal("Close"), () -> {
            int idx = open.indexOf(b);
            if (idx >= 0) closeBuffer(idx);
        });
        menu.leaf(Component.literal("Close Others"), () -> closeMany(o -> o != b));
        // Compares current positions at test time; closing runs from the right, so b's own index
        // does not shift during the pass.
        menu.leaf(Component.literal("Close to the Right"), () -> closeMany(o -> open.indexOf(o) > open.indexOf(b)));
        menu.leaf(Component.literal("Close Saved"), () -> closeMany(o -> !o.dirty()));
        menu.leaf(Component.literal("Close All"), () -> closeMany(o -> true));
        menu.crossLine();
        menu.leaf(Component.literal(b.pinned ? "Unpin" : "Pin"), () -> {
            int idx = open.indexOf(b);
            if (idx >= 0) togglePin(idx);
        });
        menu.crossLine();
        menu.leaf(Component.literal("Open externally"), () -> openExternally(b.path));
        menu.leaf(Component.literal("Copy path"), () -> copyPath(b.path));
        StudioMenu.show(screenRoot, menu);
    }

    /** Close matching unpinned tabs without asking. Dirty files stay open and are counted in the status. */
    private void closeMany(java.util.function.Predicate<Buffer> which) {
        int kept = 0;
        // Walking backwards keeps the indexes of unvisited tabs valid as forceClose removes
        // entries.
        for (int i = open.size() - 1; i >= 0; i--) {
            var b = open.get(i);
            if (which.test(b) && !b.pinned) {
                if (b.dirty()) kept++;
                else forceClose(i);
            }
        }
        if (kept > 0) {
            setStatus(kept + " unsaved file" + (kept == 1 ? "" : "s") + " kept open", "warn");
        }
    }

    private void restoreSession() {
        if (!Settings.restoreSession) return;
        // The active path is read before reopening, because reopening skips missing files and
        // shifts positions.
        String activePath = Prefs.filesActive >= 0 && Prefs.filesActive < Prefs.filesOpen.size()
                ? Prefs.filesOpen.get(Prefs.filesActive) : null;
        // Stored tabs reopen first in their old order, then pinned files that were not among them
        // are appended.
        for (String s : Prefs.filesOpen) reopen(s, Prefs.pinnedFiles.contains(s));
        for (String s : Prefs.pinnedFiles) reopen(s, true);
        for (int i = 0; i < open.size(); i++) {
            if (open.get(i).path.toString().equals(activePath)) active = i;
        }
        // When the stored active file is gone, the first reopened tab becomes active.
        if (active < 0 && !open.isEmpty()) active = 0;
    }

    private void reopen(String s, boolean pinned) {
        var p = Path.of(s);
        // Duplicates and files no longer on disk are skipped silently.
        for (var b : open) if (b.path.equals(p)) return;
        if (!Files.isRegularFile(p)) return;
        var b = load(p);
        if (b == null) return;
        b.pinned = pinned;
        open.add(b);
    }

    private void togglePin(int i) {
        if (i < 0 || i >= open.size()) return;
        var b = open.get(i);
        // The pin is mirrored into Prefs.pinnedFiles at once, so it persists even without session
        // restore saving the tab list.
        b.pinned = !b.pinned;
        // A pinned tab is never a preview.
        if (b.pinned) {
            b.preview = false;
            Prefs.pinnedFiles.add(b.path.toString());
        } else {
            Prefs.pinnedFiles.remove(b.path.toString());
        }
        Prefs.save();
        refreshTabs();
    }

    private void save() {
        // Only the active text buffer is saved; image and placeholder tabs have nothing to write.
        if (active < 0) return;
        var b = open.get(active);
        if (b.editor == null) return;
        // Writing is wrapped so it can run either at once or after the overwrite confirmation.
        Runnable write = () -> {
            if (Settings.formatOnSave && canFormat(b.path)) formatActive();
            writeBuffer(b);
        };
        try {
            // A differing disk mtime means another program changed the file since it was read or
            // last saved. A file that no longer exists is written without asking.
            if (Files.exists(b.path) && Files.getLastModifiedTime(b.path).toMillis() != b.mtime) {
                confirm(b.name() + " changed on disk since you opened it. Overwrite?", "Overwrite", write);
                return;
            }
        } catch (IOException e) {
            setStatus("Save failed: " + e.getMessage(), "diff-del");
            return;
        }
        write.run();
    }

    /** Write every dirty buffer. A file changed on disk since it was opened is skipped rather than
     * clobbered; save it on its own tab to resolve. */
    private void saveAll() {
        // Unlike save, this path never formats and never asks; for example three dirty buffers
        // with one changed on disk report "Saved 2, skipped 1 changed on disk".
        int saved = 0;
        int skipped = 0;
        for (var b : open) {
            if (b.editor == null || !b.dirty()) continue;
            try {
                if (Files.exists(b.path) && Files.getLastModifiedTime(b.path).toMillis() != b.mtime) {
                    skipped++;
                    continue;
                }
            } catch (IOException e) {
                // A failed mtime read counts as skipped rather than risking an overwrite.
                skipped++;
                continue;
            }
            writeBuffer(b);
            saved++;
        }
        if (saved == 0 && skipped == 0) {
            setStatus("No unsaved changes", "muted");
        } else if (skipped == 0) {
            setStatus("Saved " + saved + " file" + (saved == 1 ? "" : "s"), "value-changed");
        } else {
            setStatus("Saved " + saved + ", skipped " + skipped + " changed on disk", "warn");
        }
    }

    private void writeBuffer(Buffer b) {
        try {
            // The mtime is re-read after the write so the next save compares against this write,
            // not against the original read.
            FileOps.saveAtomic(b.path, b.editor.getText());
            b.mtime = Files.getLastModifiedTime(b.path).toMillis();
            b.editor.markSaved();
            // The autosave file is rewritten only if an entry for this path was actually removed.
            if (unsaved.remove(b.path.toString()) != null) persistUnsaved();
            refreshTabs();
            setStatus("Saved " + FileOps.relativize(root, b.path), "value-changed");
        } catch (IOException e) {
            setStatus("Save failed: " + e.getMessage(), "diff-del");
        }
    }

    private void closeBuffer(int i) {
        if (i < 0 || i >= open.size()) return;
        var b = open.get(i);
        // Dirty buffers close only after the discard is confirmed.
        if (b.dirty()) {
            confirmDiscard("Discard unsaved changes to " + b.name() + "?", "Discard changes", () -> forceClose(i));
        } else {
            forceClose(i);
        }
    }

    private void forceClose(int i) {
        if (i < 0 || i >= open.size()) return;
        // Closing drops any stashed text for the file, so a discarded edit does not come back on
        // the next open.
        if (unsaved.remove(open.get(i).path.toString()) != null) persistUnsaved();
        open.get(i).close();
        open.remove(i);
        // Keeps the same tab active when an earlier one closes; closing the active one selects its
        // right neighbour, or the new last tab. E.g. five tabs, active 3: closing 1 gives active
        // 2, closing 4 while active 4 gives 3.
        if (i < active) active--;
        active = open.isEmpty() ? -1 : Math.min(active, open.size() - 1);
        showActive();
        refreshTabs();
        updateStatus();
        saveSession();
    }

    private void closeBuffersUnder(Path target) {
        // Path.startsWith compares whole name elements, so a target a/b matches a/b/c.js but not
        // a/bc.js.
        if (unsaved.keySet().removeIf(k -> Path.of(k).startsWith(target))) persistUnsaved();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).path.startsWith(target)) forceClose(i);
        }
    }

    private boolean dirtyUnder(Path target) {
        for (var b : open) {
            if (b.path.startsWith(target) && b.dirty()) return true;
        }
        return false;
    }

    private ReloadTarget defaultTarget() {
        // With no tab, or a file outside the three script folders, the default is the data
        // /reload.
        return active < 0 ? ReloadTarget.DATA : ReloadTarget.forScriptType(scriptTypeFor(open.get(active).path));
    }

    /** Re-run the chosen KubeJS script type, or the regular {@code /reload} for data files. Client scripts reload
     * locally; everything else needs an open singleplayer world. */
    private void reload(ReloadTarget target) {
        // Client scripts reload in-process without a server; the console is refreshed after a
        // delay to pick up new problems.
        if (target == ReloadTarget.CLIENT) {
            boolean ok = KubeScripts.reloadClient();
            Problems.refreshLater(20, console::refresh);
            setStatus(ok ? "Reloaded client scripts" : "KubeJS client scripts unavailable", ok ? "accent" : "diff-del");
            return;
        }
        // Every other target needs the integrated server, read through GameState.
        var s = GameState.server();
        if (s == null) {
            setStatus("Open a singleplayer world first", "diff-del");
            return;
        }
        String cmd = switch (target) {
            case STARTUP -> Platform.kubejsReloadCommand("startup");
            case SERVER -> Platform.kubejsReloadCommand("server");
            default -> "reload";
        };
        var mc = Minecraft.getInstance();
        // The command runs on the server thread, and UI updates hop back to the client thread
        // through mc.execute.
        s.execute(() -> {
            s.getCommands().performPrefixedCommand(capturingSource(s), cmd);
            mc.execute(() -> {
                setStatus("Ran /" + cmd + (target == ReloadTarget.STARTUP
                        ? " (registry changes still need a restart)" : ""), "accent");
                Problems.refreshLater(20, console::refresh);
            });
        });
    }

    private void refreshProblems() {
        Problems.refresh();
        console.refresh();
    }

    private void jumpTo(Path file, int line) {
        openPath(file);
        var ed = activeEditor();
        if (ed != null && line > 0 && open.get(active).path.equals(file)) {
            int row = Math.max(0, Math.min(line - 1, ed.lineCount() - 1));
            ed.moveCaret(row, 0);
            ed.revealSpan(new StudioEditor.Span(row, 0, 0));
        }
    }

    /** The console's command line: a leading slash is optional, commands run on the server thread and their
     * output is captured into the console. */
    private void runCommand(String cmd) {
        var s = GameState.server();
        if (s == null) {
            console.appendOutput("Open a singleplayer world first");
            return;
        }
        // Only one leading slash is stripped, e.g. "/say hi" runs "say hi".
        String command = cmd.startsWith("/") ? cmd.substring(1) : cmd;
        var mc = Minecraft.getInstance();
        s.execute(() -> {
            s.getCommands().performPrefixedCommand(capturingSource(s), command);
            // Back on the client thread once the command has run.
            mc.execute(this::refreshProblems);
        });
    }

    /** A command source whose messages are captured into the console instead of dropped. */
    private net.minecraft.commands.CommandSourceStack capturingSource(net.minecraft.server.MinecraftServer s) {
        var mc = Minecraft.getInstance();
        // A command source built per call whose messages are forwarded as plain strings to the
        // console.
        var capture = new net.minecraft.commands.CommandSource() {
            @Override
            public void sendSystemMessage(net.minecraft.network.chat.Component c) {
                // Messages can arrive on the server thread, so they are appended on the client
                // thread.
                mc.execute(() -> console.appendOutput(c.getString()));
            }

            @Override
            public boolean acceptsSuccess() {
                // Accepting both success and failure messages lets the console show each kind of
                // command feedback.
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                // Feedback stays in the console and is not passed on to server admins.
                return false;
            }
        };
        // The stack keeps the server's default source settings and swaps in only the capturing
        // output.
        return s.createCommandSourceStack().withSource(capture);
    }

    private void openContextMenu(Path target) {
        // Menu entries depend on whether the target is a directory, a favorite or a pinned file.
        boolean dir = Files.isDirectory(target);
        boolean fav = tree.isFavorite(target);
        boolean pinned = isPinned(target);

        var menu = TreeBuilder.Menu.start();
        if (!dir) menu.leaf(Component.literal("Open"), () -> openPath(target));
        menu.leaf(Component.literal("Open externally"), () -> openExternally(target));
        // The root directory gets no favorite or pin entries, and below it no rename or delete.
        if (!dir || !target.equals(root)) {
            menu.crossLine();
            menu.leaf(Component.literal(fav ? "Unfavorite" : "Favorite"), () -> tree.toggleFavorite(target));
            if (dir) {
                menu.leaf(Component.literal(tree.isPinnedOpen(target) ? "Unpin open" : "Pin open"),
                        () -> tree.togglePinOpen(target));
            } else {
                // File pinning is tab pinning; pinFile opens the file first when needed.
                menu.leaf(Component.literal(pinned ? "Unpin" : "Pin"), () -> pinFile(target));
            }
        }
        menu.crossLine();
        if (!target.equals(root)) {
            menu.leaf(Component.literal("Rename"), () -> beginRename(target));
            menu.leaf(Component.literal("Delete"), () -> deleteTarget(target));
            menu.crossLine();
        }
        menu.leaf(Component.literal("New File"), tree::beginNewFile);
        menu.leaf(Component.literal("New Folder"), tree::beginNewFolder);
        menu.crossLine();
        menu.leaf(Component.literal("Copy path"), () -> copyPath(target));

        StudioMenu.show(screenRoot, menu);
    }

    private void beginRename(Path target) {
        // Renaming closes everything under the target through the tree's rename callback, so dirty
        // buffers there need a discard confirmation first.
        if (target == null || target.equals(root)) return;
        if (dirtyUnder(target)) {
            confirmDiscard("Rename discards unsaved changes under " + target.getFileName() + "?",
                    "Rename", tree::beginRename);
        } else {
            tree.beginRename();
        }
    }

    private void deleteTarget(Path target) {
        // closeBuffersUnder is passed as the callback for tree.deleteSelected to run, dropping
        // tabs and stashed text under the deleted path.
        tree.deleteSelected(() -> closeBuffersUnder(target));
    }

    private boolean isPinned(Path p) {
        return Prefs.pinnedFiles.contains(p.toString());
    }

    private void pinFile(Path p) {
        for (int i = 0; i < open.size(); i++) {
            if (open.get(i).path.equals(p)) {
                togglePin(i);
                return;
            }
        }
        // A file not yet open is opened in its own tab and then pinned only if it became active
        // and is not pinned already.
        openFile(p, true);
        if (active >= 0 && open.get(active).path.equals(p) && !open.get(active).pinned) togglePin(active);
    }

    private void openExternally(Path p) {
        try {
            // Any exception from the platform opener is reported in the status rather than thrown.
            Util.getPlatform().openFile(p.toFile());
            setStatus("Opened " + p.getFileName() + " externally", "muted");
        } catch (Exception e) {
            setStatus("Cannot open externally", "diff-del");
        }
    }

    private void copyPath(Path p) {
        // The clipboard gets the path relative to the game directory.
        Minecraft.getInstance().keyboardHandler.setClipboard(FileOps.relativize(root, p));
        setStatus("Copied path", "muted");
    }

    private void confirm(String message, String action, Runnable onConfirm) {
        ConfirmDialog.show(screenRoot, action, message, action, onConfirm);
    }

    private void confirmDiscard(String message, String action, Runnable onConfirm) {
        ConfirmDialog.showDiscard(screenRoot, action, message, action, onConfirm);
    }

    private void updateStatus() {
        // The format button and the lang-keys button follow the active tab on every status
        // refresh.
        updateFormatButton();
        if (active < 0) {
            langBtn.setDisplay(false);
            setStatus("Open a file from the Explorer", "muted");
            return;
        }
        langBtn.setDisplay(dev.pellatec.kubejsstudio.client.files.LangKeys
                .namespaceOf(open.get(active).path) != null);
        var b = open.get(active);
        String path = FileOps.relativize(root, b.path);
        // For example an edited file shows "kubejs/a.js  •  modified" in muted style.
        setStatus(b.dirty() ? path + "  •  modified" : path, "muted");
    }

    private void setStatus(String s, String clazz) {
        // All five status classes are removed first so exactly one colour style applies.
        statusLabel.removeClasses("muted", "accent", "diff-del", "value-changed", "warn");
        statusLabel.addClass(clazz);
        statusLabel.setText(s, false);
    }

    /**
     * Picks syntax highlighting by lowercased extension; anything unmatched falls back to plain
     * text.
     */
    private static LanguageDefinition langFor(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.endsWith(".json") || n.endsWith(".mcmeta") || n.endsWith(".json5")) return StudioLanguages.JSON;
        if (n.endsWith(".js") || n.endsWith(".ts") || n.endsWith(".zs")) return StudioLanguages.JAVASCRIPT;
        if (n.endsWith(".toml") || n.endsWith(".ini") || n.endsWith(".cfg") || n.endsWith(".properties")) {
            return StudioLanguages.TOML;
        }
        if (n.endsWith(".log")) return StudioLanguages.LOG;
        if (n.endsWith(".xml") || n.endsWith(".html") || n.endsWith(".svg")) return Languages.XML;
        return StudioLanguages.PLAIN;
    }

    private static String scriptTypeFor(Path p) {
        // Backslashes are turned into slashes so Windows paths match; the folder name must follow
        // a slash, e.g. C:\game\kubejs\server_scripts\a.js gives "server".
        String s = p.toString().replace('\\', '/');
        if (s.contains("/startup_scripts/")) return "startup";
        if (s.contains("/server_scripts/")) return "server";
        if (s.contains("/client_scripts/")) return "client";
        return null;
    }

    /** What the reload menu can re-run. */
    private enum ReloadTarget {
        /**
         * Each label is what the reload dropdown shows after "Reload ".
         */
        STARTUP("startup scripts"),
        SERVER("server scripts"),
        CLIENT("client scripts"),
        DATA("/reload (data)");

        final String label;

        ReloadTarget(String label) {
            this.label = label;
        }

        /**
         * Null or any unknown type falls back to DATA, so every file maps to some target.
         */
        static ReloadTarget forScriptType(String t) {
            if (t == null) return DATA;
            ReloadTarget target = switch (t) {
                case "startup" -> STARTUP;
                case "server" -> SERVER;
                case "client" -> CLIENT;
                default -> DATA;
            };
            return target;
        }
    }

    /**
     * State of one open tab: the file, its kind, and either an editor or an image viewer, or
     * neither.
     */
    static final class Buffer {
        final Path path;
        final FileOps.Kind kind;
        StudioEditor editor;
        ImageViewer image;
        CompletionPopup.Mode mode = CompletionPopup.Mode.PLAIN;
        /**
         * Disk modification time in milliseconds as of the last read or save, or the stashed one
         * when unsaved text was restored.
         */
        long mtime;
        boolean pinned;
        /**
         * Preview tabs are italic and may be replaced by the next single open while clean.
         */
        boolean preview;
        /**
         * Dirty state the tabs last showed, used to rebuild tabs only when it changes.
         */
        boolean shownDirty;

        Buffer(Path path, FileOps.Kind kind) {
            this.path = path;
            this.kind = kind;
        }

        String name() {
            return path.getFileName().toString();
        }

        boolean dirty() {
            // Buffers without an editor are never dirty.
            return editor != null && editor.isDirty();
        }

        void close() {
            // Only image textures are released; editors hold nothing to free here.
            if (image != null) image.release();
        }
    }

    /** Pannable, zoomable image preview; the view is fitted on the first draw and on double-click. */
    static final class ImageViewer extends UIElement {
        /**
         * 4096 × 4096 pixels; larger images are not uploaded as textures.
         */
        private static final long MAX_PIXELS = 16_777_216L;
        /**
         * A counter shared by all viewers, giving each preview texture its own id.
         */
        private static int previewSeq;

        private Identifier loc;
        private int imgW;
        private int imgH;
        private long bytes;
        private float scale = 1f;
        private double offsetX;
        private double offsetY;
        private boolean needFit;
        private boolean oversize;
        private double dragLastX;
        private double dragLastY;

        ImageViewer(Path file) {
            layout(l -> l.flex(1).widthPercent(100));
            setAllowHitTest(true);
            openImage(file);
            // Wheel zoom needs a loaded texture; drag panning only moves offsets.
            addEventListener("mouseWheel", e -> {
                if (loc != null) zoom(e.deltaY, e.x, e.y);
            });
            addEventListener("mouseDown", e -> {
                dragLastX = e.x;
                dragLastY = e.y;
            });
            addEventListener("dragUpdate", e -> {
                offsetX += e.x - dragLastX;
                offsetY += e.y - dragLastY;
                dragLastX = e.x;
                dragLastY = e.y;
            });
            // Double-click fits the image to the current size again.
            addEventListener("doubleClick", e -> resetView(getSizeWidth(), getSizeHeight()));
        }

        private void openImage(Path file) {
            try (InputStream in = Files.newInputStream(file)) {
                // The file size is kept for the info line drawn under the image.
                bytes = Files.size(file);
                com.mojang.blaze3d.platform.NativeImage img = com.mojang.blaze3d.platform.NativeImage.read(in);
                imgW = img.getWidth();
                imgH = img.getHeight();
                // An oversized image is dropped before any texture is created for it.
                if ((long) imgW * imgH > MAX_PIXELS) {
                    img.close();
                    oversize = true;
                    return;
                }
                // Textures live in the dynamic namespace with an increasing suffix, so two
                // previews never share an id.
                var id = Identifier.fromNamespaceAndPath("dynamic", "kubejsstudio_preview_" + (++previewSeq));
                Minecraft.getInstance().getTextureManager().register(id,
                        new net.minecraft.client.renderer.texture.DynamicTexture(() -> "kubejsstudio_preview", img));
                loc = id;
                needFit = true;
            } catch (IOException | IllegalArgumentException e) {
                loc = null;
            }
        }

        void release() {
            if (loc != null) {
                // The texture is released once and loc cleared, so a second call does nothing.
                Minecraft.getInstance().getTextureManager().release(loc);
                loc = null;
            }
        }

        private void resetView(float w, float h) {
            // Fits the image inside the area less 16 px of width and 28 px of height, never above
            // 100 percent. E.g. 400×300 with a 1024×512 image gives min(384/1024, 272/512) =
            // 0.375, offsets 8 and (300-28-192)/2+4 = 44.
            scale = Math.min(1f, Math.min((w - 16) / imgW, (h - 28) / (float) imgH));
            offsetX = (w - imgW * scale) / 2f;
            offsetY = (h - 28 - imgH * scale) / 2f + 4;
        }

        private void zoom(double delta, double mx, double my) {
            // Each wheel step scales by 1.1 up or down, clamped to 2–3200 percent.
            float factor = delta > 0 ? 1.1f : 1 / 1.1f;
            float newScale = Mth.clamp(scale * factor, 0.02f, 32f);
            double cx = mx - getContentX();
            double cy = my - getContentY();
            // The image point under the cursor is computed at the old scale and then kept under
            // the cursor at the new one. E.g. offset 0, cursor at content x 100, scale 1 to 1.1
            // gives offsetX 100 - 110 = -10.
            double ix = (cx - offsetX) / scale;
            double iy = (cy - offsetY) / scale;
            offsetX = cx - ix * newScale;
            offsetY = cy - iy * newScale;
            scale = newScale;
        }

        @Override
        public void drawBackgroundAdditional(IGUIContext context) {
            // Drawing needs the concrete GUIContext for its Minecraft graphics object; other
            // contexts draw nothing.
            if (!(context instanceof GUIContext ctx)) return;
            GuiGraphicsExtractor g = ctx.graphics;
            int x = Math.round(getContentX());
            int y = Math.round(getContentY());
            int w = Math.round(getContentWidth());
            int h = Math.round(getContentHeight());
            // Transparent pixels must be visible, not blend into the panel.
            checker(g, x, y, w, h);
            Font font = Minecraft.getInstance().font;
            if (loc == null) {
                String msg = oversize
                        ? "Image too large to preview (" + imgW + " x " + imgH + ")"
                        : "Cannot preview image";
                g.text(font, msg, x + (w - font.width(msg)) / 2, y + h / 2 - 4,
                        Palette.current().error(), false);
                return;
            }
            // Fitting waits until the first draw with a positive size, since the layout size is
            // not known when the viewer is built.
            if (needFit && w > 0 && h > 0) {
                resetView(w, h);
                needFit = false;
            }
            int dx = x + (int) Math.round(offsetX);
            int dy = y + (int) Math.round(offsetY);
            // The drawn size is at least 1 px so extreme zoom-out still draws something.
            int dw = Math.max(1, Math.round(imgW * scale));
            int dh = Math.max(1, Math.round(imgH * scale));
            // The clip stops 18 px above the bottom, leaving a strip for the info line drawn
            // below.
            g.enableScissor(x, y, x + w, y + h - 18);
            g.blit(RenderPipelines.GUI_TEXTURED, loc, dx, dy, 0f, 0f, dw, dh, imgW, imgH, imgW, imgH);
            g.disableScissor();

            // For example a 64×64 image of 1536 bytes at scale 2 reads "64 x 64  -  1.5 KB  -
            // 200%".
            String info = imgW + " x " + imgH + "  -  " + size(bytes) + "  -  "
                    + Math.round(scale * 100f) + "%";
            g.text(font, info, x + (w - font.width(info)) / 2, y + h - 12,
                    Palette.current().textDim(), false);
        }

        private static void checker(GuiGraphicsExtractor g, int x, int y, int w, int h) {
            // A base fill with lighter 8 px squares on top; each row of squares shifts by one
            // cell, e.g. row 0 starts at x 0 and row 1 at x 8, and edge cells are cut to the area.
            g.fill(x, y, x + w, y + h, 0xFF1A1A1A);
            int c = 8;
            for (int yy = 0; yy < h; yy += c) {
                for (int xx = (yy / c % 2) * c; xx < w; xx += c * 2) {
                    g.fill(x + xx, y + yy, Math.min(x + xx + c, x + w), Math.min(y + yy + c, y + h), 0xFF242424);
                }
            }
        }

        private static String size(long b) {
            // Under 1024 shows whole bytes, e.g. 1023 gives "1023 B"; above that one decimal in KB
            // or MB using the root locale.
            if (b < 1024) return b + " B";
            if (b < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", b / 1024.0);
            return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024));
        }
    }
}
