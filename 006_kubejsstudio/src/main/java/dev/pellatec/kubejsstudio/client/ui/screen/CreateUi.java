/*
 * Provides a client screen for authoring new registry entries of each CreateEntry kind, which are
 * queued as operations and written to a KubeJS startup script on apply. The left browser lists ids
 * that are already in the script and ids with queued creations; selecting one fills the form on
 * the right. The form's rows are rebuilt from CreateField.forKind for the current mode and type,
 * and each editor registers a reader in reads so readValues can collect the edited text. Queue,
 * delete and apply all finish by refreshing the list and the pending dock so they stay in step
 * with Workspace.INSTANCE.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Switch;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.kubejsstudio.client.Hotkeys;
import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.ui.kit.ApplyFlow;
import dev.pellatec.kubejsstudio.client.ui.kit.BrowserList;
import dev.pellatec.kubejsstudio.client.ui.kit.CollapsibleSplit;
import dev.pellatec.kubejsstudio.client.ui.kit.PendingDock;
import dev.pellatec.kubejsstudio.client.ui.kit.ResourcePicker;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioFrame;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.CreateEntry;
import dev.pellatec.kubejsstudio.core.op.CreateField;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.serializer.CreateParse;
import dev.pellatec.kubejsstudio.core.serializer.KubeJsAssembler;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class CreateUi {

    /**
     * Fixed width of every field label; labels may still shrink, and overflowing text is hidden.
     */
    private static final int LABEL_W = 130;
    /**
     * Base width of the namespace field and of short editors; wider editors add to it.
     */
    private static final int FIELD_W = 90;

    private final BrowserList list;
    /**
     * One segment button per kind, in enum order, which is also their order in the toggle row.
     */
    private final Map<CreateEntry.Kind, Button> modeBtns = new EnumMap<>(CreateEntry.Kind.class);
    private final PendingDock dock;
    private UIElement root;

    private final UIElement iconEl;
    private final Label headerLabel = new Label();
    private final Label statusLabel = new Label();
    private final TextField nsField = new TextField();
    private final TextField pathField = new TextField();
    private final Selector<String> typeSel = new Selector<>();
    private final TextField tagsField = new TextField();
    private final ScrollerView rows = new ScrollerView();
    private final Button deleteBtn;

    private CreateEntry.Kind mode;
    private String type = "";
    private List<CreateField> fields = List.of();
    /**
     * Readers for the editors currently on screen, keyed by field. buildRows clears it before each
     * rebuild, so it only ever holds the current rows.
     */
    private final Map<CreateField, Supplier<String>> reads = new EnumMap<>(CreateField.class);
    /**
     * Ids already written to the script for the current mode, as reported by ApplyPipeline.
     * Deleting an id queues a script removal only when it is in this set.
     */
    private Set<String> managed = Set.of();

    private CreateUi() {
        Prefs.load();
        // Any saved registry name that matches no kind falls back to ITEM.
        mode = kindOf(Prefs.createRegistry);

        list = new BrowserList(this::onSelect, this::onDeleteRequest);

        for (CreateEntry.Kind k : CreateEntry.Kind.values()) {
            modeBtns.put(k, seg(plural(k), () -> setMode(k)));
        }

        // The lambda reads the root field when the apply button is clicked, by which time the
        // constructor has assigned it.
        dock = new PendingDock(() -> ApplyFlow.applyClicked(root, this::afterApply));

        iconEl = new UIElement().layout(l -> {
            l.width(16);
            l.height(16);
            l.flexShrink(0);
        });
        headerLabel.setText("New " + noun());
        headerLabel.textStyle(s -> s.adaptiveWidth(true));
        headerLabel.layout(l -> l.flexShrink(0));
        statusLabel.addClass("muted");
        statusLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
        statusLabel.layout(l -> l.flexGrow(1).flexShrink(1));

        TextElement outputNote = new Label().setText("Output: KubeJS only");
        outputNote.addClass("muted");
        outputNote.textStyle(s -> s.adaptiveWidth(true));
        outputNote.layout(l -> l.flexShrink(0));
        outputNote.style(s -> s.tooltips("New entries are written to a KubeJS startup script"));

        UIElement header = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(6);
        });
        header.addChildren(iconEl, headerLabel, statusLabel, outputNote);

        rows.layout(l -> l.flex(1).widthPercent(100));
        rows.addClass("list-inset");

        deleteBtn = new Button().setText("Delete").setOnClick(e -> onDeleteRequest(currentId()));
        deleteBtn.style(s -> s.tooltips("Queue removing this entry from the startup script"));
        deleteBtn.setActive(false);
        Button revertBtn = new Button().setText("Revert").setOnClick(e -> reload());
        revertBtn.style(s -> s.tooltips("Discard edits and reload the queued or applied values"));
        Button queueBtn = new Button().setText("Queue").setOnClick(e -> queue());
        queueBtn.addClass("primary-button");
        queueBtn.style(s -> s.tooltips("""
                Add this entry to the pending changes list below""" + Hotkeys.hint("screen.queue")));
        UIElement actions = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.justifyContent(AlignContent.END);
            l.gapAll(6);
        });
        actions.addChildren(deleteBtn, revertBtn, queueBtn);

        UIElement form = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(6);
        }).addClass("panel");
        form.addChildren(header, divider(), idRow(), typeRow(), rows, tagsRow(), divider(), actions);

        // The saved side-list width is treated as pixels out of 600 and turned into a percentage
        // clamped to 12–45. For example, a saved width of 150 gives 25%, and 400 would give 66.7
        // but is clamped to 45.
        float percent = Math.max(12f, Math.min(45f, Prefs.sideListW * 100f / 600f));
        UIElement split = CollapsibleSplit.horizontal(
                browser(), form, percent, 12, Prefs.sideListCollapsed, p -> {
                    // A zero split means the list was collapsed; the last open width is kept so it
                    // can be restored, e.g. 30% is saved back as 180.
                    Prefs.sideListCollapsed = p <= 0f;
                    if (p > 0f) Prefs.sideListW = Math.round(p * 600f / 100f);
                    Prefs.save();
                });
        UIElement dockSplit = CollapsibleSplit.verticalDock(split, dock, Prefs::save);
        dockSplit.layout(l -> l.flexGrow(1).widthPercent(100));

        root = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(5);
            l.widthPercent(100);
            l.heightPercent(100);
        });
        root.addChildren(dockSplit);
        // The listener is registered for the capture phase, so hotkeys are seen before the focused
        // child handles the key.
        root.addEventListener("keyDown", this::onKey, true);

        // Order matters: the list is filled and the form reset before the saved search and
        // selection are reapplied on top.
        syncToggle();
        refreshList();
        startNew();
        if (!Prefs.createSearch.isEmpty()) list.setSearch(Prefs.createSearch);
        if (!Prefs.createSelected.isEmpty()) list.selectEntry(Prefs.createSelected);
    }

    public static void open() {
        // If a cached session for this screen exists, it is shown instead and no new instance is
        // built.
        if (StudioSession.show("create")) return;
        CreateUi ui = new CreateUi();
        Minecraft.getInstance().setScreen(
                StudioFrame.screen("create", ui.root, "Create", ui::onDataReload, ui::saveSession));
    }

    public static void edit(CreateEntry.Kind kind, String id) {
        // Any cached session is dropped, so the constructor runs again and picks up the registry
        // saved just below as its mode.
        StudioSession.evict("create");
        Prefs.load();
        Prefs.createRegistry = CreateEntry.registryOf(kind);
        Prefs.save();
        CreateUi ui = new CreateUi();
        Minecraft.getInstance().setScreen(
                StudioFrame.screen("create", ui.root, "Create", ui::onDataReload, ui::saveSession));
        // The search is narrowed to the id so the entry is visible in the list when it is
        // selected.
        ui.list.setSearch(id);
        ui.list.selectEntry(id);
    }

    // ---- Layout ----

    private UIElement browser() {
        UIElement toggle = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.gapAll(4);
        });
        for (Button b : modeBtns.values()) toggle.addChild(b);

        Button newBtn = new Button().setText("New").setOnClick(e -> startNew());
        newBtn.addClass("primary-button");
        newBtn.style(s -> s.tooltips("Start a blank entry"));

        UIElement panel = new UIElement().addClass("panel").layout(l -> {
            l.flex(1);
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        panel.addChildren(toggle, newBtn, list);
        return panel;
    }

    private UIElement idRow() {
        nsField.setAnyString();
        nsField.setText("kubejs", false);
        nsField.layout(l -> l.width(FIELD_W).flexShrink(0));
        nsField.style(s -> s.tooltips("Namespace, usually your pack or mod name"));
        pathField.setAnyString();
        pathField.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(60));
        pathField.style(s -> s.tooltips("Name, lower case with underscores"));

        UIElement row = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(6);
        });
        row.addChildren(
                fieldLabel("Id", "The full id, e.g. mypack:ruby"),
                nsField,
                new Label().setText(":"),
                pathField
        );
        return row;
    }

    private UIElement typeRow() {
        // Type names are shown with underscores as spaces, and the empty type is shown as "basic".
        typeSel.setCandidateUIProvider(UIElementProvider.text(t -> Component.literal(
                t != null && !t.isEmpty() ? t.replace('_', ' ') : "basic")));
        typeSel.setCandidates(CreateField.types(mode));
        typeSel.setValue("", false);
        typeSel.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(60));
        // Changing the type rebuilds the rows while carrying over values already typed. A field
        // present in both the old and new type keeps its value; any other field starts at its
        // default.
        typeSel.setOnValueChanged(t -> {
            type = t == null ? "" : t;
            buildRows(readValues());
        });

        UIElement row = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(6);
        });
        row.addChildren(fieldLabel("Type", "Builder shape. Basic is the plain builder."), typeSel);
        return row;
    }

    private UIElement tagsRow() {
        tagsField.setAnyString();
        tagsField.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(60));
        tagsField.style(s -> s.tooltips("Comma separated tag ids, e.g. minecraft:planks, forge:ingots"));

        UIElement row = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(6);
        });
        row.addChildren(
                fieldLabel("Tags", "Tags applied on registration, comma separated"),
                tagsField
        );
        return row;
    }

    private void onKey(UIEvent e) {
        // Keys aimed at an element under an overlay are ignored, so typing in a dialog does not
        // trigger screen hotkeys.
        if (StudioFrame.underOverlay(e.target)) return;
        if (Hotkeys.matches(e, "screen.focusSearch")) {
            CollapsibleSplit.reveal(list);
            list.focusSearch();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "screen.queue")) {
            queue();
            e.stopPropagation();
        }
    }

    // ---- Lifecycle ----

    private void startNew() {
        // Resets every form part to a blank entry of the current mode; the type candidates are
        // reloaded because they depend on the mode.
        type = "";
        typeSel.setCandidates(CreateField.types(mode));
        typeSel.setValue("", false);
        nsField.setText("kubejs", false);
        pathField.setText("", false);
        tagsField.setText("", false);
        iconEl.style(s -> s.backgroundTexture(new ItemStackTexture(ItemStack.EMPTY)));
        headerLabel.setText("New " + noun(), false);
        buildRows(new EnumMap<>(CreateField.class));
        deleteBtn.setActive(false);
        setStatus("Give it an id, then queue it", "muted");
    }

    private void onSelect(String id) {
        // An empty id means the selection was cleared, so the form goes back to a blank entry.
        if (id.isEmpty()) {
            startNew();
            saveSession();
            return;
        }
        load(id);
        saveSession();
    }

    private void load(String id) {
        // A queued creation takes priority over what the script holds, so the form shows the
        // newest edits for an id.
        CreateEntry entry = pendingFor(id);
        boolean queued = entry != null;
        if (entry == null) entry = applied(id);
        if (entry == null) {
            // Reached when there is no queued creation and the script has no parsable statement
            // for this id, including when the script cannot be read.
            setStatus("Could not read " + id + " back from the script", "diff-del");
            return;
        }
        show(entry);
        setStatus(queued ? "Loaded queued change" : "Applied, restart to see it live",
                queued ? "accent" : "value-changed");
    }

    private void show(CreateEntry entry) {
        // The id is split at its first colon, e.g. "mypack:ruby" fills namespace "mypack" and name
        // "ruby".
        int c = entry.id().indexOf(':');
        nsField.setText(entry.id().substring(0, c), false);
        pathField.setText(entry.id().substring(c + 1), false);
        type = entry.type();
        typeSel.setValue(type, false);
        tagsField.setText(String.join(", ", entry.tags()), false);
        iconEl.style(s -> s.backgroundTexture(
                new ItemStackTexture(GameState.iconFor(registry(), entry.id()))));
        headerLabel.setText(entry.id(), false);
        // Rows are built after type is set, because the field list depends on the type.
        buildRows(entry.values());
        deleteBtn.setActive(true);
    }

    /**
     * Reloads whatever id the fields currently spell out, which may differ from the list's
     * selection if the user edited the id.
     */
    private void reload() {
        String id = currentId();
        if (id.isEmpty()) startNew();
        else load(id);
    }

    // ---- Fields ----

    private void buildRows(Map<CreateField, String> values) {
        // For each field, the value comes from the given map or, if absent, from the field's
        // default.
        fields = CreateField.forKind(mode, type);
        rows.clearAllScrollViewChildren();
        reads.clear();
        for (CreateField f : fields) {
            rows.addScrollViewChild(row(f, values.getOrDefault(f, f.def)));
        }
    }

    private UIElement row(CreateField f, String value) {
        UIElement r = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(6);
            l.paddingLeft(2);
            l.paddingTop(3);
            l.paddingBottom(3);
        });
        r.addChildren(fieldLabel(f.label, f.desc), spacer(), editor(f, value));
        return r;
    }

    private UIElement editor(CreateField f, String value) {
        switch (f.type) {
            case BOOL, FLAG -> {
                // Only the exact string "true" turns the switch on; any other value, including a
                // blank one, starts it off.
                Switch sw = new Switch().setOn("true".equals(value));
                sw.layout(l -> l.flexShrink(0));
                reads.put(f, () -> sw.getValue() ? "true" : "false");
                return sw;
            }
            case CHOICE -> {
                List<String> opts = new ArrayList<>();
                // An empty option is offered only when the field has no default, so an unset
                // choice can be kept.
                if (f.def.isEmpty()) opts.add("");
                opts.addAll(f.choices);
                Selector<String> sel = new Selector<>();
                sel.setCandidateUIProvider(UIElementProvider.text(
                        s -> Component.literal(s != null && !s.isEmpty() ? s.replace('_', ' ') : "unset")));
                sel.setCandidates(opts);
                // A value not among the options, such as one parsed from a hand-edited script,
                // falls back to the field's default.
                sel.setValue(opts.contains(value) ? value : f.def, false);
                sel.layout(l -> l.width(120).flexShrink(0));
                reads.put(f, () -> {
                    String v = sel.getValue();
                    return v == null ? "" : v;
                });
                return sel;
            }
            case TEXTURE, MODEL -> {
                TextField tf = new TextField();
                tf.setAnyString();
                tf.setText(value, false);
                tf.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(60));
                reads.put(f, () -> {
                    String v = tf.getValue();
                    return v == null ? "" : v;
                });
                boolean texture = f.type == CreateField.Type.TEXTURE;
                Button browse = new Button().setText("...");
                // The picker is opened with a "block/" or "item/" prefix based on the field's
                // kind, and the chosen id replaces the text.
                browse.setOnClick(e -> ResourcePicker.show(root,
                        texture ? ResourcePicker.Kind.TEXTURE : ResourcePicker.Kind.MODEL,
                        f.kind == CreateEntry.Kind.BLOCK ? "block/" : "item/",
                        id -> tf.setText(id, false)));
                browse.layout(l -> l.width(16).flexShrink(0));
                browse.style(s -> s.tooltips(
                        "Browse loaded " + (texture ? "textures" : "models")));
                UIElement box = new UIElement().layout(l -> {
                    l.flexDirection(FlexDirection.ROW);
                    l.alignItems(AlignItems.CENTER);
                    l.gapAll(4);
                    l.width(FIELD_W + 80);
                    l.flexShrink(0);
                });
                box.addChildren(tf, browse);
                return box;
            }
            default -> {
                TextField tf = new TextField();
                switch (f.type) {
                    // Numeric fields accept the full int or float range, so only the text format
                    // is limited here.
                    case INT -> tf.setNumbersOnlyInt(Integer.MIN_VALUE, Integer.MAX_VALUE);
                    case FLOAT -> tf.setNumbersOnlyFloat(-Float.MAX_VALUE, Float.MAX_VALUE);
                    default -> tf.setAnyString();
                }
                tf.setText(value, false);
                // Free-text STRING and TEXT fields get 60 extra pixels over other plain editors.
                tf.layout(l -> l.width(f.type == CreateField.Type.STRING
                        || f.type == CreateField.Type.TEXT ? FIELD_W + 60 : FIELD_W).flexShrink(0));
                reads.put(f, () -> {
                    String v = tf.getValue();
                    return v == null ? "" : v;
                });
                return tf;
            }
        }
    }

    private Map<CreateField, String> readValues() {
        Map<CreateField, String> out = new EnumMap<>(CreateField.class);
        for (CreateField f : fields) {
            Supplier<String> read = reads.get(f);
            // Fields with no registered reader are left out instead of being mapped to a blank
            // string.
            if (read != null) out.put(f, read.get());
        }
        return out;
    }

    // ---- Queue / delete ----

    private void queue() {
        String id = currentId();
        if (id.isEmpty()) {
            setStatus("Give it a namespace and a name first", "diff-del");
            return;
        }
        Map<CreateField, String> values = new EnumMap<>(CreateField.class);
        for (Map.Entry<CreateField, String> e : readValues().entrySet()) {
            String v = e.getValue();
            // Blank values and values equal to the field's default are left out of the entry. For
            // example, a field whose default is "64" and whose editor shows "64" is not stored.
            if (!v.isBlank() && !v.equals(e.getKey().def)) values.put(e.getKey(), v);
        }
        CreateEntry op = new CreateEntry(mode, id, type, values, tags());
        // Only the first validation error is shown, and nothing is queued while any error remains.
        List<String> errs = op.validate();
        if (!errs.isEmpty()) {
            setStatus(errs.get(0), "diff-del");
            return;
        }
        // Any earlier queued creation of the same id and kind is removed first, so each id has at
        // most one queued creation.
        dropPending(id);
        Workspace.INSTANCE.add(op);
        headerLabel.setText(id, false);
        deleteBtn.setActive(true);
        setStatus("Queued " + id + " (restart after apply)", "value-changed");
        refreshList();
        // Refreshing the list first ensures a newly queued id is present before it is selected.
        list.selectEntry(id);
        dock.refresh();
    }

    private void onDeleteRequest(String id) {
        if (id == null || id.isBlank()) {
            setStatus("Pick a " + noun() + " first", "diff-del");
            return;
        }
        // A queued creation is dropped in both branches; for an id in the script a removal
        // operation is queued as well.
        boolean wasPending = dropPending(id);
        if (managed.contains(id)) {
            // The removal targets the current registry and the KubeJS backend.
            RemoveOverride op = new RemoveOverride(RemoveOverride.Kind.REGISTRY, id,
                    registry(), Backend.KUBEJS);
            List<String> errs = op.validate();
            if (!errs.isEmpty()) {
                setStatus(errs.get(0), "diff-del");
                return;
            }
            Workspace.INSTANCE.add(op);
            setStatus("Queued: " + op.summary(), "value-changed");
        } else {
            // When the id is neither in the script nor queued, nothing changes and only a status
            // is shown.
            if (!wasPending) {
                setStatus("Nothing to delete for " + id, "muted");
                return;
            }
            setStatus("Removed " + id + " from the queue", "value-changed");
        }
        refreshList();
        startNew();
        dock.refresh();
    }

    /** Removes any queued creation of this id, returning true if one existed. */
    private boolean dropPending(String id) {
        List<Operation> pending = Workspace.INSTANCE.pending();
        boolean found = false;
        // Walks backward so removing an index does not shift the entries still to be checked;
        // every match is removed, not only the first.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i) instanceof CreateEntry ce
                    && ce.kind() == mode && ce.id().equals(id)) {
                Workspace.INSTANCE.remove(i);
                found = true;
            }
        }
        return found;
    }

    private CreateEntry pendingFor(String id) {
        CreateEntry found = null;
        for (Operation op : Workspace.INSTANCE.pending()) {
            // No early exit, so if several creations match, the last one in the pending list wins.
            if (op instanceof CreateEntry ce && ce.kind() == mode && ce.id().equals(id)) found = ce;
        }
        return found;
    }

    private CreateEntry applied(String id) {
        List<String> statements;
        try {
            // Only statements from the StartupEvents.registry event are read, and each is parsed
            // against the current mode.
            statements = KubeJsAssembler.statements(scriptPath(), "StartupEvents.registry");
        } catch (UncheckedIOException e) {
            // A script that cannot be read is treated the same as one with no matching entry.
            return null;
        }
        for (String statement : statements) {
            CreateEntry entry = CreateParse.parse(mode, statement);
            if (entry != null && entry.id().equals(id)) return entry;
        }
        return null;
    }

    private Path scriptPath() {
        // Each registry has its own script file under startup_scripts/kubejsstudio in the KubeJS
        // root.
        return ApplyPipeline.kubejsRoot().resolve("startup_scripts/kubejsstudio")
                .resolve(CreateEntry.scriptFile(registry()));
    }

    // ---- Model ----

    private void refreshList() {
        managed = ApplyPipeline.managedCreatedIds(mode);
        // Script ids come first in their reported order, then queued ids; the set keeps each id
        // once, so an id that is both applied and queued appears a single time.
        Set<String> ids = new LinkedHashSet<>(managed);
        for (Operation op : Workspace.INSTANCE.pending()) {
            if (op instanceof CreateEntry ce && ce.kind() == mode) ids.add(ce.id());
        }
        List<BrowserList.Entry> entries = new ArrayList<>();
        for (String id : ids) {
            int c = id.indexOf(':');
            // An id with no colon is grouped under "minecraft"; otherwise its namespace is the
            // text before the first colon. The last argument flags whether the id is already in
            // the script.
            entries.add(new BrowserList.Entry(id, id, c < 0 ? "minecraft" : id.substring(0, c),
                    GameState.iconFor(registry(), id), managed.contains(id)));
        }
        list.setEntries(entries);
    }

    private List<String> tags() {
        List<String> out = new ArrayList<>();
        String raw = tagsField.getValue();
        if (raw == null) return out;
        // Splits on commas and trims each part, dropping empty ones: "a, , b" gives [a, b].
        for (String part : raw.split(",")) {
            String tag = part.strip();
            if (!tag.isEmpty()) out.add(tag);
        }
        return out;
    }

    private String currentId() {
        String ns = nsField.getValue() == null ? "" : nsField.getValue().strip();
        String path = pathField.getValue() == null ? "" : pathField.getValue().strip();
        // Both parts are trimmed, and if either is empty the whole id is empty, which callers
        // treat as "no id yet".
        return ns.isEmpty() || path.isEmpty() ? "" : ns + ":" + path;
    }

    private String registry() {
        return CreateEntry.registryOf(mode);
    }

    private String noun() {
        return registry();
    }

    private static String plural(CreateEntry.Kind kind) {
        String registry = CreateEntry.registryOf(kind);
        // Capitalizes the registry name and adds an "s", so a registry named "block" would give
        // "Blocks".
        return Character.toUpperCase(registry.charAt(0)) + registry.substring(1) + "s";
    }

    private static CreateEntry.Kind kindOf(String registry) {
        for (CreateEntry.Kind k : CreateEntry.Kind.values()) {
            if (CreateEntry.registryOf(k).equals(registry)) return k;
        }
        return CreateEntry.Kind.ITEM;
    }

    private void setMode(CreateEntry.Kind next) {
        // Clicking the active mode does nothing, so the current form is not wiped.
        if (mode == next) return;
        mode = next;
        Prefs.createRegistry = CreateEntry.registryOf(next);
        Prefs.save();
        // The list is reset before refreshing so a selection from the old mode does not carry
        // over.
        list.reset();
        syncToggle();
        refreshList();
        startNew();
    }

    private void syncToggle() {
        modeBtns.forEach((k, b) -> {
            if (k == mode) b.addClass("seg-active");
            else b.removeClass("seg-active");
        });
    }

    private void onDataReload() {
        refreshList();
    }

    private void afterApply() {
        refreshList();
        dock.refresh();
        String id = currentId();
        // After apply, the form reloads the current id if it is now in the script; otherwise it
        // resets to a blank entry.
        if (id.isEmpty() || !managed.contains(id)) startNew();
        else load(id);
    }

    private void saveSession() {
        Prefs.createSearch = list.search();
        Prefs.createSelected = list.selected();
        Prefs.save();
    }

    private void setStatus(String s, String clazz) {
        // All four status classes are removed first so exactly one style applies at a time.
        statusLabel.removeClasses("muted", "accent", "diff-del", "value-changed");
        statusLabel.addClass(clazz);
        statusLabel.setText(s, false);
    }

    // ---- Widgets ----

    private Button seg(String text, Runnable action) {
        Button b = new Button().setText(text).setOnClick(e -> action.run());
        // Segments grow equally, so the mode buttons split the toggle row evenly.
        b.layout(l -> l.flexGrow(1));
        return b;
    }

    private static Label fieldLabel(String text, String tooltip) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.width(LABEL_W).flexShrink(1));
        label.style(s -> s.tooltips(tooltip));
        return label;
    }

    private static UIElement spacer() {
        UIElement el = new UIElement().layout(l -> l.flexGrow(1).flexShrink(1));
        // The spacer ignores hit tests, so clicks on the empty gap go to the row beneath.
        el.setAllowHitTest(false);
        return el;
    }

    private static UIElement divider() {
        // A full-width line one pixel tall, drawn by the "divider" style class.
        return new UIElement().layout(l -> l.widthPercent(100).height(1)).addClass("divider");
    }
}
