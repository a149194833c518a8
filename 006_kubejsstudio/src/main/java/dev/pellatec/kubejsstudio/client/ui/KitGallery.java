/*
 * Builds a demonstration screen that shows each kit widget in its own titled section, mostly
 * paired with a muted label that the widget's callbacks rewrite, so a user can see each
 * interaction happen. screen() loads prefs, creates a fresh content column in a static field and
 * appends the sections through section(). It then hands the column to StudioUi.screen. root()
 * returns that same static column, so pickers, dialogs and the apply flow opened from the demos
 * attach to it. section() and root() rely on screen() having assigned the field first.
 */
package dev.pellatec.kubejsstudio.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.kit.ApplyFlow;
import dev.pellatec.kubejsstudio.client.ui.kit.CollapsibleSplit;
import dev.pellatec.kubejsstudio.client.ui.kit.DataIngredient;
import dev.pellatec.kubejsstudio.client.ui.kit.EntryPicker;
import dev.pellatec.kubejsstudio.client.ui.kit.FileTree;
import dev.pellatec.kubejsstudio.client.ui.kit.IdBrowser;
import dev.pellatec.kubejsstudio.client.ui.kit.JsonEditDialog;
import dev.pellatec.kubejsstudio.client.ui.kit.MemberList;
import dev.pellatec.kubejsstudio.client.ui.kit.PendingDock;
import dev.pellatec.kubejsstudio.client.ui.kit.SlotGrid;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioEditor;
import dev.pellatec.kubejsstudio.client.ui.kit.TagBrowser;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * A gallery of the {@code kit} widgets, one section per widget.
 */
public final class KitGallery {

    /**
     * Column that every section is appended to; null until screen() runs and replaced on each
     * call, so root() and section() always see the most recently built gallery.
     */
    private static UIElement content;
    /**
     * Held in a static field so the apply callback passed to the dock's own constructor can call
     * dock.refresh(); that lambda only runs later on click, after the field has been assigned.
     */
    private static PendingDock dock;

    /**
     * Order matters here: content must be assigned before the first section() call, and the
     * sections appear top to bottom in the order they are added.
     */
    public static Screen screen() {
        Prefs.load();
        // The column takes 60% of the width and 80% of the height, with 8 padding and 6 between
        // children.
        content = new UIElement().layout(l -> {
            l.paddingAll(8);
            l.gapAll(6);
            l.widthPercent(60);
            l.heightPercent(80);
        });
        // The heading label and close button are added before any section, so they stay at the
        // top; closing sets no screen, which leaves the GUI.
        content.addChildren(
                new Label().setText("KubeJS Studio kit gallery").addClass("accent"),
                new Button().setText("close")
                        .setOnClick(e -> Minecraft.getInstance().setScreen(null))
                        .addClass("primary-button"));

        // One shared status label for the whole grid; whichever slot changed last decides its
        // text.
        TextElement slotStatus = new Label().setText("slot: idle");
        slotStatus.addClass("muted");
        var grid = new SlotGrid().showArrow(true);
        // Pre-filled slots show the supported value formats.
        grid.addSlot(0, 0, SlotGrid.Role.INPUT, "item", true).setValue("minecraft:diamond");
        grid.addSlot(1, 0, SlotGrid.Role.INPUT, "item", true).setValue("#minecraft:planks");
        grid.addSlot(2, 0, SlotGrid.Role.INPUT, "item", true).setValue("minecraft:iron_ingot|minecraft:gold_ingot");
        grid.addSlot(0, 1, SlotGrid.Role.INPUT, "item", true).setValue("{\"custom\":true}");
        grid.addSlot(1, 1, SlotGrid.Role.INPUT, "item", true).setValue(DataIngredient.sample());
        // The remaining four input slots start empty, so picking into a blank slot can be tried.
        grid.addSlot(2, 1, SlotGrid.Role.INPUT, "item", true);
        grid.addSlot(0, 2, SlotGrid.Role.INPUT, "item", true);
        grid.addSlot(1, 2, SlotGrid.Role.INPUT, "item", true);
        grid.addSlot(2, 2, SlotGrid.Role.INPUT, "item", true);
        grid.addSlot(4, 1, SlotGrid.Role.OUTPUT, "item", false).setValue("minecraft:diamond_block")
                .label("Result");
        grid.addSlot(4, 2, SlotGrid.Role.FLUID_IN, "fluid", true).setValue("minecraft:water")
                .label("Fluid");
        // Each lambda captures its own slot s, so the message reports the value of the slot that
        // changed; for example a blank value shows "slot changed: cleared", while a value of
        // minecraft:stone shows "slot changed: minecraft:stone".
        for (var s : grid.slots()) {
            s.onChange(() -> slotStatus.setText("slot changed: " + (s.getValue().isBlank() ? "cleared" : s.getValue())));
        }
        var slotPanel = new UIElement().layout(l -> l.paddingAll(6)).addClass("panel");
        slotPanel.addChild(grid);
        // Stacks the padded grid panel above its status label in a column with 4 between them.
        var slotWrap = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        slotWrap.addChildren(slotPanel, slotStatus);
        section("SlotGrid (left-click pick, right-click clear, shift add option, ctrl edit components; icons cycle)",
                slotWrap);

        var side = new UIElement().layout(l -> l.paddingAll(4)).addClass("panel");
        side.addChildren(new Label().setText("side"));
        var main = new UIElement().layout(l -> l.paddingAll(4)).addClass("panel");
        main.addChildren(new Label().setText("main"));
        var split = CollapsibleSplit.horizontal(side, main, 30, 12);
        split.layout(l -> l.height(120));
        section("CollapsibleSplit (drag side to 0 to collapse; drag or click the rail to reopen)", split);

        // Clicking apply runs ApplyFlow against the gallery root and passes a follow-up that
        // refreshes this same dock.
        dock = new PendingDock(() -> ApplyFlow.applyClicked(root(), () -> dock.refresh()));
        var dockMain = new UIElement().layout(l -> l.paddingAll(4)).addClass("panel");
        dockMain.addChildren(new Label().setText("main content"));
        var dockSplit = CollapsibleSplit.verticalDock(dockMain, dock, () -> { });
        dockSplit.layout(l -> l.height(160).widthPercent(100));
        section("PendingDock (drag grip down to collapse to the header bar)", dockSplit);

        TextElement status = new Label().setText("select an id...");
        status.addClass("muted");
        // Fixed demo set that the supplier returns on every call; the browser receives no other
        // source of managed ids.
        Set<String> demoManaged = Set.of("minecraft:stone", "minecraft:diamond_sword");
        // The first callback receives the selected id and treats an empty id as a cleared
        // selection; the second reports a reset request for an id; both only rewrite the status
        // label.
        var browser = new IdBrowser(
                id -> status.setText(id.isEmpty() ? "cleared" : "selected: " + id),
                id -> status.setText("reset requested: " + id),
                () -> demoManaged);
        browser.layout(l -> l.height(160));
        var wrap = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        wrap.addChildren(browser, status);
        section("IdBrowser", wrap);

        TextElement tagStatus = new Label().setText("select a tag...");
        tagStatus.addClass("muted");
        Set<String> tagManaged = Set.of("minecraft:planks", "c:ingots");
        var tagBrowser = new TagBrowser(
                id -> tagStatus.setText(id.isEmpty() ? "cleared" : "selected: " + id),
                id -> tagStatus.setText("reset requested: " + id),
                () -> tagManaged);
        // Reads registry() inside the callback, so the label shows the registry current at the
        // time of the change.
        tagBrowser.setOnRegistryChanged(() -> tagStatus.setText("registry: " + tagBrowser.registry()));
        tagBrowser.layout(l -> l.height(180));
        var tagWrap = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        tagWrap.addChildren(tagBrowser, tagStatus);
        section("TagBrowser", tagWrap);

        var members = new MemberList();
        members.setRegistry("item");
        // Toggles are reported on the TagBrowser's status label; the MemberList section has no
        // label of its own.
        members.setOnToggle(id -> tagStatus.setText("toggled: " + id));
        members.layout(l -> l.height(120));
        var memPanel = new UIElement().layout(l -> l.paddingAll(4)).addClass("panel");
        memPanel.addChild(members);
        members.show(List.of(
                "minecraft:oak_planks", "minecraft:birch_planks", "minecraft:crimson_planks"),
                List.of("create:andesite_planks"),
                List.of("minecraft:crimson_planks"),
                false, Set.of(), Set.of(), Set.of());
        section("MemberList (add teal, remove red, live dim)", memPanel);

        TextElement pickStatus = new Label().setText("picked: none");
        pickStatus.addClass("muted");
        // The picker is attached to root() when the button is clicked, not when the button is
        // built; the chosen id replaces the status text.
        var pickBtn = new Button().setText("+ Add entry")
                .setOnClick(e -> EntryPicker.show(root(), "item",
                        id -> pickStatus.setText("picked: " + id)));
        var pickWrap = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        pickWrap.addChildren(pickBtn, pickStatus);
        section("EntryPicker (left-click adds, right-click #tag adds all members)", pickWrap);

        TextElement jsonStatus = new Label().setText("no edit yet");
        jsonStatus.addClass("muted");
        // Sample loot table in compact JSON, used as the dialog's starting text.
        var sampleLoot = "{\"type\":\"minecraft:block\",\"pools\":[{\"rolls\":1,\"entries\":"
                + "[{\"type\":\"minecraft:item\",\"name\":\"minecraft:diamond\","
                + "\"functions\":[{\"function\":\"minecraft:set_count\",\"count\":{\"min\":2,\"max\":4}}]}]}]}";
        // On save only the length of the saved text is shown, for example "saved 180 chars" for a
        // 180-character result.
        var jsonBtn = new Button().setText("Edit JSON")
                .setOnClick(e -> JsonEditDialog.show(root(), "Edit loot table", sampleLoot,
                        saved -> jsonStatus.setText("saved " + saved.length() + " chars")));
        var jsonWrap = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        jsonWrap.addChildren(jsonBtn, jsonStatus);
        section("JsonEditDialog (pretty-print, JS highlight, Save validates via Gson)", jsonWrap);

        var editor = new StudioEditor();
        editor.setText("ServerEvents.recipes(event => {\n"
                + "  event.shaped('minecraft:diamond_block', [\n"
                + "    'DDD', 'DDD', 'DDD'\n"
                + "  ], { D: 'minecraft:diamond' })\n"
                + "})");
        editor.addClass("json-editor");
        editor.layout(l -> l.height(140).widthPercent(100));
        TextElement editorStatus = new Label().setText("clean | prefix: ");
        editorStatus.addClass("muted");
        // Recomputes both the dirty flag and the prefix at the caret on every change, so the label
        // follows edits and caret moves.
        editor.setOnChanged(() -> editorStatus.setText((editor.isDirty() ? "dirty" : "clean")
                + " | prefix: " + editor.prefixAtCaret()));
        var insertBtn = new Button().setText("Insert at caret")
                .setOnClick(e -> editor.insertAtCaret("event.remove({ id: 'minecraft:stick' })\n"));
        // Rewrites the label directly after markSaved, instead of relying on onChanged, so it
        // shows clean straight away.
        var saveBtn = new Button().setText("Mark saved")
                .setOnClick(e -> { editor.markSaved(); editorStatus.setText("clean | prefix: " + editor.prefixAtCaret()); });
        var editorBtns = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.gapAll(4);
        });
        editorBtns.addChildren(insertBtn, saveBtn);
        var editorWrap = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        editorWrap.addChildren(editor, editorBtns, editorStatus);
        section("StudioEditor (edit, move caret, Insert at caret; dirty flips, Mark saved clears)", editorWrap);

        TextElement fileStatus = new Label().setText("file tree: idle");
        fileStatus.addClass("muted");
        // Rooted at the game directory; each of the three callbacks receives a Path and displays
        // only its file name.
        var tree = new FileTree(
                Minecraft.getInstance().gameDirectory.toPath(),
                p -> fileStatus.setText("open: " + p.getFileName()),
                p -> fileStatus.setText("open new tab: " + p.getFileName()),
                p -> fileStatus.setText("context: " + p.getFileName()));
        tree.layout(l -> l.height(220).widthPercent(100));
        var treeBtns = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.gapAll(4);
        });
        treeBtns.addChildren(
                new Button().setText("New File").setOnClick(e -> tree.beginNewFile()),
                new Button().setText("New Folder").setOnClick(e -> tree.beginNewFolder()),
                new Button().setText("Rename").setOnClick(e -> tree.beginRename()),
                new Button().setText("Delete (off)").setOnClick(e -> fileStatus.setText("delete disabled in demo")));
        var treeWrap = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        treeWrap.addChildren(tree, treeBtns, fileStatus);
        section("FileTree (click dirs to expand, filter auto-expands, star toggles favorites; delete disabled)",
                treeWrap);
        // Wraps the finished column in the themed Studio screen under the title "Kit Gallery".
        return StudioUi.screen(content, "Kit Gallery");
    }

    /** The root currently hosting the gallery (for attaching dialogs). */
    public static UIElement root() {
        return content;
    }

    /**
     * Adds the title label and then the demo, so each title sits directly above its widget;
     * content must already be assigned by screen().
     */
    public static void section(String title, UIElement demo) {
        content.addChildren(new Label().setText(title), demo);
    }

    /**
     * Private constructor; all members are static.
     */
    private KitGallery() {}
}
