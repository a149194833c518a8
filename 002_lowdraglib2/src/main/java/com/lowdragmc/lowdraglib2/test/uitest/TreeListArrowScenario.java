/*
 * Builds a tree list with a flattened root and three top-level nodes: A with child A1, leaf B, and
 * C with child C1. It drives pointer clicks at each row's arrow and label through ids assigned
 * when the row UI is created. Selection-change and row double-click callbacks increment counters
 * kept in the context, and checks read those counters, the selected keys and which child rows
 * exist. The groups run in order and share state, so each starts from the expansion and selection
 * the previous one left; 400 ms waits keep consecutive clicks from being read as double clicks.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;

import java.util.List;

/**
 * Clicks on a tree list's expand arrows, asserted through the pointer: a branch's arrow turns the
 * branch without selecting it; a leaf's arrow is a click on its row; the row itself still selects
 * and a double click on it turns it; with click to expand, the expand filter decides whether a
 * click turns the branch.
 */
@LDLRegisterClient(name = "tree_list_arrow", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class TreeListArrowScenario implements UIScenario {

    /**
     * Context keys for the tree, the model root, the two counters and the snapshot of A's
     * expansion taken in the last group.
     */
    private static final String TREE = "tree_list";
    private static final String ROOT = "tree_root";
    private static final String SELECTIONS = "tree_selections";
    private static final String DOUBLE_CLICKS = "tree_double_clicks";
    private static final String A_OPEN = "tree_a_open";

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(30).tags("tree_list").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // A must start folded, since the expansion checks use the existence of row_A1 to tell
        // whether A is open.
        s.openModularUI("tree list", ctx -> new ModularUI(UI.of(root(ctx)), ctx.player()))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .awaitElement("#arrow_A")
                .check("A is folded", ctx -> !ctx.exists("#row_A1"))

                .group("a click on the arrow turns the row and selects nothing", g -> g
                        .click("#arrow_A").frames(3)
                        .check("A opened", ctx -> ctx.exists("#row_A1"))
                        .check("nothing selected, nobody told", ctx ->
                                selectedKeys(ctx).isEmpty() && count(ctx, SELECTIONS) == 0)
                        // Past the double-click window, so turning the row back down is a toggle
                        // and not the second click of a double.
                        .waitMs(400).click("#arrow_A").frames(3)
                        .check("A folded", ctx -> !ctx.exists("#row_A1"))
                        .check("still nothing selected", ctx ->
                                selectedKeys(ctx).isEmpty() && count(ctx, SELECTIONS) == 0))

                .group("a double click on the arrow turns the row twice and is no double click on the row", g -> g
                        .waitMs(400)
                        .doubleClick("#arrow_A").frames(3)
                        .check("A opened and folded again", ctx ->
                                !ctx.exists("#row_A1") && !tree(ctx).isNodeExpanded(a(ctx)))
                        .check("the row was not double-clicked", ctx -> count(ctx, DOUBLE_CLICKS) == 0)
                        .check("nothing selected", ctx -> selectedKeys(ctx).isEmpty()))

                .group("the row still selects, and a double click on it turns it", g -> g
                        .waitMs(400).click("#label_A").frames(3)
                        .check("A selected", ctx ->
                                selectedKeys(ctx).equals(List.of("A")) && count(ctx, SELECTIONS) == 1)
                        .waitMs(400).doubleClick("#label_A").frames(3)
                        .check("A opened by the double click", ctx ->
                                ctx.exists("#row_A1") && count(ctx, DOUBLE_CLICKS) == 1))

                .group("a leaf's arrow has nothing to turn: a click there is a click on its row", g -> g
                        .waitMs(400).click("#arrow_B").frames(3)
                        .check("B selected", ctx -> selectedKeys(ctx).equals(List.of("B"))))

                // The filter keeps C from turning on a row click; its arrow still turns it.
                .group("with click to expand, a click on the arrow is a click on the row, but for a branch the filter turns away", g -> g
                        .waitMs(400)
                        .step("click to expand, all but C", ctx -> {
                            // Click to expand is switched on only here, so the earlier groups test
                            // the arrows with it off; the filter rejects only C.
                            tree(ctx)
                                    .setClickToExpand(true)
                                    .setClickToExpandFilter(node -> !node.key.equals("C"));
                            // A's state is recorded rather than assumed because the double click
                            // in the previous group left it open; a one-element array holds the
                            // value in the context.
                            ctx.put(A_OPEN, new boolean[]{tree(ctx).isNodeExpanded(a(ctx))});
                        })
                        .click("#arrow_A").frames(3)
                        .check("A turned once and selected", ctx ->
                                tree(ctx).isNodeExpanded(a(ctx)) != ((boolean[]) ctx.get(A_OPEN))[0]
                                        && selectedKeys(ctx).equals(List.of("A")))
                        .waitMs(400).click("#arrow_C").frames(3)
                        .check("C opened by its arrow, nothing else selected", ctx ->
                                ctx.exists("#row_C1") && selectedKeys(ctx).equals(List.of("A")))
                        .waitMs(400).click("#label_C").frames(3)
                        .check("C selected by its row and left open", ctx ->
                                ctx.exists("#row_C1") && selectedKeys(ctx).equals(List.of("C"))))

                .teardown("close the screen", ctx -> ctx.mc().gui.setScreen(null));
    }

    private static UIElement root(TestContext ctx) {
        // Insertion order matters, because a(ctx) takes the root's first child as A.
        var model = new TreeListRediffScenario.Node(null, "root");
        model.add("A").add("A1");
        model.add("B");
        model.add("C").add("C1");
        ctx.put(ROOT, model);
        // One-element arrays let the callbacks increment a count that the checks read from the
        // context.
        ctx.put(SELECTIONS, new int[1]);
        ctx.put(DOUBLE_CLICKS, new int[1]);

        TreeList<TreeListRediffScenario.Node> tree = new TreeList<>();
        tree
                .setFlattenRoot(true)
                .setSupportMultipleSelection(true)
                .setDoubleClickToExpand(true)
                .setOnNodeUICreated((node, ui) -> {
                    // Ids so the scenario can aim at the row, its arrow and its label.
                    ui.setId("row_" + node.key);
                    // The row's first child is taken as the arrow and its second as the label; the
                    // clicks and checks aim at these ids.
                    ui.getChildren().getFirst().setId("arrow_" + node.key);
                    ui.getChildren().get(1).setId("label_" + node.key);
                })
                .setOnSelectedChanged(selected -> ((int[]) ctx.get(SELECTIONS))[0]++)
                .setOnDoubleClickNode(node -> ((int[]) ctx.get(DOUBLE_CLICKS))[0]++)
                .setRoot(model);
        tree.layout(layout -> layout.width(160));
        ctx.put(TREE, tree);

        UIElement root = new UIElement();
        root
                .setId("panel")
                .layout(layout -> layout.widthPercent(100).heightPercent(100).paddingAll(20))
                .style(style -> style.backgroundTexture(new ColorRectTexture(0xFF101014)))
                .addChild(tree);
        return root;
    }

    private static TreeList<TreeListRediffScenario.Node> tree(TestContext ctx) {
        return ctx.get(TREE);
    }

    private static TreeListRediffScenario.Node a(TestContext ctx) {
        TreeListRediffScenario.Node root = ctx.get(ROOT);
        // Relies on A being added first in root(ctx).
        return root.children.getFirst();
    }

    private static List<String> selectedKeys(TestContext ctx) {
        // Keys come in the order getSelected returns them, which the single-key list comparisons
        // do not depend on.
        return tree(ctx).getSelected().stream().map(node -> node.key).toList();
    }

    private static int count(TestContext ctx, String key) {
        int[] count = ctx.get(key);
        // Returning -1 for a missing counter makes the equals-0 and equals-1 checks fail instead
        // of throwing.
        return count == null ? -1 : count[0];
    }
}
