/*
 * Builds and drives the properties editor tab: an IdBrowser on the left picks one item or block,
 * and the form on the right shows one row per PropertyField plus, for items, a list of attribute
 * modifier rows. Loading a target reads vanilla values from GameState, overlays the applied
 * appearance and any pending SetProperty or SetAppearance for that target, and then rebuilds the
 * rows; each editor registers a reader in reads. Queue diffs those readers against three
 * baselines: the vanilla map, the applied tooltip and the vanilla attribute list. It validates the
 * resulting operations and swaps them into Workspace in place of the target's stale ones. Reset
 * queues a RemoveOverride, and after Apply the form reloads what was written.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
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
import dev.pellatec.kubejsstudio.client.ui.kit.CollapsibleSplit;
import dev.pellatec.kubejsstudio.client.ui.kit.EntryPicker;
import dev.pellatec.kubejsstudio.client.ui.kit.IdBrowser;
import dev.pellatec.kubejsstudio.client.ui.kit.PendingDock;
import dev.pellatec.kubejsstudio.client.ui.kit.ResourcePicker;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioFrame;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.client.ui.kit.TooltipDialog;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.AttributeMod;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.PropertyField;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.SetAppearance;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.op.TooltipLine;
import dev.pellatec.kubejsstudio.core.serializer.AppearanceAssets;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Properties editor: one item/block at a time, a label/widget row per field. The widget depends
 * on the field type: switches for booleans and capability flags, selectors for mining tiers and
 * tool tags, text fields for names and numbers.
 */
public final class PropertiesUi {

    /**
     * Left-hand entry list; selection, reset requests and the managed-id set reach this class
     * through the three callbacks passed in the constructor.
     */
    private final IdBrowser browser;
    /**
     * Pending-changes panel; its apply action runs ApplyFlow on root and then afterApply.
     */
    private final PendingDock dock;
    /**
     * Not final because it is assigned near the end of the constructor; the dock's lambda reads it
     * only when apply is clicked, so by then it is set.
     */
    private UIElement root;

    /**
     * Header widgets are built once and reused across targets; onSelect and loadTarget restyle and
     * retext them rather than rebuilding them.
     */
    private final UIElement iconEl;
    private final Label headerLabel;
    private final Label statusLabel;
    /**
     * Holds the field rows and the attribute rows; it is hidden until a target loads, and
     * emptyPane is shown in its place.
     */
    private final ScrollerView rows = new ScrollerView();
    private final UIElement emptyPane;
    private final Button resetBtn;

    /**
     * Kind of the loaded target, taken from the browser's blocks mode at load time; queue and
     * queuedFor filter pending ops by it.
     */
    private SetProperty.Kind mode = SetProperty.Kind.ITEM;
    /**
     * An empty string means nothing is loaded; queue, the reset button and the dialogs all test
     * it.
     */
    private String targetId = "";
    /**
     * Fields for the current mode, in the order the rows are built and queue walks them.
     */
    private List<PropertyField> fields = List.of();
    /** Vanilla values captured at load; edits are compared against these. */
    private final Map<PropertyField, String> vanilla = new EnumMap<>(PropertyField.class);
    /** Readers for the live widgets. */
    private final Map<PropertyField, Supplier<String>> reads = new EnumMap<>(PropertyField.class);
    /**
     * Options for the two CHOICE selectors; they are only filled for blocks and stay empty for
     * items.
     */
    private List<String> toolTags = List.of();
    private List<String> tierTags = List.of();
    /**
     * Ids with an override for the current kind, refreshed on load, on data reload and after
     * apply; it drives the reset button and the override status text.
     */
    private Set<String> managed = Set.of();
    /** Attribute modifiers the game granted at load: the diff baseline. */
    private List<AttributeMod> vanillaAttributes = List.of();
    /** Working modifier rows; edits here queue the merged override. */
    private final List<AttributeMod> attributes = new ArrayList<>();
    /** Why attributes cannot be edited on this target, if they cannot. */
    private String attributeBlocker = "";
    /** Encoded tooltip lines currently applied; the baseline for tooltip edits. */
    private String appliedTooltip = "";

    /**
     * Width of plain numeric and text editors; the asset name field uses 170 instead.
     */
    private static final int FIELD_W = 60;

    /**
     * Wires the browser and dock to this instance, builds the header, form and action bar, nests
     * them in a horizontal split inside a vertical dock split, and restores the saved search and
     * selection. Prefs.load comes first because the split width, the collapse state and the
     * restored browse state all read from it.
     */
    private PropertiesUi() {
        Prefs.load();
        this.browser = new IdBrowser(this::onSelect, this::onResetRequest, PropertiesUi::managedFor);
        this.dock = new PendingDock(() -> ApplyFlow.applyClicked(root, this::afterApply));

        // Fixed 16 by 16 box that never shrinks; its background texture is swapped per target.
        iconEl = new UIElement()
                .layout(l -> { l.width(16); l.height(16); l.flexShrink(0); });

        headerLabel = new Label();
        headerLabel.setText("Select an item");
        headerLabel.addClass("muted");
        headerLabel.textStyle(s -> s.adaptiveWidth(true));
        headerLabel.layout(l -> l.flexShrink(0));

        statusLabel = new Label();
        statusLabel.setText("Pick an item or block, then edit a value");
        statusLabel.addClass("muted");
        statusLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
        // The status label takes whatever row width is left and hides overflow instead of
        // wrapping, so long messages never push the output note away.
        statusLabel.layout(l -> l.flexGrow(1).flexShrink(1));

        // Static note on where property edits are written.
        var outputNote = new Label().setText("Output: KubeJS only");
        outputNote.addClass("muted");
        outputNote.textStyle(s -> s.adaptiveWidth(true));
        outputNote.layout(l -> l.flexShrink(0));
        outputNote.style(s -> s.tooltips(
                "Property edits always write a KubeJS startup script"));

        var header = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(6);
        });
        header.addChildren(iconEl, headerLabel, statusLabel, outputNote);

        rows.layout(l -> l.flexGrow(1).widthPercent(100));
        rows.addClass("list-inset");
        rows.setDisplay(false);
        emptyPane = placeholder("Select an item or block");

        // Reads targetId when clicked, not when built, so it always resets the currently loaded
        // target.
        resetBtn = new Button().setText("Reset").setOnClick(e -> onResetRequest(targetId));
        resetBtn.style(s -> s.tooltips(
                "Queue restoring the original (removes KubeJS Studio's override)"));
        // Shown disabled when there is nothing to reset.
        resetBtn.setActive(false);
        // Reloads from game state plus any queued op, so unqueued edits are lost but queued ones
        // reappear; a blank targetId makes loadTarget return at once.
        var revertBtn = new Button().setText("Revert").setOnClick(e -> loadTarget(targetId));
        revertBtn.style(s -> s.tooltips("Discard edits and reload current values"));
        var queueBtn = new Button().setText("Queue").setOnClick(e -> queue());
        queueBtn.addClass("primary-button");
        queueBtn.style(s -> s.tooltips("Add these property changes to the pending changes list below"
                + Hotkeys.hint("screen.queue")));

        var actions = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.justifyContent(AlignContent.END);
            l.gapAll(6);
        });
        actions.addChildren(resetBtn, revertBtn, queueBtn);

        var form = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(6);
        }).addClass("panel");
        form.addChildren(header, divider(), rows, emptyPane, divider(), actions);

        // The stored width becomes a percent of 600 clamped to 12..45: sideListW 120 gives 20,
        // while 30 gives 5 and is raised to 12.
        float sidePct = Math.max(12f, Math.min(45f, Prefs.sideListW * 100f / 600f));
        var split = CollapsibleSplit.horizontal(browser, form,
                sidePct, 12f, Prefs.sideListCollapsed,
                p -> {
                    // Inverse of the conversion above: p of 20 stores 120; a p of zero or less
                    // only marks the list collapsed and keeps the last stored width.
                    Prefs.sideListCollapsed = p <= 0f;
                    if (p > 0f) Prefs.sideListW = Math.round(p * 600f / 100f);
                    Prefs.save();
                });
        // Resizing or toggling the dock just persists prefs.
        var dockSplit = CollapsibleSplit.verticalDock(split, dock, Prefs::save);
        dockSplit.layout(l -> l.flexGrow(1).widthPercent(100));

        root = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(5);
            l.widthPercent(100);
            l.heightPercent(100);
        });
        root.addChildren(dockSplit);
        // Listen in the capture phase so the hotkeys are seen first.
        root.addEventListener("keyDown", this::onKey, true);

        // Restore the remembered browse state before the first refresh.
        if (!Prefs.propsSearch.isEmpty()) browser.setSearch(Prefs.propsSearch);
        if (!Prefs.propsSelected.isEmpty()) browser.selectEntry(Prefs.propsSelected);
    }

    /** Hotkeys while the screen is focused. The capture phase plus {@code stopPropagation} keeps
     *  the bound key from also reaching whichever widget would otherwise consume it. A full overlay
     *  owns input, so none of these fire behind it. */
    private void onKey(UIEvent e) {
        // Ignore keys aimed at anything under an open overlay.
        if (StudioFrame.underOverlay(e.target)) return;
        // The list is revealed first so a collapsed side list opens before its search field takes
        // focus.
        if (Hotkeys.matches(e, "screen.focusSearch")) {
            CollapsibleSplit.reveal(browser);
            browser.focusSearch();
            e.stopPropagation();
        } else if (Hotkeys.matches(e, "screen.queue")) {
            queue();
            e.stopPropagation();
        }
    }

    /** Open as its own top-level Studio tab. */
    public static void open() {
        // When show reports an existing tab, nothing new is built; otherwise a fresh UI hands its
        // root, reload hook and session saver to the frame.
        if (StudioSession.show("properties")) return;
        var ui = new PropertiesUi();
        Minecraft.getInstance().setScreen(StudioFrame.screen("properties", ui.root, "Properties", ui::onDataReload, ui::saveSession));
    }

    /**
     * Jump straight to one item or block's properties: opens the tab, switches to the right kind
     * and selects {@code id}.
     */
    public static void edit(SetProperty.Kind kind, String id) {
        // Evicts the cached tab and stores the blocks preference before building a new instance,
        // so managedFor and the new UI are created after the kind has changed.
        StudioSession.evict("properties");
        Prefs.load();
        Prefs.propsBlocks = kind == SetProperty.Kind.BLOCK;
        Prefs.save();

        PropertiesUi ui = new PropertiesUi();
        Minecraft.getInstance().setScreen(StudioFrame.screen("properties", ui.root, "Properties", ui::onDataReload, ui::saveSession));
        // The search is set to the id so the entry is in the filtered list before it is selected.
        ui.browser.setSearch(id);
        ui.browser.selectEntry(id);
        // Load explicitly in case selecting did not load the target.
        if (!id.equals(ui.targetId)) ui.loadTarget(id);
    }

    /** Persist the browse state so Studio can restore it when reopened. */
    private void saveSession() {
        // Search and selection are copied from the browser, not from targetId, so a cleared
        // selection is stored as the browser reports it.
        Prefs.propsSearch = browser.search();
        Prefs.propsSelected = browser.selected();
        Prefs.save();
    }

    /** /reload landed: refresh the override markers and the reset button. */
    private void onDataReload() {
        managed = managedFor();
        browser.refreshList();
        updateResetBtn();
    }

    /** Ids that have a property override, for the kind chosen in the prefs. */
    private static Set<String> managedFor() {
        // With no server available the set is empty, so no entry is marked and the reset button
        // stays disabled.
        MinecraftServer s = GameState.server();
        if (s == null) return Set.of();
        return ApplyPipeline.managedPropertyIds(s, Prefs.propsBlocks
                ? SetProperty.Kind.BLOCK : SetProperty.Kind.ITEM);
    }

    /** Deselecting collapses back to the placeholder. */
    private void onSelect(String id) {
        // An empty id is the deselect signal: targetId, fields and both maps are cleared, so queue
        // reports nothing picked and read falls back to empty values.
        if (id.isEmpty()) {
            targetId = "";
            fields = List.of();
            vanilla.clear();
            reads.clear();
            rows.clearAllScrollViewChildren();
            rows.setDisplay(false);
            emptyPane.setDisplay(true);
            // ItemStack.EMPTY gives a blank icon slot.
            iconEl.style(s -> s.backgroundTexture(new com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture(net.minecraft.world.item.ItemStack.EMPTY)));
            headerLabel.setText(browser.blocksMode() ? "Select a block" : "Select an item").addClass("muted");
            setStatus("Pick an item or block, then edit a value", "muted");
            updateResetBtn();
            saveSession();
            return;
        }
        loadTarget(id);
        // Saved on both paths so a reopened tab restores the same selection.
        saveSession();
    }

    /**
     * Rebuilds the whole form for id. Order matters: mode and fields first, then the vanilla
     * baseline, then the applied appearance, then queued ops, so each later layer wins; rows are
     * built last from the merged values. A null or blank id is ignored and leaves the current form
     * in place.
     */
    private void loadTarget(String id) {
        if (id == null || id.isBlank()) return;
        targetId = id;
        // The kind comes from the browser rather than a parameter, so an id is read as item or
        // block by whichever list is showing.
        mode = browser.blocksMode() ? SetProperty.Kind.BLOCK : SetProperty.Kind.ITEM;
        fields = PropertyField.forKind(mode);
        if (mode == SetProperty.Kind.BLOCK) {
            toolTags = GameState.mineableTags();
            tierTags = GameState.miningTierTags();
            // Attribute modifiers are only edited for items.
            attributeBlocker = "";
            vanillaAttributes = List.of();
        } else {
            toolTags = List.of();
            tierTags = List.of();
            // A non-empty blocker string disables attribute editing; the baseline then stays empty
            // instead of being read.
            attributeBlocker = GameState.attributesUnsupported(id);
            vanillaAttributes = attributeBlocker.isEmpty() ? GameState.readAttributes(id) : List.of();
        }
        // Copy so the working edits never touch the baseline.
        attributes.clear();
        // The working list starts as a copy of the baseline, so queue can compare the two with
        // equals.
        attributes.addAll(vanillaAttributes);
        managed = managedFor();

        // Vanilla value per field; the form starts from them.
        vanilla.clear();
        // values is the display map; vanilla stays the pure baseline used for diffs, "was" hints
        // and change colouring.
        java.util.Map<PropertyField, String> values = new java.util.EnumMap<>(PropertyField.class);
        for (PropertyField f : fields) {
            String v = GameState.readProperty(mode, id, f);
            vanilla.put(f, v);
            values.put(f, v);
        }
        // Appearance rows show the currently applied name, texture and tooltip.
        String[] applied = AppearanceAssets.current(ApplyPipeline.kubejsRoot(), mode, id);
        // Kept apart from vanilla because queue compares tooltip edits against the applied lines.
        appliedTooltip = applied[2];
        putAppearance(values, applied[0], applied[1], applied[2]);
        // Layer in any queued edit so the form is honest about what revert would throw away.
        boolean queued = false;
        // Matching pending ops overlay the map in queue order, so with several ops for one target
        // the last one wins per field; a queued attribute list replaces the working rows
        // wholesale, and a null list leaves them alone.
        for (Operation op : Workspace.INSTANCE.pending()) {
            if (op instanceof SetProperty sp && sp.kind() == mode && sp.targetId().equals(id)) {
                values.putAll(sp.changes());
                if (sp.attributes() != null) {
                    attributes.clear();
                    attributes.addAll(sp.attributes());
                }
                queued = true;
            } else if (op instanceof SetAppearance sa && sa.kind() == mode && sa.targetId().equals(id)) {
                // Overlay only the facets this op touches.
                putAppearance(values, sa.name(), sa.texture(),
                        sa.tooltipTouched() ? TooltipLine.encode(sa.tooltip()) : null);
                queued = true;
            }
        }

        // Blocks and items look up their icon in different registries, chosen by mode.
        String reg = mode == SetProperty.Kind.BLOCK ? "block" : "item";
        net.minecraft.world.item.ItemStack icon = GameState.iconFor(reg, id);
        iconEl.style(s -> s.backgroundTexture(new com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture(icon)));

        headerLabel.setText(id).removeClass("muted");
        buildRows(values);
        updateResetBtn();
        // The status picks the strongest fact: a queued edit beats an existing override, which
        // beats plain vanilla.
        if (queued) setStatus("Loaded queued edit", "accent");
        else if (managed.contains(id)) setStatus("Has an override, restart to see it live", "value-changed");
        else setStatus("Vanilla values", "muted");
    }

    /**
     * A blank name or texture counts as unset and leaves the current value, so an unset appearance
     * never hides vanilla text; the tooltip uses null for "leave as is", so any non-null string,
     * blank included, is written.
     */
    private void putAppearance(java.util.Map<PropertyField, String> values, String name, String texture,
                               String tooltip) {
        for (PropertyField f : fields) {
            if (f.type == PropertyField.Type.ASSET_NAME && !name.isBlank()) values.put(f, name);
            else if (f.type == PropertyField.Type.ASSET_TEXTURE && !texture.isBlank()) values.put(f, texture);
            // null leaves the tooltip row as it is.
            else if (f.type == PropertyField.Type.ASSET_TOOLTIP && tooltip != null) values.put(f, tooltip);
        }
    }

    /**
     * Rebuilds every row and clears reads first, so readers of discarded widgets never linger;
     * each editor call re-registers its field. Callers that rebuild mid-edit pass currentValues, a
     * snapshot of the live widgets taken before they are thrown away, so form edits survive.
     */
    private void buildRows(java.util.Map<PropertyField, String> values) {
        rows.setDisplay(true);
        emptyPane.setDisplay(false);
        rows.clearAllScrollViewChildren();
        reads.clear();
        // The shown value comes from values while the hint and change colouring compare against
        // vanilla; a field missing from either map reads as empty.
        for (PropertyField f : fields) rows.addScrollViewChild(row(f, values.getOrDefault(f, ""), vanilla.getOrDefault(f, "")));
        if (mode == SetProperty.Kind.ITEM) buildAttributeRows();
    }

    /** Items can carry attribute modifiers. One attribute can repeat, so this is a
     * row list rather than a fixed field: each row is one modifier the game grants. */
    private void buildAttributeRows() {
        var header = new Label().setText("Attributes");
        header.textStyle(s -> s.adaptiveWidth(true));
        var add = new Button().setText("+ Attribute");
        add.layout(l -> l.flexShrink(0));
        add.style(s -> s.tooltips("Pick any attribute registered by the game or a mod"));
        // A pick becomes a row with amount "0", the first operation and the first slot (empty when
        // the game lists no slots); newModifierId gets the current list as well. Rows are then
        // rebuilt from currentValues so field edits in progress survive.
        add.setOnClick(e -> EntryPicker.show(root, "attribute", false, pick -> {
            attributes.add(new AttributeMod(pick,
                    GameState.newModifierId(targetId, pick, attributes), "0",
                    GameState.ATTRIBUTE_OPERATIONS.get(0),
                    GameState.ATTRIBUTE_SLOTS.isEmpty() ? "" : GameState.ATTRIBUTE_SLOTS.get(0)));
            buildRows(currentValues());
        }, true));
        var badge = new UIElement().addClass("dot-restart");
        badge.style(s -> s.tooltips("Takes effect after a game restart"));
        badge.layout(l -> l.width(5).height(5).flexShrink(0));
        var headerRow = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(6);
            l.paddingLeft(2);
            l.paddingTop(6);
        });
        headerRow.addChildren(header, badge);
        rows.addScrollViewChild(headerRow);
        // When attributes are blocked, only the explanation is shown: no modifier rows and no add
        // button.
        if (!attributeBlocker.isEmpty()) {
            var note = new Label().setText(attributeBlocker, false);
            note.addClass("muted");
            note.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            note.layout(l -> l.widthPercent(100).paddingLeft(2).paddingBottom(3));
            rows.addScrollViewChild(note);
            return;
        }
        for (int i = 0; i < attributes.size(); i++) rows.addScrollViewChild(attributeRow(i));
        var addRow = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.widthPercent(100);
            l.paddingLeft(2);
            l.paddingTop(3);
            l.paddingBottom(3);
        });
        addRow.addChild(add);
        rows.addScrollViewChild(addRow);
    }

    /** One modifier: attribute, amount, operation and, where the game has slots, slot;
     * all edited in place. */
    private UIElement attributeRow(int index) {
        // Handlers capture index and re-read attributes.get(index) on every change, storing the
        // result of a with* call back at that index, so successive edits to one row build on each
        // other.
        AttributeMod mod = attributes.get(index);
        var row = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(6);
            l.paddingLeft(2);
            l.paddingTop(3);
            l.paddingBottom(3);
        });
        var name = new Label().setText(shortTag(mod.attribute()), false);
        name.textStyle(s -> s.textWrap(TextWrap.HIDE));
        name.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(24));
        name.style(s -> s.tooltips(Component.literal(mod.attribute() + " (" + mod.id() + ")")));
        var amount = new TextField();
        // Any float is accepted, negative ones included, since modifiers can lower an attribute.
        amount.setNumbersOnlyFloat(-Float.MAX_VALUE, Float.MAX_VALUE);
        amount.setText(mod.amount(), false);
        amount.layout(l -> l.width(44).flexShrink(0));
        // The amount is stored as the raw text; null becomes an empty string.
        amount.setTextResponder(v -> attributes.set(index,
                attributes.get(index).withAmount(v == null ? "" : v)));
        var op = choice(GameState.ATTRIBUTE_OPERATIONS, mod.operation(), 62,
                v -> operationLabel(v),
                v -> attributes.set(index, attributes.get(index).withOperation(v)));
        var remove = new Button().setText("x");
        remove.layout(l -> l.width(14).flexShrink(0));
        remove.style(s -> s.tooltips("Remove this modifier"));
        // Removing shifts every later index down by one, so the rows are rebuilt at once to give
        // each handler its new index.
        remove.setOnClick(e -> {
            attributes.remove(index);
            buildRows(currentValues());
        });
        row.addChildren(name, amount, op);
        // The slot selector is only added when the game lists slots; otherwise the row has no slot
        // column.
        if (!GameState.ATTRIBUTE_SLOTS.isEmpty()) {
            row.addChild(choice(GameState.ATTRIBUTE_SLOTS, mod.slot(), 56,
                    v -> v, v -> attributes.set(index, attributes.get(index).withSlot(v))));
        }
        row.addChild(remove);
        return row;
    }

    /**
     * Selector over a fixed list, shown through the label mapper; a value not in options shows
     * options.get(0), so options must not be empty.
     */
    private static UIElement choice(List<String> options, String value, int width,
                                    java.util.function.UnaryOperator<String> label,
                                    java.util.function.Consumer<String> onPick) {
        var sel = new Selector<String>();
        sel.setCandidateUIProvider(UIElementProvider.text(v -> Component.literal(v == null ? "" : label.apply(v))));
        sel.setCandidates(options);
        sel.setValue(options.contains(value) ? value : options.get(0), false);
        sel.layout(l -> l.width(width).flexShrink(0));
        sel.setOnValueChanged(onPick::accept);
        return sel;
    }

    /**
     * Short labels for the two multiplied operation ids; every other id shows as "add".
     */
    private static String operationLabel(String op) {
        return switch (op) {
            case "add_multiplied_base" -> "% base";
            case "add_multiplied_total" -> "% total";
            default -> "add";
        };
    }

    /**
     * Snapshot of the live form through read, so any field without a widget falls back to its
     * vanilla value.
     */
    private java.util.Map<PropertyField, String> currentValues() {
        java.util.Map<PropertyField, String> values = new java.util.EnumMap<>(PropertyField.class);
        for (PropertyField f : fields) values.put(f, read(f));
        return values;
    }

    /**
     * Lays out the label, timing badge, "was" hint and editor; the editor call also registers the
     * field's reader in reads.
     */
    private UIElement row(PropertyField f, String cur, String van) {
        var r = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(6);
            l.paddingLeft(2);
            l.paddingTop(3);
            l.paddingBottom(3);
        });

        var label = new Label().setText(f.label);
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        // Fixed width so the editors line up in a column.
        label.layout(l -> l.width(110).flexShrink(1));

        // Pending-take marker: choice, asset and tooltip edits take effect on a reload;
        // the other edits need a restart.
        var badge = new UIElement();
        // Choice, asset and tooltip fields get the reload marker and every other type gets the
        // restart marker, matching the timing text queue reports.
        badge.addClass(f.type == PropertyField.Type.CHOICE || f.type.asset()
                || f.type == PropertyField.Type.ASSET_TOOLTIP ? "dot-reload" : "dot-restart");
        badge.style(s -> s.tooltips(f.type == PropertyField.Type.ASSET_TOOLTIP
                ? "Takes effect after /reload; Above attributes and Line number anchors also need F3+T"
                : f.type.asset() ? "Takes effect after a resource reload (F3+T)"
                : f.type == PropertyField.Type.CHOICE ? "Takes effect after /reload"
                : "Takes effect after a game restart"));
        badge.layout(l -> l.width(5).height(5).flexShrink(0));

        var hint = new Label();
        hint.addClass("muted");
        hint.textStyle(s -> s.textWrap(TextWrap.HIDE).textAlignHorizontal(Horizontal.RIGHT));
        hint.layout(l -> l.flexGrow(1).flexShrink(1));
        // FIRE_RESISTANT is marked enable-only because queue skips any value other than "true" for
        // it.
        if (f == PropertyField.FIRE_RESISTANT) {
            hint.setText("enable-only");
        } else if (f.type == PropertyField.Type.CHOICE || f.type == PropertyField.Type.ASSET_TEXTURE
                || f.type == PropertyField.Type.ASSET_TOOLTIP) {
            hint.setText(""); // the value is its own label, no "was" to recall
        } else {
            // Other fields recall their vanilla value, e.g. "was 64"; an empty vanilla shows no
            // hint.
            hint.setText(van.isEmpty() ? "" : "was " + van);
        }

        r.addChildren(label, badge, hint, editor(f, cur, van));
        return r;
    }

    /** The widget for a field's {@link PropertyField.Type}, loaded with {@code cur}. */
    private UIElement editor(PropertyField f, String cur, String van) {
        // Each case returns the widget and registers a reader in reads; queue and currentValues
        // see only what these readers return.
        switch (f.type) {
            case BOOL, FLAG_METHOD -> {
                // The switch is on only for the exact text "true"; anything else, empty included,
                // starts off and reads back as "false".
                var sw = new Switch().setOn("true".equals(cur));
                sw.layout(l -> l.flexShrink(0));
                reads.put(f, () -> sw.getValue() ? "true" : "false");
                return sw;
            }
            case CHOICE -> {
                // An empty entry comes first so a block can sit in no tool or tier tag, shown as
                // the sentinel word; a current tag not in the list falls back to empty, e.g. a
                // tier tag missing from tierTags shows "any".
                List<String> tags = f == PropertyField.MINING_TIER ? tierTags : toolTags;
                // Label shown for the empty choice.
                String sentinel = f == PropertyField.MINING_TIER ? "any" : "hand";
                List<String> opts = new ArrayList<>();
                opts.add("");
                opts.addAll(tags);
                var sel = new Selector<String>();
                sel.setCandidateUIProvider(UIElementProvider.text(
                        s -> Component.literal(s == null || s.isEmpty() ? sentinel : shortTag(s))));
                sel.setCandidates(opts);
                sel.setValue(opts.contains(cur) ? cur : "", false);
                sel.layout(l -> l.width(80).flexShrink(0));
                reads.put(f, sel::getValue);
                return sel;
            }
            case ASSET_TOOLTIP -> {
                // One-element array so the dialog callback can replace the encoded string that
                // both refresh and the reader see.
                final String[] value = {cur};
                var count = new Label();
                count.addClass("muted");
                count.textStyle(s -> s.adaptiveWidth(true));
                Runnable refresh = () -> {
                    int n = TooltipLine.decode(value[0]).size();
                    // The count is taken from the decoded lines: 0 shows "no lines", 1 shows "1
                    // line", 3 shows "3 lines".
                    count.setText(n == 0 ? "no lines" : n == 1 ? "1 line" : n + " lines", false);
                };
                refresh.run();
                var edit = new Button().setText("Edit...");
                edit.style(s -> s.tooltips("Edit the tooltip lines"));
                edit.layout(l -> l.flexShrink(0));
                // The dialog gets the form's current lines and the applied lines; only its
                // callback changes value, so cancelling leaves the form untouched.
                edit.setOnClick(e -> TooltipDialog.show(root, targetId,
                        TooltipLine.decode(value[0]), TooltipLine.decode(appliedTooltip),
                        lines -> {
                            value[0] = TooltipLine.encode(lines);
                            refresh.run();
                        }));
                var box = new UIElement();
                box.layout(l -> {
                    l.flexDirection(FlexDirection.ROW);
                    l.alignItems(AlignItems.CENTER);
                    l.justifyContent(AlignContent.END);
                    l.gapAll(4);
                    l.width(170);
                    l.flexShrink(0);
                });
                box.addChildren(count, edit);
                reads.put(f, () -> value[0]);
                return box;
            }
            case ASSET_TEXTURE -> {
                var tf = new TextField();
                tf.setAnyString();
                tf.setText(cur, false);
                tf.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(60));
                // A null field value reads as empty, which queue treats as no texture change.
                reads.put(f, () -> { String v = tf.getValue(); return v == null ? "" : v; });
                var browse = new Button().setText("...");
                // The picker starts under "block/" or "item/" according to the field's own kind,
                // and a pick simply replaces the field text.
                browse.setOnClick(e -> ResourcePicker.show(root, ResourcePicker.Kind.TEXTURE,
                        f.kind == SetProperty.Kind.BLOCK ? "block/" : "item/",
                        picked -> tf.setText(picked, false)));
                browse.layout(l -> l.width(16).flexShrink(0));
                browse.style(s -> s.tooltips("Browse loaded textures"));
                var box = new UIElement();
                box.layout(l -> {
                    l.flexDirection(FlexDirection.ROW);
                    l.alignItems(AlignItems.CENTER);
                    l.gapAll(4);
                    l.width(170);
                    l.flexShrink(0);
                });
                box.addChildren(tf, browse);
                return box;
            }
            case FLOAT -> {
                var tf = new TextField(); tf.setNumbersOnlyFloat(-Float.MAX_VALUE, Float.MAX_VALUE);
                tf.setText(cur, false);
                tf.layout(l -> l.width(FIELD_W).flexShrink(0));
                // Change colouring compares strings exactly, so "1.0" against a vanilla "1" counts
                // as changed.
                if (!cur.equals(van)) tf.addClass("field-changed");
                tf.textFieldStyle(s -> s.textColor(cur.equals(van) ? Palette.current().text() : Palette.current().changed()));
                // The responder keeps the colour and the field-changed class in step with every
                // keystroke, using the same comparison as the initial styling.
                tf.setTextResponder(v -> {
                    boolean changed = !v.equals(van);
                    tf.textFieldStyle(s -> s.textColor(changed ? Palette.current().changed() : Palette.current().text()));
                    if (changed) tf.addClass("field-changed"); else tf.removeClass("field-changed");
                });
                reads.put(f, () -> { String v = tf.getValue(); return v == null ? "" : v; });
                return tf;
            }
            default -> {
                var tf = new TextField();
                switch (f.type) {
                    // Integer fields accept the full int range; every other type in this branch,
                    // ASSET_NAME included, accepts any string.
                    case INT, INT_METHOD -> tf.setNumbersOnlyInt(Integer.MIN_VALUE, Integer.MAX_VALUE);
                    default -> tf.setAnyString();
                }
                tf.setText(cur, false);
                // The asset name gets the wide 170 column; the others use FIELD_W.
                tf.layout(l -> l.width(f.type == PropertyField.Type.ASSET_NAME ? 170 : FIELD_W)
                        .flexShrink(0));
                if (!cur.equals(van)) tf.addClass("field-changed");
                tf.textFieldStyle(s -> s.textColor(cur.equals(van)
                        ? Palette.current().text() : Palette.current().changed()));
                tf.setTextResponder(v -> {
                    boolean changed = !v.equals(van);
                    tf.textFieldStyle(s -> s.textColor(changed
                            ? Palette.current().changed() : Palette.current().text()));
                    if (changed) tf.addClass("field-changed"); else tf.removeClass("field-changed");
                });
                reads.put(f, () -> { String v = tf.getValue(); return v == null ? "" : v; });
                return tf;
            }
        }
    }

    /**
     * Diffs the form against its baselines and turns the differences into at most one
     * SetAppearance, at most one SetProperty (fields and/or attributes) and one EditTag per mining
     * tag move. Every op is validated before Workspace changes; only then are the target's stale
     * ops removed and the new ones added.
     */
    private void queue() {
        if (targetId.isBlank()) {
            setStatus("Pick an item or block first", "diff-del");
            return;
        }
        java.util.Map<PropertyField, String> changes = new java.util.EnumMap<>(PropertyField.class);
        List<dev.pellatec.kubejsstudio.core.op.EditTag> tagOps = new java.util.ArrayList<>();
        String name = "", texture = "";
        List<TooltipLine> tooltip = null; // null means untouched; a list means the lines changed
        for (PropertyField f : fields) {
            // Each field is read from its widget, or from vanilla when it has none.
            String v = read(f), van = vanilla.getOrDefault(f, "");
            if (f.type == PropertyField.Type.ASSET_TOOLTIP) {
                // The form carries the full applied lines, so only a real change writes the facet.
                if (!v.equals(appliedTooltip)) tooltip = TooltipLine.decode(v);
                continue;
            }
            // Equal to vanilla means untouched, so such a field is left out and a field set back
            // to vanilla drops out of the next op.
            if (v.equals(van)) continue;
            if (f.type == PropertyField.Type.ASSET_NAME) name = v;
            else if (f.type == PropertyField.Type.ASSET_TEXTURE) texture = v;
            else if (f.type == PropertyField.Type.CHOICE) addMiningOps(van, v, tagOps);
            // Fire resistance can only be enabled.
            else if (f == PropertyField.FIRE_RESISTANT && !v.equals("true")) continue;
            else changes.put(f, v);
        }
        // Compared against the vanilla modifiers the game granted, so a vanilla-equal
        // list queues no attribute override.
        List<AttributeMod> mods = attributes.equals(vanillaAttributes) ? null : List.copyOf(attributes);

        // A blank name or texture means no appearance change, the same rule putAppearance uses.
        boolean appearance = !name.isBlank() || !texture.isBlank() || tooltip != null;

        // Queueing replaces whatever is already pending for this target.
        List<Operation> stale = queuedFor(targetId);
        if (changes.isEmpty() && tagOps.isEmpty() && !appearance && mods == null) {
            // Nothing differs from vanilla: drop what is queued for this target instead.
            if (stale.isEmpty()) {
                setStatus("No changes to queue", "diff-del");
                return;
            }
            // With nothing to queue, pressing Queue withdraws the target's pending ops, so setting
            // every field back to vanilla and queueing undoes an earlier queue.
            Workspace.INSTANCE.removeAll(stale);
            setStatus("Removed the queued change", "muted");
            dock.refresh();
            return;
        }
        // New ops are collected and validated first, so a failed check leaves the queue untouched.
        List<Operation> fresh = new ArrayList<>();
        // n counts operations, not fields: three changed stats in one SetProperty count as 1.
        int n = 0;
        if (appearance) {
            var op = new SetAppearance(mode, targetId, GameState.translationKey(mode, targetId),
                    name, texture, tooltip);
            List<String> errs = op.validate();
            if (!errs.isEmpty()) { setStatus(errs.get(0), "diff-del"); return; }
            fresh.add(op);
            n++;
        }
        if (!changes.isEmpty() || mods != null) {
            var op = new SetProperty(mode, targetId, changes, mods);
            List<String> errs = op.validate();
            if (!errs.isEmpty()) { setStatus(errs.get(0), "diff-del"); return; }
            fresh.add(op);
            n++;
        }
        for (var op : tagOps) {
            List<String> errs = op.validate();
            if (!errs.isEmpty()) { setStatus(errs.get(0), "diff-del"); return; }
            fresh.add(op);
            n++;
        }
        // Only reached when every check passed; stale ops are removed before the fresh ones are
        // added, so the target never has two competing entries.
        Workspace.INSTANCE.removeAll(stale);
        for (Operation op : fresh) Workspace.INSTANCE.add(op);
        // Name and texture edits show at F3+T; stats (incl. attributes) need the restart;
        // tooltip and mining tag edits apply on /reload.
        String when = changes.isEmpty() && mods == null
                ? (name.isBlank() && texture.isBlank()
                        ? (tooltip != null ? " (applies on /reload)" : " (applies on /reload)")
                        : " (F3+T to see it)")
                : " (restart for stats)";
        // The suffix follows what was queued: any field or attribute change asks for a restart,
        // otherwise a name or texture points to F3+T, otherwise a tooltip or tag move points to
        // /reload.
        setStatus("Queued " + n + " change(s)" + when, "value-changed");
        dock.refresh();
    }

    /** Pending ops for this target that a new queue replaces. */
    private List<Operation> queuedFor(String id) {
        List<Operation> out = new java.util.ArrayList<>();
        for (Operation op : Workspace.INSTANCE.pending()) {
            if (op instanceof SetProperty sp && sp.kind() == mode && sp.targetId().equals(id)) out.add(op);
            else if (op instanceof SetAppearance sa && sa.kind() == mode && sa.targetId().equals(id)) out.add(op);
            // Mining tag moves for this block are replaced too.
            else if (mode == SetProperty.Kind.BLOCK && op instanceof dev.pellatec.kubejsstudio.core.op.EditTag et
                    && et.registry().equals("block") && miningTag(et.tagId())
                    && (et.adds().equals(List.of(id)) || et.removes().equals(List.of(id)))) out.add(op);
        }
        return out;
    }

    private static boolean miningTag(String tag) {
        // Drops the namespace when present; with no colon, indexOf gives -1 and the whole string
        // is the path. Since && binds tighter than ||, it reads as mineable/ or needs_..._tool, so
        // minecraft:needs_diamond_tool matches and minecraft:logs does not.
        String path = tag.substring(tag.indexOf(':') + 1);
        return path.startsWith("mineable/") || path.startsWith("needs_") && path.endsWith("_tool");
    }

    /** Move the block out of its old mining tag and into the new one. */
    private void addMiningOps(String oldTag, String newTag,
                              List<dev.pellatec.kubejsstudio.core.op.EditTag> out) {
        // An empty old or new tag is the "hand" or "any" choice, so moving onto it only removes
        // and moving off it only adds; both ops use the KubeJS backend.
        if (!oldTag.isEmpty()) out.add(new dev.pellatec.kubejsstudio.core.op.EditTag(
                "block", oldTag, List.of(), List.of(targetId), false, Backend.KUBEJS));
        if (!newTag.isEmpty()) out.add(new dev.pellatec.kubejsstudio.core.op.EditTag(
                "block", newTag, List.of(targetId), List.of(), false, Backend.KUBEJS));
    }

    /** Reset: queue a {@link RemoveOverride} for the target's property override. */
    private void onResetRequest(String id) {
        if (id == null || id.isBlank()) {
            setStatus("Pick a target first", "diff-del");
            return;
        }
        // The kind comes from the browser's current mode, so it matches the list the id was picked
        // from; the op is added beside any pending edits for the target rather than replacing
        // them.
        SetProperty.Kind k = browser.blocksMode() ? SetProperty.Kind.BLOCK : SetProperty.Kind.ITEM;
        var op = new RemoveOverride(RemoveOverride.Kind.PROPERTY, id,
                k == SetProperty.Kind.BLOCK ? "block" : "item", Backend.KUBEJS);
        List<String> errs = op.validate();
        if (!errs.isEmpty()) { setStatus(errs.get(0), "diff-del"); return; }
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), "value-changed");
        dock.refresh();
    }

    private void afterApply() {
        // The managed set is refreshed first because the list markers, the reloaded form status
        // and the reset button all read it.
        managed = managedFor();
        browser.refreshList();
        dock.refresh();
        // Re-read so the form shows what Apply just wrote.
        if (!targetId.isBlank()) loadTarget(targetId);
        else updateResetBtn();
    }

    /** Read a widget's current value; a field never turned into a widget reads as vanilla. */
    private String read(PropertyField f) {
        // A field with no registered reader falls back to its vanilla value, or to empty when
        // there is none.
        Supplier<String> s = reads.get(f);
        return s == null ? vanilla.getOrDefault(f, "") : s.get();
    }

    private void updateResetBtn() {
        // Enabled only when a target is loaded and it already has an override to remove.
        resetBtn.setActive(!targetId.isBlank() && managed.contains(targetId));
    }

    private void setStatus(String s, String clazz) {
        // All four status classes are stripped before one is added; every caller passes one of
        // these four, so only one colour class is ever applied.
        statusLabel.removeClasses("muted", "accent", "diff-del", "value-changed");
        statusLabel.addClass(clazz);
        statusLabel.setText(s, false);
    }

    private static UIElement divider() {
        // Full-width rule one pixel tall, styled by the divider class.
        return new UIElement().layout(l -> l.widthPercent(100).height(1)).addClass("divider");
    }

    private static UIElement placeholder(String msg) {
        var box = new UIElement().layout(l -> {
            l.flexGrow(1);
            l.widthPercent(100);
            l.alignItems(AlignItems.CENTER);
            l.justifyContent(AlignContent.CENTER);
        }).addClass("list-inset");
        // Wrap and grow with the text so a narrow pane still shows the whole message.
        var label = new Label().setText(msg);
        label.addClass("muted");
        label.layout(l -> l.widthPercent(100));
        label.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true)
                .textAlignHorizontal(Horizontal.CENTER));
        box.addChild(label);
        return box;
    }

    /** Short form of a tag id: drops the {@code minecraft} namespace and the {@code mineable/}
     *  or {@code needs_..._tool} wrapping, so {@code minecraft:mineable/shovel} reads as {@code shovel}. */
    static String shortTag(String id) {
        // An id without a colon is returned unchanged. 9, 6 and 5 are the lengths of "mineable/",
        // "needs_" and "_tool", so minecraft:needs_iron_tool gives iron, while
        // mymod:mineable/paxel keeps its namespace as mymod:paxel.
        int c = id.indexOf(':');
        if (c < 0) return id;
        String ns = id.substring(0, c);
        String path = id.substring(c + 1);
        if (path.startsWith("mineable/")) path = path.substring(9);
        else if (path.startsWith("needs_") && path.endsWith("_tool"))
            path = path.substring(6, path.length() - 5);
        return ns.equals("minecraft") ? path : ns + ":" + path;
    }
}
