/*
 * Edits the members of one tag in a chosen registry and queues the edit as a pending operation.
 * The browser on the left picks a tag. loadManaged then reads this mod's datapack JSON and KubeJS
 * script for that tag into the working lists adds, removes and replace, and snapshots them as the
 * applied sets. Row toggles, the picker, Empty and Revert change the working lists, and
 * showMembers redraws them with counts. queue() turns them into an EditTag or RemoveOverride,
 * folding in or replacing pending ops for the same tag. After the dock applies the queue,
 * afterApply reloads from disk.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.kubejsstudio.client.Hotkeys;
import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.ui.kit.ApplyFlow;
import dev.pellatec.kubejsstudio.client.ui.kit.CollapsibleSplit;
import dev.pellatec.kubejsstudio.client.ui.kit.EntryPicker;
import dev.pellatec.kubejsstudio.client.ui.kit.MemberList;
import dev.pellatec.kubejsstudio.client.ui.kit.PendingDock;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioFrame;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.client.ui.kit.TagBrowser;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.serializer.KubeJsAssembler;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.GsonHelper;

public final class TagsUi {

    /**
     * Captures the text after the tag id in an event.add call, lazily up to the first ')'. For
     * "event.add('c:gems', ['a:b', 'c:d'])" group 1 is "['a:b', 'c:d']".
     */
    private static final Pattern KUBE_ADD = Pattern.compile("event\\.add\\(\\s*[\"'][^\"']+[\"']\\s*,\\s*(.+?)\\)");
    private static final Pattern KUBE_REMOVE = Pattern.compile("event\\.remove\\(\\s*[\"'][^\"']+[\"']\\s*,\\s*(.+?)\\)");
    /**
     * Pulls each single- or double-quoted string out of the text that KUBE_ADD or KUBE_REMOVE
     * captured; collect feeds each one into a list.
     */
    private static final Pattern QUOTED = Pattern.compile("[\"']([^\"']+)[\"']");

    private final TagBrowser browser;
    private final MemberList memberList = new MemberList();
    private final UIElement emptyPane;
    private final PendingDock dock;
    private UIElement root;
    private final Label headerLabel = new Label();
    private final Label countsLabel = new Label();
    private final Label statusLabel = new Label();
    private final TextField tagBox = new TextField();
    private final Selector<Backend> outputSel = new Selector<>();
    private final Button newTagBtn;
    private final Button resetBtn;

    /**
     * Working lists in insertion order, kept free of duplicates by addUnique or a contains check;
     * an id can sit in both, and queue drops such adds.
     */
    private final List<String> adds = new ArrayList<>();
    private final List<String> removes = new ArrayList<>();
    // applied adds the user has marked for dropping
    private final Set<String> unadds = new LinkedHashSet<>();
    /**
     * Snapshot of adds and removes taken at the end of loadManaged. showMembers counts only
     * entries outside these as new, and toggleMember uses them to choose between dropping and
     * undoing.
     */
    private Set<String> appliedAdds = Set.of();
    private Set<String> appliedRemoves = Set.of();
    /**
     * Current members from the game at load time; empty for a tag the game does not have or one
     * being created.
     */
    private List<String> live = List.of();
    /**
     * Set by "replace": true in the JSON, by removeAll in the script, by Empty or by a seeded op;
     * queue then sends no removes of its own.
     */
    private boolean replace;

    private String tagId = "";
    private String tagFileError;
    private Backend backend = Backend.DATAPACK;
    /**
     * True while tagBox replaces the header label to take a new tag id.
     */
    private boolean creatingTag;
    /**
     * Tag ids in the current registry that ApplyPipeline reports as managed; enables Reset and
     * lets queue emit a RemoveOverride for an empty edit.
     */
    private Set<String> managed = Set.of();
    /**
     * True once the working lists mirror a queued op, after queue or seed. queue then replaces
     * pending ops for this tag without merging their contents, and an empty edit just unqueues
     * them.
     */
    private boolean queuedState;

    /**
     * Builds the header, member list, action row and the two splits, then opens either the
     * requested tag or the last saved browser state.
     */
    private TagsUi(String openTag) {
        Prefs.load();
        // Starts on the KubeJS backend only when the setting asks for it and the workspace reports
        // it available; otherwise it stays on datapack.
        if (Settings.kubejs && Workspace.INSTANCE.backendAvailable(Backend.KUBEJS)) backend = Backend.KUBEJS;

        browser = new TagBrowser(this::onSelect, this::resetOverride, this::managedFor);
        browser.setOnRegistryChanged(this::onRegistryChanged);

        // The dock's apply button runs ApplyFlow against root and calls afterApply once it is
        // done.
        dock = new PendingDock(() -> ApplyFlow.applyClicked(root, this::afterApply));

        headerLabel.setText("Select or create a tag");
        headerLabel.addClass("muted");
        headerLabel.textStyle(s -> s.adaptiveWidth(true).textWrap(TextWrap.HIDE));
        headerLabel.layout(l -> l.flexShrink(1f));
        countsLabel.addClass("muted");
        countsLabel.textStyle(s -> s.adaptiveWidth(true));
        countsLabel.layout(l -> l.flexShrink(0f));
        countsLabel.setDisplay(false);

        tagBox.textFieldStyle(s -> s.placeholder(Component.literal("namespace:path  (Enter to create)")));
        tagBox.layout(l -> l.flexGrow(1f).flexShrink(1f));
        tagBox.setDisplay(false);
        // 257 = Enter, 335 = keypad Enter, 256 = Escape
        tagBox.addEventListener("keyDown", e -> {
            if (e.keyCode == 257 || e.keyCode == 335) commitCreate();
            else if (e.keyCode == 256) toggleCreate();
        });

        // A null candidate renders as an empty label.
        outputSel.setCandidateUIProvider(UIElementProvider.text(b -> Component.literal(b == null ? "" : "Output: " + b.label)));
        outputSel.setOnValueChanged(this::onBackendPicked);
        outputSel.style(s -> s.tooltips(new String[]{"Switch output between datapack JSON and a KubeJS script"}));
        outputSel.layout(l -> l.width(140f).flexShrink(0f));
        outputSel.setCandidates(List.of(Backend.DATAPACK, Backend.KUBEJS));
        outputSel.setValue(backend, false);

        newTagBtn = new Button().setText("+ New tag").setOnClick(e -> toggleCreate());
        newTagBtn.style(s -> s.tooltips(new String[]{"Create a new tag by typing its id"}));
        newTagBtn.layout(l -> l.flexShrink(0f));

        var spacer = new UIElement().layout(l -> l.flexGrow(1f));
        var header = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(8f);
        });
        header.addChildren(new UIElement[]{headerLabel, countsLabel, tagBox, spacer, outputSel, newTagBtn});

        statusLabel.setText("");
        statusLabel.addClass("muted");
        statusLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
        statusLabel.layout(l -> l.widthPercent(100f).flexShrink(0f));

        memberList.setOnToggle(this::toggleMember);
        memberList.setRegistry(browser.registry());
        memberList.setDisplay(false);
        emptyPane = placeholder("Select or create a tag");

        var addBtn = new Button().setText("+ Add entry").setOnClick(e -> openPicker());
        addBtn.style(s -> s.tooltips(new String[]{"Pick entries to add to this tag"}));
        var emptyBtn = new Button().setText("Empty").setOnClick(e -> emptyTag());
        emptyBtn.style(s -> s.tooltips(new String[]{"Empty the tag, then add the entries you want"}));
        resetBtn = new Button().setText("Reset").setOnClick(e -> resetOverride(tagId));
        resetBtn.style(s -> s.tooltips(new String[]{"Queue restoring the original (removes KubeJS Studio's override)"}));
        resetBtn.setActive(false);
        var revertBtn = new Button().setText("Revert").setOnClick(e -> clearEdits());
        revertBtn.style(s -> s.tooltips(new String[]{"Discard edits and reload the last applied state"}));
        var queueBtn = new Button().setText("Queue").setOnClick(e -> queue());
        queueBtn.addClass("primary-button");
        queueBtn.style(s -> s.tooltips(new String[]{"Add this tag edit to the pending changes list below" + Hotkeys.hint("screen.queue")}));
        var actionSpacer = new UIElement().layout(l -> l.flexGrow(1f));
        var actions = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(6f);
        });
        actions.addChildren(new UIElement[]{addBtn, emptyBtn, actionSpacer, resetBtn, revertBtn, queueBtn});

        var form = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(6f);
        }).addClass("panel");
        form.addChildren(new UIElement[]{header, divider(), statusLabel, memberList, emptyPane, divider(), actions});

        // Prefs.sideListW holds pixels measured against a 600-wide frame and is turned into a
        // percent clamped to 12..45. For example, 180 gives 30 and 400 gives 45. The callback
        // reverses this: 25 percent stores 150, and a collapse (p <= 0) keeps the old width.
        var split = CollapsibleSplit.horizontal(browser, form,
                Math.max(12f, Math.min(45f, Prefs.sideListW * 100f / 600f)), 12f,
                Prefs.sideListCollapsed, p -> {
                    Prefs.sideListCollapsed = p <= 0f;
                    if (p > 0f) Prefs.sideListW = Math.round(p * 600f / 100f);
                    Prefs.save();
                });
        var dockSplit = CollapsibleSplit.verticalDock(split, dock, Prefs::save);
        dockSplit.layout(l -> l.flexGrow(1f).widthPercent(100f));

        root = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(5f);
            l.widthPercent(100f);
            l.heightPercent(100f);
        });
        root.addChildren(new UIElement[]{dockSplit});
        // Routes key presses anywhere in the screen to onKey for the search and queue hotkeys.
        root.addEventListener("keyDown", this::onKey, true);

        // An explicit tag always opens in the item registry. Otherwise the registry, search and
        // selection saved by saveSession are restored, and each empty one is skipped.
        if (openTag != null && !openTag.isEmpty()) {
            browser.setRegistry("item");
            browser.setSearch(openTag);
            browser.selectEntry(openTag);
        } else {
            String reg = Prefs.tagsRegistry;
            String q = Prefs.tagsSearch;
            String sel = Prefs.tagsSelected;
            if (!reg.isEmpty()) browser.setRegistry(reg);
            if (!q.isEmpty()) browser.setSearch(q);
            if (!sel.isEmpty()) browser.selectEntry(sel);
        }
    }

    private void onKey(UIEvent e) {
        // Hotkeys are ignored while the event target is under an overlay.
        if (StudioFrame.underOverlay(e.target)) return;
        if (Hotkeys.matches(e, "screen.focusSearch")) {
            CollapsibleSplit.reveal(browser);
            browser.focusSearch();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "screen.queue")) {
            queue();
            e.stopPropagation();
        }
    }

    public static void open() {
        open(null);
    }

    /**
     * Without a tag, a cached tags session is shown again if StudioSession has one. With a tag,
     * the cache is evicted so a fresh UI opens on that tag.
     */
    public static void open(String openTag) {
        if (openTag == null) {
            if (StudioSession.show("tags")) return;
        } else {
            StudioSession.evict("tags");
        }
        var ui = new TagsUi(openTag);
        Minecraft.getInstance().setScreen(StudioFrame.screen("tags", ui.root, "Tags", ui::onDataReload, ui::saveSession));
    }

    /**
     * Opens a fresh screen on the op's tag, then seeds it, so the op is merged over the state
     * loaded from the files.
     */
    public static void edit(EditTag op) {
        StudioSession.evict("tags");
        var ui = new TagsUi(op.tagId());
        Minecraft.getInstance().setScreen(StudioFrame.screen("tags", ui.root, "Tags", ui::onDataReload, ui::saveSession));
        ui.seed(op);
    }

    /**
     * Merges a queued op into the state loaded from disk. For example, applied adds {a, b} and op
     * adds [b, c] give adds [b, c] with a marked in unadds. Removes are cut to the op's own unless
     * it replaces, then the op's removes are appended.
     */
    private void seed(EditTag op) {
        backend = op.backend();
        outputSel.setValue(backend, false);
        browser.setRegistry(op.registry());
        browser.setSearch(op.tagId());
        browser.selectEntry(op.tagId());
        // Loads the tag directly when selecting it in the browser did not already load it.
        if (!op.tagId().equals(tagId)) loadManaged(op.tagId());
        exitCreate();
        for (String a : appliedAdds) {
            if (!op.adds().contains(a)) {
                adds.remove(a);
                unadds.add(a);
            }
        }
        for (String a : op.adds()) addUnique(adds, a);
        // Applied removes that the op no longer holds were dropped; a replacing op holds none.
        if (!op.replace()) removes.retainAll(op.removes());
        for (String r : op.removes()) addUnique(removes, r);
        replace |= op.replace();
        queuedState = true;
        updateResetBtn();
        showMembers();
        setStatus("Editing queued: " + op.summary(), "accent");
    }

    /**
     * Handed to StudioFrame as the session save hook, and also called on selection and registry
     * changes, so the next open without a tag can restore this state.
     */
    private void saveSession() {
        Prefs.tagsRegistry = browser.registry();
        Prefs.tagsSearch = browser.search();
        Prefs.tagsSelected = tagId;
        Prefs.save();
    }

    private String registry() {
        // Falls back to "item" while the browser field is still unassigned.
        return browser == null ? "item" : browser.registry();
    }

    /**
     * Empty when GameState has no server.
     */
    private Set<String> managedFor() {
        MinecraftServer s = GameState.server();
        if (s == null) return Set.of();
        return ApplyPipeline.managedTagIds(s, registry());
    }

    /**
     * Reloads from disk after a data reload, so any unqueued edits on the open tag are replaced by
     * the files' contents.
     */
    private void onDataReload() {
        managed = managedFor();
        browser.refreshList();
        if (!tagId.isBlank()) loadManaged(tagId);
        updateResetBtn();
    }

    /**
     * Like onDataReload, but also refreshes the dock, which the apply has just emptied or changed.
     */
    private void afterApply() {
        managed = managedFor();
        browser.refreshList();
        dock.refresh();
        if (!tagId.isBlank()) loadManaged(tagId);
        updateResetBtn();
    }

    /**
     * Switching registry drops the tag, every working list and the snapshots, and reloads managed
     * ids for the new registry.
     */
    private void onRegistryChanged() {
        exitCreate();
        queuedState = false;
        tagId = "";
        adds.clear();
        removes.clear();
        unadds.clear();
        appliedAdds = Set.of();
        appliedRemoves = Set.of();
        replace = false;
        live = List.of();
        managed = managedFor();
        memberList.setRegistry(registry());
        headerLabel.setText("Select or create a tag").addClass("muted");
        showMembers();
        updateResetBtn();
        setStatus("Editing " + regLabel(registry()).toLowerCase(Locale.ROOT) + " tags", "muted");
        saveSession();
    }

    /**
     * The status shows memberRowCount for an existing tag, "New tag" for an unknown one, or the
     * parse error recorded by loadManaged.
     */
    private void onSelect(String tag) {
        if (tag == null || tag.isEmpty()) return;
        managed = managedFor();
        loadManaged(tag);
        exitCreate();
        updateResetBtn();
        boolean exists = GameState.tagExists(registry(), tag);
        int n = memberRowCount();
        if (tagFileError != null)
            setStatus("Invalid JSON in " + tag + ", fix it in the Files tab: " + tagFileError, "diff-del");
        else setStatus(exists ? n + " entries" : "New tag", exists ? "muted" : "accent");
        saveSession();
    }

    /**
     * Resets all working state and reads both backends' files regardless of the selected backend,
     * uniting their entries. Without a server, or for an id with no namespace before ':', only
     * live is filled.
     */
    private void loadManaged(String tag) {
        queuedState = false;
        tagFileError = null;
        tagId = tag;
        adds.clear();
        removes.clear();
        unadds.clear();
        replace = false;
        String reg = registry();
        live = GameState.tagExists(reg, tag) ? GameState.tagMemberIds(reg, tag) : List.of();

        MinecraftServer s = GameState.server();
        int i = tag.indexOf(':');
        if (s != null && i > 0) {
            String ns = tag.substring(0, i);
            String path = tag.substring(i + 1);

            // For tag "c:gems" in registry "item" this resolves to dataRoot/c/tags/item/gems.json.
            Path dp = ApplyPipeline.dataRoot().resolve(ns + "/tags/" + reg + "/" + path + ".json");
            if (Files.isRegularFile(dp)) {
                try {
                    JsonObject o = GsonHelper.parse(Files.readString(dp));
                    if (o.has("replace") && o.get("replace").getAsBoolean()) replace = true;

                    if (o.has("values")) for (JsonElement e : o.getAsJsonArray("values"))
                        addUnique(adds, e.getAsString());

                    if (o.has("remove")) for (JsonElement e : o.getAsJsonArray("remove"))
                        addUnique(removes, e.getAsString());
                } catch (IOException e) {
                } catch (RuntimeException e) {
                    tagFileError = e.getMessage();
                }
            }

            // One script per registry, such as item.js. Only statements that start with event.add,
            // remove or removeAll on this exact tag in single quotes count; Pattern.quote keeps
            // ':' and '.' literal.
            Path kp = ApplyPipeline.kubejsRoot().resolve("server_scripts/kubejsstudio/tags/" + reg + ".js");
            var mine = Pattern.compile("event\\.(removeAll|remove|add)\\(\\s*'" + Pattern.quote(tag) + "'");
            List<String> statements = List.of();
            try {
                statements = KubeJsAssembler.statements(kp, "ServerEvents.tags");
            } catch (UncheckedIOException e) {
                tagFileError = e.getMessage();
            }
            for (String line : statements) {
                var m = mine.matcher(line);
                // lookingAt anchors the match at the start of the statement, so a tag mentioned
                // later in a line is ignored.
                if (!m.lookingAt()) continue;
                switch (m.group(1)) {
                    case "removeAll" -> replace = true;
                    case "add" -> collect(KUBE_ADD.matcher(line), adds);
                    case "remove" -> collect(KUBE_REMOVE.matcher(line), removes);
                }
            }
        }

        // Snapshots are taken only after both sources are read, so they cover entries from either
        // backend.
        appliedAdds = Set.copyOf(adds);
        appliedRemoves = Set.copyOf(removes);
        headerLabel.setText(tag).removeClass("muted");
        showMembers();
    }

    // Cycles a row between its live, added, removed and dropped states
    private void toggleMember(String id) {
        // A dropped applied add goes back into adds.
        if (unadds.remove(id)) {
            addUnique(adds, id);
        } else if (adds.contains(id) && appliedAdds.contains(id)) {
            // an add already in the applied state: mark it for dropping
            adds.remove(id);
            unadds.add(id);
        } else if (adds.remove(id)) {
            removes.remove(id);
        } else if (removes.contains(id) && appliedRemoves.contains(id)) {
            removes.remove(id);
        } else if (!removes.remove(id)) {
            addUnique(removes, id);
        }
        showMembers();
    }

    /**
     * Each pick goes through addEntry.
     */
    private void openPicker() {
        EntryPicker.show(root, registry(), this::addEntry);
    }

    /**
     * Adding an id cancels any pending remove or drop of that same id.
     */
    private void addEntry(String id) {
        if (id == null || id.isBlank()) return;
        if (!adds.contains(id)) adds.add(id);
        removes.remove(id);
        unadds.remove(id);
        showMembers();
        setStatus("Added " + id, "value-changed");
    }

    /**
     * Clearing the snapshots makes every later add count as new in the counts label.
     */
    private void emptyTag() {
        replace = true;
        adds.clear();
        removes.clear();
        unadds.clear();
        appliedAdds = Set.of();
        appliedRemoves = Set.of();
        showMembers();
        setStatus("Emptied, add entries then Queue", "accent");
    }

    /**
     * A second call while creating cancels. Entering create mode clears the tag and all lists, so
     * the member pane shows its placeholder.
     */
    private void toggleCreate() {
        if (creatingTag) {
            exitCreate();
            return;
        }
        creatingTag = true;
        queuedState = false;
        tagId = "";
        adds.clear();
        removes.clear();
        unadds.clear();
        appliedAdds = Set.of();
        appliedRemoves = Set.of();
        replace = false;
        live = List.of();
        headerLabel.setDisplay(false);
        countsLabel.setDisplay(false);
        tagBox.setDisplay(true);
        tagBox.setText("");
        newTagBtn.setText("Cancel");
        showMembers();
        updateResetBtn();
        setStatus("Type an id for the new tag", "muted");
    }

    private void exitCreate() {
        creatingTag = false;
        tagBox.setDisplay(false);
        headerLabel.setDisplay(true);
        newTagBtn.setText("+ New tag");
    }

    /**
     * Blank input cancels create mode. Otherwise the typed id becomes tagId with empty lists; its
     * format is checked only when queue validates the op.
     */
    private void commitCreate() {
        String v = tagBox.getValue().trim();
        if (v.isEmpty()) {
            toggleCreate();
            return;
        }
        tagId = v;
        live = List.of();
        exitCreate();
        headerLabel.setText(v).removeClass("muted");
        updateResetBtn();
        showMembers();
        setStatus("New tag " + v + " - add entries, then Queue", "accent");
    }

    /**
     * Persists the choice as the KubeJS setting. The working lists are not reloaded.
     */
    private void onBackendPicked(Backend b) {
        if (b == null) return;
        backend = b;
        Settings.kubejs = b == Backend.KUBEJS;
        Settings.save();
    }

    /**
     * Used by the Reset button and by the browser's reset callback with its own tag. Nothing is
     * queued when validation reports an error, and the first error becomes the status.
     */
    private void resetOverride(String tag) {
        if (tag == null || tag.isBlank()) {
            setStatus("Pick a tag first", "diff-del");
            return;
        }
        var op = new RemoveOverride(RemoveOverride.Kind.TAG, tag, registry(), backend);
        List<String> errs = op.validate();
        if (!errs.isEmpty()) {
            setStatus(errs.get(0), "diff-del");
            return;
        }
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), "value-changed");
        dock.refresh();
    }

    /**
     * Builds finalAdds as adds minus removes, and finalRemoves as removes unless replace is set.
     * Every pending EditTag for the same registry and tag is collected into merged to be replaced.
     */
    private void queue() {
        if (tagId.isBlank()) {
            setStatus("Pick or type a tag first", "diff-del");
            return;
        }
        String reg = registry();
        List<String> finalAdds = new ArrayList<>();
        for (String a : adds)
            if (!removes.contains(a)) finalAdds.add(a);
        List<String> finalRemoves = new ArrayList<>();
        if (!replace) finalRemoves.addAll(removes);
        boolean finalReplace = replace;

        List<Operation> merged = new ArrayList<>();
        for (var o : Workspace.INSTANCE.pending()) {
            if (o instanceof EditTag t && t.registry().equals(reg) && t.tagId().equals(tagId)) {

                // When the lists came from disk, the pending op's entries are folded in unless the
                // user removed or dropped them. For example, pending adds [a] and working adds [b]
                // give [b, a].
                if (!queuedState) {
                    for (String a : t.adds())
                        if (!finalAdds.contains(a) && !removes.contains(a) && !unadds.contains(a)) finalAdds.add(a);
                    for (String r : t.removes())
                        if (!finalRemoves.contains(r) && !adds.contains(r)) finalRemoves.add(r);
                    finalReplace |= t.replace();
                }
                merged.add(o);
            }
        }

        // A queued edit emptied on a tag with no managed override is just unqueued, since nothing
        // on disk needs restoring.
        if (queuedState && finalAdds.isEmpty() && finalRemoves.isEmpty() && !finalReplace && !managed.contains(tagId)) {
            Workspace.INSTANCE.removeAll(merged);
            queuedState = false;
            setStatus("Removed queued tag edit", "muted");
            showMembers();
            dock.refresh();
            return;
        }

        // An empty edit on a managed tag becomes a RemoveOverride that restores the original.
        Operation op = finalAdds.isEmpty() && finalRemoves.isEmpty() && !finalReplace && managed.contains(tagId)
                ? new RemoveOverride(RemoveOverride.Kind.TAG, tagId, reg, backend)
                : new EditTag(reg, tagId, finalAdds, finalRemoves, finalReplace, backend);
        List<String> errs = op.validate();
        if (!errs.isEmpty()) {
            setStatus(errs.get(0), "diff-del");
            return;
        }

        // Old ops are replaced only after validation passes; a failing op leaves the pending list
        // untouched.
        Workspace.INSTANCE.removeAll(merged);
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), "value-changed");

        // The working lists now mirror exactly what was queued, which is what queuedState records.
        adds.clear();
        adds.addAll(finalAdds);
        removes.clear();
        removes.addAll(finalRemoves);
        replace = finalReplace;
        queuedState = true;
        showMembers();
        dock.refresh();
    }

    /**
     * With a tag, reloads from the files; with none, only clears adds, removes and replace.
     */
    private void clearEdits() {
        if (!tagId.isBlank()) loadManaged(tagId);
        else {
            adds.clear();
            removes.clear();
            replace = false;
            showMembers();
        }
        setStatus("Reverted to last applied", "muted");
    }

    /**
     * The member pane shows only when a tag id is set, and the counts only outside create mode.
     * With appliedAdds {a}, adds [a, b], no unadds and removes [c] not applied, it reads "N live ·
     * 1 add · 1 remove".
     */
    private void showMembers() {
        memberList.setRegistry(registry());
        memberList.show(live, adds, removes, replace, appliedAdds, appliedRemoves, unadds);
        boolean none = tagId.isBlank();
        memberList.setDisplay(!none);
        emptyPane.setDisplay(none);
        boolean has = !tagId.isBlank() && !creatingTag;
        countsLabel.setDisplay(has);
        if (has) {
            int addN = 0;
            for (String a : adds)
                if (!appliedAdds.contains(a)) addN++;
            int remN = unadds.size();
            for (String r : removes)
                if (!appliedRemoves.contains(r)) remN++;
            countsLabel.setText(live.size() + " live · " + addN + " add · " + remN + " remove");
        }
    }

    /**
     * With replace only adds count. Otherwise live plus adds not already live: live [x, y] and
     * adds [y, z] give 3, or 2 with replace.
     */
    private int memberRowCount() {
        int n = replace ? 0 : live.size();
        for (String a : adds)
            if (replace || !live.contains(a)) n++;
        return n;
    }

    private void updateResetBtn() {
        resetBtn.setActive(!tagId.isBlank() && managed.contains(tagId));
    }

    /**
     * All four status classes are cleared first, so only the new one styles the label.
     */
    private void setStatus(String s, String clazz) {
        statusLabel.removeClasses(new String[]{"muted", "accent", "diff-del", "value-changed"});
        statusLabel.addClass(clazz);
        statusLabel.setText(s, false);
    }

    /**
     * Unlisted registries come back unchanged, and onRegistryChanged lowercases the result.
     */
    private static String regLabel(String reg) {
        return switch (reg) {
            case "item" -> "Item";
            case "block" -> "Block";
            case "fluid" -> "Fluid";
            case "entity_type" -> "Entity";
            case "worldgen/biome" -> "Biome";
            default -> reg;
        };
    }

    private static UIElement divider() {
        return new UIElement().layout(l -> l.widthPercent(100f).height(1f)).addClass("divider");
    }

    /**
     * A centred, wrapped muted message that fills the remaining height of the form.
     */
    private static UIElement placeholder(String msg) {
        var box = new UIElement().layout(l -> {
            l.flex(1f);
            l.widthPercent(100f);
            l.alignItems(AlignItems.CENTER);
            l.justifyContent(AlignContent.CENTER);
        }).addClass("list-inset");
        TextElement label = new Label().setText(msg);
        label.addClass("muted");
        label.layout(l -> l.widthPercent(100f));
        label.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true).textAlignHorizontal(Horizontal.CENTER));
        box.addChild(label);
        return box;
    }

    /**
     * A linear contains check keeps order and skips duplicates.
     */
    private static void addUnique(List<String> list, String s) {
        if (!list.contains(s)) list.add(s);
    }

    /**
     * Each add or remove match can hold several quoted ids: "event.add('c:gems', ['a:b','c:d'])"
     * adds a:b and c:d.
     */
    private static void collect(Matcher m, List<String> out) {
        while (m.find()) {
            var q = QUOTED.matcher(m.group(1));
            while (q.find()) addUnique(out, q.group(1));
        }
    }
}
