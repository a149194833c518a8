package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.kubejsstudio.client.Hotkeys;
import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.files.FileOps;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class FileTree extends UIElement {

    private static final int ROW_H = 14;
    private static final int INDENT = 10;

    private final Consumer<Path> onOpen;        // single-click / keyboard Enter open
    private final Consumer<Path> onOpenNewTab;  // double-click / middle-click new tab
    private final Consumer<Path> onContext;     // right-click (path == instance root for blank)

    private record Row(Path path, int depth, boolean dir, boolean empty) {}

    private enum NameMode { NONE, NEW_FILE, NEW_FOLDER, RENAME }

    private BiConsumer<Path, Path> onRename = (a, b) -> {};
    private Path root;
    private final Set<Path> expanded = new HashSet<>();
    private String filter = "";
    private Path selected;

    private NameMode nameMode = NameMode.NONE;
    private Path renaming;

    // Parent dir of an in-progress NEW editor row — pins placement (children don't exist yet).
    private Path creatingParent;
    private boolean creatingDir;

    private final List<Row> rows = new ArrayList<>();
    private int editorIndex = -1;   // row index where the inline-name row sits, -1 = none

    private Path lastClickPath;
    private long lastClickTime;

    private final ScrollerView treeList = new ScrollerView();
    private final ScrollerView favList = new ScrollerView();
    private final Label favHeader = new Label();
    private final Arrow favArrow = new Arrow(Arrow.Dir.DOWN).muted();
    // Held as a field so focusFilter() can focus it.
    private final TextField filterField = new TextField();
    private NameField editField;
    public void setOnRename(BiConsumer<Path, Path> onRename) {
        this.onRename = onRename == null ? (a, b) -> {} : onRename;
    }


    public FileTree(Path root, Consumer<Path> onOpen, Consumer<Path> onOpenNewTab, Consumer<Path> onContext) {
        this.root = root;
        this.onOpen = onOpen == null ? p -> {} : onOpen;
        this.onOpenNewTab = onOpenNewTab == null ? p -> {} : onOpenNewTab;
        this.onContext = onContext == null ? p -> {} : onContext;
        // Prefs must be loaded before applyPinnedFolders, styleFolderToggle and refreshFavorites
        // read it below.
        Prefs.load();
        if (root != null) expanded.add(root);

        addClass("panel");
        setFocusable(true);
        addEventListener("keyDown", this::onKey);
        layout(l -> { l.flex(1); l.flexDirection(FlexDirection.COLUMN); l.gapAll(4); });

        // Header: filter input, folder-filter toggle and refresh.
        UIElement header = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(4);
        });

        filterField.textFieldStyle(s -> s.placeholder(Component.literal("filter files")));
        filterField.setTextResponder(this::setFilter);
        filterField.style(s -> s.tooltips("Filter files" + Hotkeys.hint("screen.focusSearch")));
        filterField.layout(l -> l.flexGrow(1f));

        Button folders = new Button().noText().addPreIcon(Icons.FOLDER);
        folders.layout(l -> l.width(16).height(15).paddingAll(2));
        folders.setOnClick(e -> {
            Prefs.filesFilterFolders = !Prefs.filesFilterFolders;
            Prefs.save();
            styleFolderToggle(folders);
            rebuild();
        });
        styleFolderToggle(folders);   // initial state + tooltip (also used after each flip)

        Button refresh = new Button().noText().addPreIcon(Icons.REPLAY).setOnClick(e -> refresh());
        refresh.layout(l -> l.width(16).height(15).paddingAll(2));
        refresh.style(s -> s.tooltips("Refresh the file tree"));

        header.addChildren(filterField, folders, refresh);

        // Tree list — explicit row children; selection tint is a per-row class.
        treeList.layout(l -> l.flex(1).widthPercent(100));
        treeList.addClass("list-inset");
        // Only clicks on empty tree space (the list or its containers) clear the selection;
        // a right-click there targets the instance root.
        treeList.addEventListener("mouseDown", e -> {
            // Only the scroller's own containers count as blank space; a click on a row has a row
            // element as its target.
            if (e.target == treeList || e.target == treeList.viewPort || e.target == treeList.viewContainer || e.target == treeList.verticalContainer) {
                selected = null;
                // Button 1 is the right button, the same numbering that onRowClick uses.
                if (e.button == 1) onContext.accept(root);
                rebuild();
            }
        });

        // Favorites — a collapsible list of favorited paths.
        favHeader.addClass("muted");
        favHeader.textStyle(s -> s.textWrap(TextWrap.HIDE));
        favHeader.layout(l -> {
            l.height(ROW_H);
            l.flexGrow(1);
            l.flexShrink(1);
        });
        UIElement favBar = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(ROW_H);
            l.gapAll(2);
        });
        if (Arrow.vector()) favBar.addChild(favArrow);   // header click already toggles collapse
        favBar.addChild(favHeader);
        favBar.addEventListener("mouseDown", e -> {
            Prefs.filesFavoritesCollapsed = !Prefs.filesFavoritesCollapsed;
            Prefs.save();
            refreshFavorites();
        });
        favList.layout(l -> l.widthPercent(100).flexShrink(1).maxHeight(120));
        favList.addClass("list-inset");

        addChildren(header, treeList, favBar, favList);
        // Pins are applied before the first rebuild so that pinned folders start out expanded.
        applyPinnedFolders();
        rebuild();
        refreshFavorites();
    }

    // ---- public API ----

    public void setRoot(Path root) {
        this.root = root;
        // Expansion state belongs to one root and is reset on every switch; pins are then
        // reapplied for the new root.
        expanded.clear();
        if (root != null) expanded.add(root);
        applyPinnedFolders();
        rebuild();
    }

    public void refresh() {
        rebuild();
        refreshFavorites();
    }

    /** The tree's current selection, or null. */
    public Path selected() { return selected; }

    /** Move keyboard focus into the search filter. */
    public void focusFilter() { filterField.focus(); }

    /** Folder context actions target: the selection if a dir, else the selected file's parent, else the root. */
    public Path selectedDir() {
        if (selected == null) return root;
        return Files.isDirectory(selected) ? selected : selected.getParent();
    }

    public boolean isFavorite(Path p) {
        // Favorites and pins are keyed by Path.toString(), so the same file reached through a
        // differently written path does not match.
        return p != null && Prefs.favorites.contains(p.toString());
    }

    public void toggleFavorite(Path p) {
        if (p == null) return;
        String key = p.toString();
        // remove returns true when the key was present, so one call both tests and clears it.
        boolean added = !Prefs.favorites.remove(key);
        if (added) Prefs.favorites.add(key);
        Prefs.save();
        refreshFavorites();
        // Favoriting a folder also reveals it in the tree; unfavoriting changes nothing in the
        // tree.
        if (added && Files.isDirectory(p)) reveal(p);
    }

    /** True when {@code p} is a folder pinned open across restarts (persisted). */
    public boolean isPinnedOpen(Path p) {
        return p != null && Prefs.pinnedFolders.contains(p.toString());
    }

    /**
     * Toggles a folder's "always open on load" pin. Pinning also opens it now
     * (and its ancestors) so the state is visible immediately; unpinning just
     * persists — it doesn't collapse what the user left expanded this session.
     */
    public void togglePinOpen(Path p) {
        // Only folders can be pinned; files and null are ignored silently.
        if (p == null || !Files.isDirectory(p)) return;
        String key = p.toString();
        boolean pinned = !Prefs.pinnedFolders.remove(key);
        if (pinned) Prefs.pinnedFolders.add(key);
        Prefs.save();
        if (pinned) reveal(p);
        else rebuild();
    }

    /**
     * Expands every ancestor of {@code p} (all folders, not just pinned ones)
     * and selects it.
     */
    public void reveal(Path p) {
        // Paths outside the current root are ignored. p itself is expanded when it is a folder,
        // then every ancestor up to and including the root.
        if (p == null || root == null || !p.startsWith(root)) return;
        if (Files.isDirectory(p)) expanded.add(p);
        // The loop ends at the root, since the root's parent fails startsWith(root).
        for (Path ancestor = p.getParent(); ancestor != null && ancestor.startsWith(root); ancestor = ancestor.getParent()) {
            expanded.add(ancestor);
        }
        selected = p;
        rebuild();
        ensureVisible(selectedIndex());
    }

    /**
     * Seeds the expanded set with persisted pinned folders and their
     * ancestors, and prunes pins whose folder no longer exists. Called on
     * construction and on every root change; the startsWith(root) check is
     * what keeps pins of a different instance out.
     */
    private void applyPinnedFolders() {
        if (root == null) return;
        // Drops pins whose folder is gone, for any instance and not only this root. Prefs is saved
        // only when something was actually removed.
        if (Prefs.pinnedFolders.removeIf(key -> !Files.isDirectory(Path.of(key)))) {
            Prefs.save();
        }
        for (String key : Prefs.pinnedFolders) {
            Path p = Path.of(key);
            if (!p.startsWith(root)) continue;   // another instance's pin
            expanded.add(p);
            for (Path ancestor = p.getParent(); ancestor != null && ancestor.startsWith(root); ancestor = ancestor.getParent()) {
                expanded.add(ancestor);
            }
        }
    }

    /** The filter-scope toggle: highlighted while on, tooltip states the active scope. */
    private void styleFolderToggle(Button b) {
        boolean on = Prefs.filesFilterFolders;
        if (on) b.addClass("find-toggle-on");
        else b.removeClass("find-toggle-on");
        b.style(s -> s.tooltips(on ? "Filter matches folder names too" : "Filter matches file names only"));
    }

    // ---- new file / folder / rename / delete ----

    /** Starts an inline new-file row in the selected folder (or instance root). */
    public void beginNewFile() { beginCreate(false); }

    public void beginNewFolder() { beginCreate(true); }

    private void beginCreate(boolean dir) {
        // The new entry goes in the selected folder, or else the selected file's folder, or else
        // the root.
        creatingParent = selectedDir();
        creatingDir = dir;
        renaming = null;
        nameMode = dir ? NameMode.NEW_FOLDER : NameMode.NEW_FILE;
        // The parent is expanded so that it is listed and the editor row can be placed right under
        // it.
        if (creatingParent != null) expanded.add(creatingParent);
        rebuild();
    }

    /** Inline-renames the selected file/folder. Ignores the instance root. */
    public void beginRename() {
        // The root itself can never be renamed.
        if (selected == null || selected.equals(root)) return;
        renaming = selected;
        creatingParent = null;
        nameMode = NameMode.RENAME;
        rebuild();
    }

    /** Confirms and deletes the selected file/folder (recursive). Nothing selected or outside root: a notice only. */
    public void deleteSelected(Runnable onConfirmed) {
        Path target = selected;
        // The root and paths outside it are never deleted; only a notice is shown.
        if (target == null || target.equals(root) || !inRoot(target)) {
            StudioDialogs.style(Dialog.showNotification("Delete", "Nothing to delete", null));
            return;
        }
        long n = 0;
        // If counting fails, the prompt still appears and reports 0 items.
        try { n = FileOps.countDescendants(target); } catch (IOException ignored) {}
        String msg = Files.isDirectory(target)
                ? "Delete folder " + target.getFileName() + " and " + n + " item(s)?"
                : "Delete " + target.getFileName() + "?";
        confirm(msg, "Delete", () -> {
            // onConfirmed runs before the delete is tried, so it runs even when the delete then
            // fails.
            if (onConfirmed != null) onConfirmed.run();
            try {
                FileOps.deleteRecursive(target);
                selected = null;
                refresh();
            } catch (IOException ex) {
                StudioDialogs.style(Dialog.showNotification("Delete failed", ex.getMessage() == null ? "" : ex.getMessage(), null));
            }
        });
    }

    private boolean inRoot(Path p) {
        return FileOps.inRoot(root, p);
    }

    private void setFilter(String q) {
        // Locale.ROOT keeps case folding independent of the user's locale; the query is stored
        // already lowercased and trimmed, so nameMatches only lowercases the file name.
        filter = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
        rebuild();
    }

    private void rebuild() {
        rows.clear();
        editorIndex = -1;
        if (root != null) addChildren(root, 0, false);

        if (renaming != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).path().equals(renaming)) { editorIndex = i; break; }
            }
        } else if (creatingParent != null) {
            int at;
            int depth;
            // The root is never a row itself (its children are listed at depth 0), so an editor
            // for the root goes at the very top with no indent.
            if (creatingParent.equals(root)) {
                at = 0;
                depth = 0;
            } else {
                int pi = -1;
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).path().equals(creatingParent)) { pi = i; break; }
                }
                // If the parent has no row, for example because the filter hides it, no editor row
                // is rendered this pass.
                if (pi < 0) { renderRows(); return; } // parent collapsed/removed — drop the editor
                at = pi + 1;
                depth = rows.get(pi).depth() + 1;
            }
            // The editor's placeholder row is inserted directly after its parent, so it sits above
            // the parent's existing children; its path is never listed or created, and empty=true
            // keeps it from being treated as expandable.
            rows.add(at, new Row(creatingParent.resolve(".kjs-new"), depth, creatingDir, true));
            editorIndex = at;
        }
        renderRows();
    }

    /** Picker semantics: matches files (and, with "filter folders" on, folders) by NAME;
     *  a folder also shows (and auto-expands) if any descendant matches. While filtering,
     *  every shown folder is listed expanded — collapsed intermediates would hide their
     *  matching descendants otherwise. A folder whose own name matches lists all of its
     *  contents. */
    private void addChildren(Path dir, int depth, boolean underMatch) {
        for (Path p : FileOps.list(dir)) {
            boolean isDir = Files.isDirectory(p);
            boolean matched = underMatch;
            // Once inside a name-matching folder (underMatch), every descendant is shown without
            // testing its name.
            if (!filter.isEmpty() && !underMatch) {
                if (isDir) {
                    // A folder's own name counts only when folder filtering is on; otherwise the
                    // folder is kept only for its matching descendants.
                    matched = Prefs.filesFilterFolders && nameMatches(p);
                    if (!matched && !subtreeMatches(p)) continue;
                } else if (!nameMatches(p)) {
                    continue;
                }
            }
            // Every listed folder is read once more here, just to know whether it is empty.
            boolean empty = isDir && FileOps.list(p).isEmpty();
            // A matching folder's children were never expanded by the user — list them
            // anyway (underMatch), like picking a directory shows all of its files.
            rows.add(new Row(p, depth, isDir, empty));
            // While filtering, every listed folder is descended into whether or not it is
            // expanded; empty folders are never descended into.
            if (isDir && !empty && (expanded.contains(p) || !filter.isEmpty())) {
                addChildren(p, depth + 1, matched);
            }
        }
    }

    private boolean nameMatches(Path p) {
        // Case-insensitive substring match on the last path element only, never on the full path.
        return p.getFileName().toString().toLowerCase(Locale.ROOT).contains(filter);
    }

    /** Does a name match anywhere strictly under {@code dir}? This is what makes a
     *  folder visible (and auto-expanded) while filtering for one of its files. */
    private boolean subtreeMatches(Path dir) {
        for (Path p : FileOps.list(dir)) {
            if (Files.isDirectory(p)) {
                if (Prefs.filesFilterFolders && nameMatches(p)) return true;
                if (subtreeMatches(p)) return true;
            } else if (nameMatches(p)) {
                return true;
            }
        }
        return false;
    }

    private void renderRows() {
        boolean wasFinishing = finishing;
        finishing = true;                 // suppress onBlur's commit while the old edit box is discarded
        treeList.clearAllScrollViewChildren();
        editField = null;
        for (int i = 0; i < rows.size(); i++) {
            treeList.addScrollViewChild(i == editorIndex ? editRow(rows.get(i)) : treeRow(rows.get(i)));
        }
        // Focus the fresh edit box.
        if (editField != null) {
            editField.focus();
        }
        finishing = wasFinishing;
    }

    private UIElement treeRow(Row r) {
        boolean sel = r.path().equals(selected);
        UIElement el = rowShell(r.depth());
        if (sel) el.addClass("id-row-sel");

        // An empty folder is never drawn open, even if its path is in the expanded set.
        Chevron chevron = new Chevron(r.dir(), r.empty(), !r.empty() && expanded.contains(r.path()));

        boolean pinned = r.dir() && isPinnedOpen(r.path());
        TextElement name = new Label().setText(r.path().getFileName().toString(), false);
        // Class priority: selected, then empty folder, then pinned, then other folder (no class),
        // then file (muted).
        name.addClass(sel ? "id-selected" : (r.empty() ? "member-x" : pinned ? "accent" : r.dir() ? "" : "muted"));
        if (pinned) name.style(s -> s.tooltips("Pinned open"));
        name.textStyle(s -> s.textWrap(TextWrap.HIDE));
        name.layout(l -> { l.flexGrow(1); l.flexShrink(1); });

        el.addChildren(chevron, name);
        el.addEventListener("mouseDown", ev -> onRowClick(r, ev.button));
        return el;
    }

    private UIElement editRow(Row r) {
        UIElement el = rowShell(r.depth());
        editField = new NameField();
        // Rename starts from the current name; new entries start blank.
        editField.setText(nameMode == NameMode.RENAME ? r.path().getFileName().toString() : "", false);
        editField.layout(l -> { l.flexGrow(1); l.height(ROW_H); });
        el.addChild(editField);
        return el;
    }

    private UIElement rowShell(int depth) {
        return new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(ROW_H);
            l.gapAll(2);
            // Each depth level adds INDENT px, so a row at depth 2 gets 2 + 20 = 22 px of left
            // padding.
            l.paddingLeft(2 + depth * INDENT);
        }).addClass("id-row");
    }

    private void onRowClick(Row r, int button) {
        selected = r.path();
        if (button == 1) {            // right-click — context menu, selection follows
            onContext.accept(r.path());
            rebuild();
            return;
        }
        if (r.dir()) {
            if (!r.empty()) {
                // Toggle idiom: remove returns false when the path was absent, and only then is it
                // added.
                if (!expanded.remove(r.path())) expanded.add(r.path());
            }
            rebuild();
        } else if (button == 2) {     // middle-click — always a fresh tab
            onOpenNewTab.accept(r.path());
            rebuild();
        } else {
            long now = System.currentTimeMillis();
            // The first click of a pair has already run onOpen; a second click on the same path
            // within 300 ms opens a new tab. The time is updated on every click, so clicks at
            // 1000, 1250 and 1400 ms make both later clicks open new tabs.
            boolean dbl = r.path().equals(lastClickPath) && now - lastClickTime < 300;
            lastClickPath = r.path();
            lastClickTime = now;
            if (dbl) onOpenNewTab.accept(r.path());
            else onOpen.accept(r.path());
            rebuild();
        }
    }

    // Keyboard navigation. Key events coming from text inputs other than the filter field
    // are ignored; from the filter field only Up/Down/Enter are handled.
    private void onKey(UIEvent e) {
        boolean typing = e.target instanceof TextField;
        // Keys from the inline name editor or any other text input are left alone; NameField
        // handles its own Enter and Escape.
        if (typing && e.target != filterField) return;
        if (rows.isEmpty()) return;
        int idx = selectedIndex();
        switch (e.keyCode) {
            // With no selection, Up starts from the last row and Down from the first; both stop at
            // the ends instead of wrapping.
            case GLFW.GLFW_KEY_UP -> select(idx < 0 ? rows.size() - 1 : Math.max(idx - 1, 0));
            case GLFW.GLFW_KEY_DOWN -> select(idx < 0 ? 0 : Math.min(idx + 1, rows.size() - 1));
            case GLFW.GLFW_KEY_RIGHT -> {
                // Left and Right are ignored while typing in the filter so they can move the text
                // cursor.
                if (typing || idx < 0) return;
                Row r = rows.get(idx);
                if (!r.dir() || r.empty()) return;   // not ours — leave for other handlers
                // add returns true when the folder was collapsed, so the first Right expands it in
                // place. A second Right moves to the first child, but only if the next row is
                // deeper.
                if (expanded.add(r.path())) select(idx);
                else if (idx + 1 < rows.size() && rows.get(idx + 1).depth() > r.depth()) select(idx + 1);
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (typing || idx < 0) return;
                Row r = rows.get(idx);
                // Left first collapses an expanded folder. Otherwise it moves to the parent row;
                // top-level rows stay put because the root has no row.
                if (r.dir() && expanded.remove(r.path())) { select(idx); break; }
                Path parent = r.path().getParent();
                if (parent == null || parent.equals(root)) return;   // nothing to collapse to
                selected = parent;
                select(selectedIndex());
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (idx < 0) return;
                Row r = rows.get(idx);
                if (r.dir()) {
                    if (!r.empty()) {
                        if (!expanded.remove(r.path())) expanded.add(r.path());
                    }
                    select(idx);
                } else {
                    onOpen.accept(r.path());
                }
            }
            default -> { return; }   // unhandled key: let it pass
        }
        // We acted on this event — stop it here.
        e.stopPropagation();
    }

    /** Index of {@link #selected} in the current rows, or -1. */
    private int selectedIndex() {
        if (selected == null) return -1;
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).path().equals(selected)) return i;
        return -1;
    }

    private void select(int idx) {
        if (idx < 0 || idx >= rows.size()) return;
        selected = rows.get(idx).path();
        rebuild();
        ensureVisible(selectedIndex());
    }

    /** Scrolls the tree so row {@code idx} stays on screen (all rows are fixed ROW_H). */
    private void ensureVisible(int idx) {
        if (idx < 0) return;
        float viewH = treeList.viewPort.getContentHeight();
        // range is the scrollable distance in pixels. With 30 rows (420 px) in a 140 px view it is
        // 280. Selecting row 25 from the top moves off to 25*14+14-140 = 224, which is 0.8
        // normalized.
        float range = rows.size() * ROW_H - viewH;
        if (viewH <= 0 || range <= 0) return;   // scrollbar hidden — everything's visible
        float off = treeList.verticalScroller.getNormalizedValue() * range;
        if (idx * ROW_H < off) off = idx * ROW_H;
        else if (idx * ROW_H + ROW_H > off + viewH) off = idx * ROW_H + ROW_H - viewH;
        // Clamped to 0..1 so the scroller value stays valid at the list ends.
        treeList.verticalScroller.setNormalizedValue(Math.max(0, Math.min(1, off / range)));
    }

    // The edit input lives in the tree, so its blur fires on every rebuild that discards it.
    // finishing suppresses the implicit commit (onBlur) while we rebuild or move focus ourselves.
    private boolean finishing;

    private void commitName() {
        // A blur that arrives after the edit has ended lands here and does nothing.
        if (nameMode == NameMode.NONE) return;
        NameMode mode = nameMode;
        String name = editField == null ? "" : editField.getText().trim();
        // The name must be read before endEdit, because the rebuild inside it renders no edit row
        // and leaves editField null. Ending the edit first also removes the editor whatever the
        // outcome below.
        endEdit();
        if (name.isEmpty()) return;
        // Rejects names that would step out of the parent or create a nested path, with either
        // separator style.
        if (name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            StudioDialogs.style(Dialog.showNotification("Invalid name", name, null));
            return;
        }

        if (mode == NameMode.RENAME) {
            // The source is the current selection; renaming was already cleared by endEdit.
            Path src = selected;
            if (src == null) return;
            Path dest = src.resolveSibling(name);
            if (!inRoot(dest)) {
                StudioDialogs.style(Dialog.showNotification("Rename", "Outside instance root", null));
                return;
            }
            try {
                // The callback runs only after the move has succeeded.
                Files.move(src, dest);
                onRename.accept(src, dest);
                selected = dest;
                refresh();
            } catch (IOException e) {
                StudioDialogs.style(Dialog.showNotification("Rename failed", e.getMessage() == null ? "" : e.getMessage(), null));
            }
            return;
        }

        try {
            // The target folder is recomputed from the selection at commit time, because endEdit
            // cleared creatingParent.
            Path dir = selectedDir();
            Path dest = dir.resolve(name);
            if (!inRoot(dest)) {
                StudioDialogs.style(Dialog.showNotification("Create", "Outside instance root", null));
                return;
            }
            if (mode == NameMode.NEW_FOLDER) {
                Files.createDirectories(dest);
            } else {
                // Missing parent folders are created first. An existing file with the same name is
                // kept as is, but it is still selected.
                Files.createDirectories(dir);
                if (!Files.exists(dest)) Files.createFile(dest);
            }
            selected = dest;
            refresh();
            // Only new files are opened, and always in a fresh tab; new folders are just selected.
            if (mode == NameMode.NEW_FILE) onOpenNewTab.accept(dest);
        } catch (IOException e) {
            StudioDialogs.style(Dialog.showNotification("Create failed", e.getMessage() == null ? "" : e.getMessage(), null));
        }
    }

    private void cancelName() {
        endEdit();
    }

    /**
     * Tears down the edit cycle: drops editor state and rebuilds with finishing raised, so the
     * discarded edit input's blur doesn't commit again. finishing is lowered afterwards; a late
     * blur is then a no-op because nameMode is NONE.
     */
    private void endEdit() {
        finishing = true;
        nameMode = NameMode.NONE;
        renaming = null;
        creatingParent = null;
        rebuild();
        finishing = false;
    }

    // ---- favorites ----

    private void refreshFavorites() {
        Arrow.Dir dir = Prefs.filesFavoritesCollapsed ? Arrow.Dir.RIGHT : Arrow.Dir.DOWN;
        favArrow.setDir(dir);
        // Without the vector arrow, a text glyph is put in front of the header text instead.
        favHeader.setText((Arrow.vector() ? "" : Arrow.glyph(dir) + " ") + "FAVORITES (" + Prefs.favorites.size() + ")");
        favList.clearAllScrollViewChildren();
        favList.setDisplay(!Prefs.filesFavoritesCollapsed);
        // While collapsed, the list is hidden and no rows are built at all.
        if (Prefs.filesFavoritesCollapsed) return;
        for (String key : Prefs.favorites) {
            Path p = Path.of(key);
            favList.addScrollViewChild(favRow(p));
        }
    }

    private UIElement favRow(Path p) {
        UIElement el = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(ROW_H);
            l.gapAll(2);
            l.paddingLeft(2);
        }).addClass("id-row");
        // The star marks a favorite — clicking it unfavorites.
        TextElement star = new Label().setText("*");
        star.addClass("accent");
        star.textStyle(s -> s.textWrap(TextWrap.HIDE));
        star.layout(l -> l.width(9));
        star.style(s -> s.tooltips("Remove from favorites"));
        // Stopping the event keeps the row's own mouseDown from also opening the path.
        star.addEventListener("mouseDown", e -> { e.stopPropagation(); toggleFavorite(p); });
        // getFileName is null for a root path, so the full string is shown instead.
        TextElement name = new Label().setText(p.getFileName() == null ? p.toString() : p.getFileName().toString(), false);
        name.addClass("muted");
        name.textStyle(s -> s.textWrap(TextWrap.HIDE));
        name.layout(l -> { l.flexGrow(1); l.flexShrink(1); });
        el.addChildren(star, name);
        el.addEventListener("mouseDown", ev -> {
            // Folders react only to a left click, which reveals them; files open on a left click,
            // or in a new tab on a middle click.
            if (Files.isDirectory(p)) {
                if (ev.button == 0) reveal(p);
            } else if (ev.button == 2) onOpenNewTab.accept(p);
            else if (ev.button == 0) onOpen.accept(p);
        });
        return el;
    }

    private void confirm(String message, String action, Runnable onConfirm) {
        ModularUI mui = getModularUI();
        // Without a ModularUI, the dialog is attached to the tree itself.
        ConfirmDialog.show(mui == null ? this : mui.ui.rootElement, action, message, action, onConfirm);
    }

    // ---- widgets ----

    /** Triangle disclosure indicator — nothing for files, faint for empty dirs. */
    private static final class Chevron extends UIElement {
        private final boolean dir;
        private final boolean empty;
        private final boolean open;

        Chevron(boolean dir, boolean empty, boolean open) {
            this.dir = dir;
            this.empty = empty;
            this.open = open;
            layout(l -> l.width(11).height(ROW_H));
        }

        @Override
        public void drawBackgroundAdditional(IGUIContext context) {
            // Files draw nothing, and drawing happens only with a concrete GUIContext that exposes
            // graphics.
            if (!dir || !(context instanceof GUIContext ctx)) return;
            GuiGraphicsExtractor g = ctx.graphics;
            int cx = Math.round(getContentX() + getContentWidth() / 2f);
            int cy = Math.round(getContentY() + getContentHeight() / 2f);
            int color = empty ? Palette.current().textMuted() : Palette.current().textDim();
            for (int i = 0; i < 4; i++) {
                if (open) {   // ▾
                    // Four strips that shrink by 1 px on each side, 7 px wide down to 1 px, form a
                    // downward triangle; the closed branch uses vertical strips to point right.
                    g.fill(cx - 3 + i, cy - 2 + i, cx + 4 - i, cy - 1 + i, color);
                } else {      // ▸
                    g.fill(cx - 2 + i, cy - 3 + i, cx - 1 + i, cy + 4 - i, color);
                }
            }
        }
    }

    /** Inline name editor: Enter commits, Escape cancels, focus-loss *commits* (the edit input is
     *  in the tree, so its blur fires on routine tree rebuilds — see {@link #commitName}). */
    private final class NameField extends TextField {
        @Override
        protected void onKeyDown(UIEvent event) {
            if (event.keyCode == GLFW.GLFW_KEY_ENTER || event.keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                event.stopPropagation();   // keep the Enter off the tree's key handler
                commitName();
            } else if (event.keyCode == GLFW.GLFW_KEY_ESCAPE) {
                event.stopPropagation();
                cancelName();
            } else {
                super.onKeyDown(event);    // ordinary typing
            }
        }

        @Override
        protected void onBlur(UIEvent event) {
            super.onBlur(event);
            if (!finishing && nameMode != NameMode.NONE) commitName();
        }
    }
}
