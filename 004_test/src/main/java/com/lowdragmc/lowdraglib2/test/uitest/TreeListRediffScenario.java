/*
 * Builds a TreeList over a mutable Node model and edits the model's children lists in place. The
 * checks confirm that rows appear and disappear, that surviving nodes keep their selection, and
 * that a removed node loses it. The tree is given the same Node objects the steps edit, and the
 * steps call nothing on the tree after an edit, only waiting frames. The groups build on one
 * another: A1 and B are both selected before A1 is taken away. Node is also the model of
 * TreeListArrowScenario.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList;
import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A change in the model re-diffs the tree: the selection of the rows that stay
 * has to survive, and the selection of the rows that went has to vanish.
 */
@LDLRegisterClient(name = "tree_list_rediff", group = "ldlib2", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class TreeListRediffScenario implements UIScenario {

    private static final String TREE = "tree_list";
    private static final String ROOT = "tree_root";
    /**
     * Nothing is stored under this key at first, so selection callbacks before the second group
     * are ignored.
     */
    private static final String NOTIFIED = "tree_notified";

    /**
     * A tree node whose key also serves as its content. parent is fixed at construction, and
     * children is a live list the scenario edits in place.
     */
    static final class Node implements ITreeNode<String, String> {
        final String key;
        @Nullable final Node parent;
        final List<Node> children = new ArrayList<>();

        Node(@Nullable Node parent, String key) {
            this.parent = parent;
            this.key = key;
        }

        /**
         * Returns the new child so calls can chain one level deeper, as in add("A").add("A1").
         */
        Node add(String child) {
            var node = new Node(this, child);
            children.add(node);
            return node;
        }

        /**
         * Depth is counted up through the parents: root 0, A 1, A1 2.
         */
        @Override public int getDimension() { return parent == null ? 0 : parent.getDimension() + 1; }
        @Override public String getKey() { return key; }
        @Override public String getContent() { return key; }
        @Override @Nullable public Node getParent() { return parent; }
        /**
         * Hands out the live list, not a copy.
         */
        @Override public List<Node> getChildren() { return children; }
    }

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(30).tags("tree_list").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The tree and the model are created inside root(ctx) when the screen opens.
        s.openModularUI("tree list", ctx -> new ModularUI(UI.of(root(ctx)), ctx.player()))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                // flattenRoot: A and B are top-level rows, A1 is folded under A.
                .awaitElement("#row_A")
                .check("the top rows are shown", ctx -> ctx.exists("#row_B") && !ctx.exists("#row_A1"))

                // The root itself is hidden, so a node added to it adds a row.
                .group("a node added to the flattened root shows as a top row", g -> g
                        .step("add C to the root", ctx -> model(ctx).add("C"))
                        .frames(3)
                        .check("C's row is there", ctx -> ctx.exists("#row_C"))

                        .step("take C away", ctx -> model(ctx).children.removeIf(n -> n.key.equals("C")))
                        .frames(3)
                        .check("and gone", ctx -> !ctx.exists("#row_C")))

                // A1 is selected; adding A2 beside it must keep its selection.
                .group("a re-diff keeps the selection of the rows that stay", g -> g
                        .step("open A, select A1", ctx -> {
                            // A must be opened first, or A1 would have no row to select.
                            var a = model(ctx).children.getFirst();
                            tree(ctx).expandNode(a);
                            tree(ctx).setSelected(Set.of(a.children.getFirst()), false);
                            // The counter is put in place only after the selection call, so any
                            // notification fired by that call finds no counter and is not counted.
                            ctx.put(NOTIFIED, new int[1]);
                        })
                        .frames(3)
                        .step("add A2 beside A1", ctx -> model(ctx).children.getFirst().add("A2"))
                        .frames(3)
                        .check("A2's row is there", ctx -> ctx.exists("#row_A2"))
                        .check("A1 is still selected", ctx -> selectedKeys(ctx).equals(List.of("A1")))
                        .check("and nobody was told the selection changed", ctx -> notified(ctx) == 0)

                        .step("select B as well", ctx -> {
                            // C has already been removed, so index 1 is B.
                            var b = model(ctx).children.get(1);
                            // The current selection is copied and B added, so the call is given A1
                            // and B together. The final check expects exactly one notification, so
                            // this call with false must not produce one.
                            var selected = new ArrayList<>(tree(ctx).getSelected());
                            selected.add(b);
                            tree(ctx).setSelected(selected, false);
                        })
                        .step("add D to the root", ctx -> model(ctx).add("D"))
                        .frames(3)
                        .check("D's row is there", ctx -> ctx.exists("#row_D"))
                        .check("A1 and B are still selected", ctx -> selectedKeys(ctx).equals(List.of("A1", "B"))))

                // A1 leaves for good: its row is gone and so must be its
                // selection.
                .group("a re-diff drops the selection of the rows that went", g -> g
                        .step("take A1 away", ctx -> model(ctx).children.getFirst().children.removeFirst())
                        .frames(3)
                        .check("its row is gone", ctx -> !ctx.exists("#row_A1"))
                        .check("only B is selected", ctx -> selectedKeys(ctx).equals(List.of("B")))
                        .check("told once", ctx -> notified(ctx) == 1))

                .teardown("close the screen", ctx -> ctx.mc().setScreen(null));
    }

    private static UIElement root(TestContext ctx) {
        // A is added first, so model(ctx).children.getFirst() is A throughout.
        Node rootNode = new Node(null, "root");
        rootNode.add("A").add("A1");
        rootNode.add("B");
        ctx.put(ROOT, rootNode);

        TreeList<Node> tree = new TreeList<>();
        tree.setFlattenRoot(true)
                .setSupportMultipleSelection(true)
                .setOnNodeUICreated((node, ui) -> ui.setId("row_" + node.key))
                .setOnSelectedChanged(_set -> {
                    // This null check is what lets callbacks be ignored until NOTIFIED is set.
                    var notified = (int[]) ctx.get(NOTIFIED);
                    if (notified != null) notified[0]++;
                })
                .setRoot(rootNode);
        tree.layout(l -> l.width(160));
        ctx.put(TREE, tree);

        UIElement root = new UIElement();
        root.setId("panel")
                .layout(l -> l.widthPercent(100).heightPercent(100).paddingAll(20))
                .style(s -> s.backgroundTexture(new ColorRectTexture(0xFF101014)))
                .addChild(tree);
        return root;
    }

    private static TreeList<Node> tree(TestContext ctx) {
        // The return type fixes the type of the value read from the context.
        return ctx.get(TREE);
    }

    private static Node model(TestContext ctx) {
        return ctx.get(ROOT);
    }

    private static List<String> selectedKeys(TestContext ctx) {
        return tree(ctx).getSelected().stream().map(n -> n.key).toList();
    }

    private static int notified(TestContext ctx) {
        var notified = (int[]) ctx.get(NOTIFIED);
        // A missing counter yields -1, which is distinct from a real count of 0.
        return notified == null ? -1 : notified[0];
    }
}
