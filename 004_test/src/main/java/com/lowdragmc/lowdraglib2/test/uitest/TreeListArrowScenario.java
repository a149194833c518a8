/*
 * Builds a TreeList over root, A (with A1), B and C (with C1), then scripts clicks on the folding
 * arrows and labels. It checks fold state, the selection and two callback counters. root(ctx)
 * stores the tree, the model and both counters in TestContext under the string keys below; the
 * counters are one-element int arrays so the lambdas can increment them. The groups run in order
 * and inherit each other's state: A is still selected when C's arrow is clicked, and A is open
 * when the click-to-expand group begins. Separate clicks are spaced by waits, while doubleClick
 * sends its two clicks together.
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
 * The folding arrow is its own target: a click on it has to fold and unfold the
 * branch and must not touch the selection. The row beside it still selects, and
 * turns on double click.
 */
@LDLRegisterClient(name = "tree_list_arrow", group = "ldlib2", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class TreeListArrowScenario implements UIScenario {

    /**
     * The keys under which root(ctx) and the steps share objects through TestContext.
     */
    private static final String TREE = "tree_list";
    private static final String ROOT = "tree_root";
    private static final String SELECTIONS = "tree_selections";
    private static final String DOUBLE_CLICKS = "tree_double_clicks";
    private static final String A_OPEN = "tree_a_open";

    @Override
    public void configure(ScenarioOptions options) {
        // Every scenario step waits 30 ms by default. The GUI scale is fixed at 2.
        options.defaultSettleMs(30).tags("tree_list").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // root(ctx) runs when the UI opens. That is what fills the context for every later step,
        // and it resets both counters to zero.
        s.openModularUI("tree list", ctx -> new ModularUI(UI.of(root(ctx)), ctx.player()))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                // A sits on the top row, folded.
                .awaitElement("#arrow_A")
                .check("A is folded", ctx -> !ctx.exists("#row_A1"))

                // Only the row may select: a click that lands on the arrow must
                // open A and mean nothing else, and a second click must close it
                // again.
                .group("a click on the arrow turns the row and selects nothing", g -> g
                        .click("#arrow_A")
                        .frames(3)
                        .check("A opened", ctx -> ctx.exists("#row_A1"))
                        .check("nothing selected, nobody told", ctx ->
                                selectedKeys(ctx).isEmpty() && count(ctx, SELECTIONS) == 0)

                        .waitMs(400)
                        .click("#arrow_A")
                        .frames(3)
                        .check("A folded", ctx -> !ctx.exists("#row_A1"))
                        .check("still nothing selected", ctx ->
                                selectedKeys(ctx).isEmpty() && count(ctx, SELECTIONS) == 0))

                // Two clicks on the arrow are two single clicks, not a double
                // click on the row: A opens and folds again.
                .group("a double click on the arrow turns the row twice and is no double click on the row", g -> g
                        .waitMs(400)
                        .doubleClick("#arrow_A")
                        .frames(3)
                        .check("A opened and folded again", ctx ->
                                !ctx.exists("#row_A1") && !tree(ctx).isNodeExpanded(a(ctx)))
                        .check("the row was not double-clicked", ctx -> count(ctx, DOUBLE_CLICKS) == 0)
                        .check("nothing selected", ctx -> selectedKeys(ctx).isEmpty()))

                // The row still selects, and a double click on it opens the
                // branch.
                .group("the row still selects, and a double click on it turns it", g -> g
                        .waitMs(400)
                        .click("#label_A")
                        .frames(3)
                        .check("A selected", ctx ->
                                selectedKeys(ctx).equals(List.of("A")) && count(ctx, SELECTIONS) == 1)
                        .waitMs(400)
                        .doubleClick("#label_A")
                        .frames(3)
                        .check("A opened by the double click", ctx ->
                                ctx.exists("#row_A1") && count(ctx, DOUBLE_CLICKS) == 1))

                // A leaf has nothing to turn: a click on its arrow is a click on
                // the row.
                .group("a leaf's arrow has nothing to turn: a click there is a click on its row", g -> g
                        .waitMs(400)
                        .click("#arrow_B")
                        .frames(3)
                        .check("B selected", ctx -> selectedKeys(ctx).equals(List.of("B"))))

                // With click to expand a click on the arrow is a click on the
                // row. C is filtered out: its arrow only turns it, and its row
                // only selects it.
                .group("with click to expand, a click on the arrow is a click on the row, but for a branch the filter turns away", g -> g
                        .waitMs(400)
                        .step("click to expand, all but C", ctx -> {
                            // Click to expand is turned on for every node except C. A's arrow now
                            // both turns and selects. C keeps the split behaviour: its arrow only
                            // turns it and its label only selects it, leaving it open.
                            tree(ctx).setClickToExpand(true)
                                    .setClickToExpandFilter(node -> !node.key.equals("C"));
                            // A was left open by the earlier double click. The check compares
                            // against this snapshot instead of assuming it, so it proves A turned
                            // exactly once.
                            ctx.put(A_OPEN, new boolean[]{tree(ctx).isNodeExpanded(a(ctx))});
                        })
                        .click("#arrow_A")
                        .frames(3)
                        .check("A turned once and selected", ctx ->
                                tree(ctx).isNodeExpanded(a(ctx)) != ((boolean[]) ctx.get(A_OPEN))[0] &&
                                        selectedKeys(ctx).equals(List.of("A")))
                        .waitMs(400)
                        .click("#arrow_C")
                        .frames(3)
                        .check("C opened by its arrow, nothing else selected", ctx ->
                                ctx.exists("#row_C1") && selectedKeys(ctx).equals(List.of("A")))
                        .waitMs(400)
                        .click("#label_C")
                        .frames(3)
                        .check("C selected by its row and left open", ctx ->
                                ctx.exists("#row_C1") && selectedKeys(ctx).equals(List.of("C"))))

                .teardown("close the screen", ctx -> ctx.mc().setScreen(null));
    }

    private static UIElement root(TestContext ctx) {
        // Reuses the Node model defined in TreeListRediffScenario.
        var rootNode = new TreeListRediffScenario.Node(null, "root");
        // add returns the new child, so A1 hangs under A, not under the root.
        rootNode.add("A").add("A1");
        rootNode.add("B");
        rootNode.add("C").add("C1");
        ctx.put(ROOT, rootNode);
        ctx.put(SELECTIONS, new int[1]);
        ctx.put(DOUBLE_CLICKS, new int[1]);

        TreeList<TreeListRediffScenario.Node> tree = new TreeList<>();
        // With flattenRoot the root gets no row, so A, B and C are the top rows and A1 and C1 stay
        // hidden until their parent opens.
        tree.setFlattenRoot(true)
                .setSupportMultipleSelection(true)
                .setDoubleClickToExpand(true)
                .setOnNodeUICreated((node, ui) -> {
                    // The ids depend on the row's first child being the arrow and its second the
                    // label. Selectors such as "#arrow_A" and "#label_C" rely on these ids.
                    ui.setId("row_" + node.key);
                    ui.getChildren().getFirst().setId("arrow_" + node.key);
                    ui.getChildren().get(1).setId("label_" + node.key);
                })
                .setOnSelectedChanged(_set -> ((int[]) ctx.get(SELECTIONS))[0]++)
                .setOnDoubleClickNode(_node -> ((int[]) ctx.get(DOUBLE_CLICKS))[0]++)
                .setRoot(rootNode);
        tree.layout(l -> l.width(160));
        ctx.put(TREE, tree);

        UIElement root = new UIElement();
        root.setId("panel")
                .layout(l -> l.widthPercent(100).heightPercent(100).paddingAll(20))
                .style(style -> style.backgroundTexture(new ColorRectTexture(0xFF101014)))
                .addChild(tree);
        return root;
    }

    @SuppressWarnings("unchecked")
    private static TreeList<TreeListRediffScenario.Node> tree(TestContext ctx) {
        // The cast restores the tree's type from the value stored under TREE.
        return (TreeList<TreeListRediffScenario.Node>) ctx.get(TREE);
    }

    private static TreeListRediffScenario.Node a(TestContext ctx) {
        var rootNode = (TreeListRediffScenario.Node) ctx.get(ROOT);
        // A is the root's first child because root(ctx) adds it first.
        return rootNode.children.getFirst();
    }

    private static List<String> selectedKeys(TestContext ctx) {
        // The keys are in the order that getSelected iterates.
        return tree(ctx).getSelected().stream().map(node -> node.key).toList();
    }

    private static int count(TestContext ctx, String key) {
        var counter = (int[]) ctx.get(key);
        // A missing counter yields -1, so a check that expects 0 fails instead of passing by
        // default.
        return counter == null ? -1 : counter[0];
    }
}
