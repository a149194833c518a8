/*
 * Records a node-graph demo on five chained nodes that start at scrambled positions. graphUI
 * builds the GraphView and TestGraph and stores each node's UUID in the test context under its
 * key, and node, positions and titleOf resolve nodes through those UUIDs. define waits until all
 * five node elements exist and frames the graph. It then runs one take: drag node e, open the
 * canvas context menu, apply the layered auto layout, undo with ctrl+Z, and select all with
 * ctrl+A. The positions saved under "moved" after the drag are what the layout must change and
 * what the undo must restore.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.ModelElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.layout.GraphLayoutAlgorithm;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.NodeElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.test.noddegraphtoolkit.TestAddNode;
import com.lowdragmc.lowdraglib2.test.noddegraphtoolkit.TestGraph;
import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIRecording;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

/**
 * The node-graph demo: drag a node by its title, tidy the graph with
 * {@code Auto Layout -> Layered} from the context menu, undo it with ctrl+Z and select
 * everything with ctrl+A, all in one take.
 */
@LDLRegisterClient(name = "demo_graph", registry = "ldlib2:ui_recording", group = "ldlib2",
        environment = RegistrationEnvironment.DEV_ONLY)
public class VideoDemoGraphRecording implements UIRecording {

    /**
     * The order here fixes both which starting position each node gets in graphUI and the index
     * order of positions(), so two position lists can be compared element by element.
     */
    private static final String[] NODES = {"a", "b", "c", "d", "e"};

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("demo").guiScale(4);
    }

    @Override
    public void define(ScenarioBuilder s) {
        s.openModularUI("a scrambled graph", VideoDemoGraphRecording::graphUI)
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .awaitElement("#graph")
                .waitUntil("the nodes are laid out", ctx -> ctx.count(".__node-element__") == NODES.length)
                // Fit the view to the nodes before the take starts.
                .step("frame the graph", ctx -> graph(ctx).fitGraphChildren(80))
                .settleMs(250)

                // ---- One take: drag a node by its title, lay the graph out, undo, select all. ----
                .take("graph", o -> o.size(1920, 1080).burnCaptions("en"), t -> t
                        .caption("Drag a node by its title").caption("zh", "按住标题拖动节点").hold(500)
                        .drag("node e by its title", ctx -> titleOf(ctx, "e"),
                                ctx -> {
                                    // The title is resolved again when the target is computed, and
                                    // the drop lands 70 units right of and 70 below its centre.
                                    var title = ElementBounds.of(titleOf(ctx, "e"));
                                    return new float[]{title.centerX() + 70, title.centerY() + 70};
                                })
                        .hold(300)
                        .step("remember where the nodes are", ctx -> ctx.put("moved", positions(ctx)))
                        .check("the drag moved node e",
                                ctx -> !node(ctx, "e").getPosition().equals(520, 120))

                        .clickAt("an empty spot, to clear the selection", VideoDemoGraphRecording::emptySpot,
                                GLFW.GLFW_MOUSE_BUTTON_LEFT)
                        .caption("Right click the canvas for the context menu").caption("zh", "在画布上右键打开菜单")
                        .clickAt("an empty spot on the canvas", VideoDemoGraphRecording::emptySpot,
                                GLFW.GLFW_MOUSE_BUTTON_RIGHT)
                        .waitUntil("the context menu is open", ctx -> ctx.count(".__node-graph-view_context-menu__") > 0)

                        // Leave room beside the menu for its submenu.
                        .zoomTo("the context menu, with room for its submenu", ctx -> {
                            var menu = ctx.el(".__node-graph-view_context-menu__").bounds();
                            // The zoom box keeps the menu's top-left corner but is 2.3 times its
                            // width and 1.5 times its height. For example, a 100 x 80 menu gives a
                            // 230 x 120 box, with the extra width to the right where the submenu
                            // opens.
                            return new float[]{menu.x(), menu.y(), menu.width() * 2.3f, menu.height() * 1.5f};
                        }, 600)
                        .caption("Auto Layout, Layered tidies the whole graph").caption("zh", "自动布局 → 分层，一键整理整张图")
                        .hover("the Auto Layout entry", ctx -> ContextMenus.branch(ctx, "graph.auto_layout"))
                        .hold(350)
                        .click("the Layered entry",
                                ctx -> ContextMenus.leaf(ctx, GraphLayoutAlgorithm.LAYERED.getTranslationKey()),
                                GLFW.GLFW_MOUSE_BUTTON_LEFT)
                        .zoomOut(700)
                        .waitUntil("the graph is rearranged", ctx -> !positions(ctx).equals(ctx.get("moved")))
                        .hold(600)

                        .caption("Ctrl+Z undoes it").caption("zh", "Ctrl+Z 撤销")
                        .key(SDLScancode.SDL_SCANCODE_Z, SDLKeycode.SDL_KMOD_CTRL)
                        .hold(900)
                        .check("ctrl+Z put every node back where the drag left it", ctx -> {
                            // Compares the lists node by node in NODES order and allows each node
                            // up to 0.5 units of distance from its snapshot instead of requiring
                            // exact equality.
                            List<Vector2f> moved = ctx.get("moved");
                            List<Vector2f> now = positions(ctx);
                            for (int i = 0; i < NODES.length; i++) {
                                if (now.get(i).distance(moved.get(i)) > 0.5f) {
                                    return false;
                                }
                            }
                            return true;
                        })
                        .caption("Ctrl+A selects everything").caption("zh", "Ctrl+A 全选")
                        .key(SDLScancode.SDL_SCANCODE_A, SDLKeycode.SDL_KMOD_CTRL)
                        .hold(1200)
                )

                .check("every node is selected", ctx -> graph(ctx).getSelected().size() >= NODES.length)
                .closeScreen();
    }

    /** An empty place on the canvas. */
    private static float[] emptySpot(TestContext ctx) {
        // Calls CanvasPoints.emptySpot with these two factors and unpacks the vector into the x, y
        // array that clickAt takes.
        Vector2f spot = CanvasPoints.emptySpot(ctx, graph(ctx), 0.45f, 0.8f);
        return new float[]{spot.x, spot.y};
    }

    private static UIElement titleOf(TestContext ctx, String key) {
        // Throws if the node's view is not a NodeElement or has no title, so the drag fails with
        // the node's key in the message rather than grabbing nothing.
        ModelElement element = graph(ctx).getModelElement(node(ctx, key));
        if (element instanceof NodeElement node && node.getNodeTittle() != null) {
            return node.getNodeTittle();
        }
        throw new IllegalStateException("no node title to grab for " + key);
    }

    private static GraphView graph(TestContext ctx) {
        return ctx.el("#graph").as(GraphView.class);
    }

    /** The model behind a node recorded with {@link #graphUI}. */
    private static NodeModel node(TestContext ctx, String key) {
        // Reads the UUID that graphUI stored under key and scans the graph's node models one by
        // one. Only a NodeModel with that UUID qualifies, and if none is found it throws naming
        // the key.
        UUID uid = ctx.get(key);
        for (AbstractNodeModel node : graph(ctx).getGraph().graphModel.getNodeModels()) {
            if (uid.equals(node.getUid()) && node instanceof NodeModel model) {
                return model;
            }
        }
        throw new IllegalStateException("node " + key + " is not in the graph");
    }

    private static List<Vector2f> positions(TestContext ctx) {
        // Each position is copied into a new Vector2f, so a stored list cannot be changed through
        // it by later node moves.
        return java.util.Arrays.stream(NODES).map(key -> new Vector2f(node(ctx, key).getPosition())).toList();
    }

    private static ModularUI graphUI(TestContext ctx) {
        ScenarioPreferences.isolate(ctx, "video_demo");

        UIElement root = new UIElement().setId("root");
        root.layout(layout -> layout.widthPercent(100).heightPercent(100));
        GraphView view = new GraphView();
        view.setId("graph");
        view.layout(layout -> layout.widthPercent(100).heightPercent(100));
        root.addChildren(view);

        TestGraph graph = new TestGraph();
        // Scrambled, so the layout has something to move.
        Vector2f[] positions = {
                new Vector2f(980, 40), new Vector2f(80, 230), new Vector2f(1120, 200),
                new Vector2f(0, 0), new Vector2f(520, 120),
        };
        NodeModel[] nodes = new NodeModel[NODES.length];
        for (int i = 0; i < NODES.length; i++) {
            // Stores each node's UUID under its NODES key, which is how node() finds the model
            // again in later steps.
            nodes[i] = graph.graphModel.createNodeModel(new TestAddNode(), positions[i]);
            ctx.put(NODES[i], nodes[i].getUid());
        }
        // Chain the nodes: each one's output feeds the next one's "in1".
        for (int i = 0; i + 1 < nodes.length; i++) {
            // With five nodes this creates four wires, giving the chain a -> b -> c -> d -> e that
            // the layered layout arranges.
            graph.graphModel.createWire(nodes[i + 1].getInputsById().get("in1"),
                    nodes[i].getOutputsById().get("out"));
        }
        view.loadGraph(graph);
        return new ModularUI(UI.of(root), ctx.player());
    }
}
