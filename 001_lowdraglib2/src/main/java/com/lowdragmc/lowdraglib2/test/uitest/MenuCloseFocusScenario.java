package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.layout.GraphLayoutAlgorithm;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.test.noddegraphtoolkit.TestAddNode;
import com.lowdragmc.lowdraglib2.test.noddegraphtoolkit.TestGraph;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;

import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

/// Closing a node-graph context menu through one of its commands must not leave the keyboard focus
/// on the closed menu, and keys afterwards must still reach the graph.
@LDLRegisterClient(name = "menu_close_focus", group = "ldlib2",
        registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class MenuCloseFocusScenario implements UIScenario {

    /**
     * The node count drives the layout wait, the wiring loop and the select-all check. That check
     * only needs at least this many selected.
     */
    private static final int NODES = 3;

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("menu", "graph", "ngt").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The steps run in order: the graph is framed and settled before the empty spot is
        // computed for the right click.
        s.openModularUI("a small graph", MenuCloseFocusScenario::graphUI)
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .awaitElement("#graph")
                // wait until every node has its element
                .waitUntil("the nodes are laid out", ctx -> ctx.count(".__node-element__") == NODES)
                .step("frame the graph", ctx -> graph(ctx).fitGraphChildren(80f))
                .settleMs(200)

                // a right press on an empty canvas spot opens the menu; Auto Layout uses a submenu
                .clickAt("an empty spot", MenuCloseFocusScenario::emptySpot, GLFW.GLFW_MOUSE_BUTTON_RIGHT)
                .waitUntil("the context menu is open",
                        ctx -> ctx.count(".__node-graph-view_context-menu__") > 0)
                .hover("the Auto Layout entry", ctx -> ContextMenus.branch(ctx, "graph.auto_layout"))
                .click("the Layered entry", ctx -> ContextMenus.leaf(ctx,
                        GraphLayoutAlgorithm.LAYERED.getTranslationKey()), GLFW.GLFW_MOUSE_BUTTON_LEFT)
                .waitUntil("the menu is gone",
                        ctx -> ctx.count(".__node-graph-view_context-menu__") == 0)

                // a closed menu holds no focus, and certainly not a torn-down element
                .check("focus is not left on the closed menu", ctx -> {
                    // A focused element with no ModularUI has been torn down. An empty focus
                    // passes.
                    var focused = ctx.requireUI().getFocusedElement();
                    ctx.log("focused " + (focused == null ? "nothing" : focused.getClass().getSimpleName()));
                    return focused == null || focused.getModularUI() != null;
                })

                // select-all must still reach the graph
                .key(SDLScancode.SDL_SCANCODE_A, SDLKeycode.SDL_KMOD_CTRL)
                .check("ctrl+A still reaches the graph", ctx -> graph(ctx).getSelected().size() >= NODES)

                .closeScreen();
    }

    /// Computed right before the click that uses it, from the graph's current view
    private static float[] emptySpot(TestContext ctx) {
        // This runs right before the click, so the spot matches the view after framing and the
        // settle.
        var spot = CanvasPoints.emptySpot(ctx, graph(ctx));
        return new float[]{spot.x, spot.y};
    }

    private static GraphView graph(TestContext ctx) {
        return ctx.el("#graph").as(GraphView.class);
    }

    private static ModularUI graphUI(TestContext ctx) {
        // Preferences are kept apart under this scenario's name, so other runs neither see nor
        // change them.
        ScenarioPreferences.isolate(ctx, "menu_close_focus");
        var root = new UIElement().setId("root");
        root.layout(l -> l.widthPercent(100f).heightPercent(100f));
        var view = new GraphView();
        view.setId("graph");
        view.layout(l -> l.widthPercent(100f).heightPercent(100f));
        root.addChildren(view);

        // a chain of nodes, each one's output wired into the next one's input
        var graph = new TestGraph();
        var nodes = new NodeModel[NODES];
        for (int i = 0; i < NODES; i++) {
            // Each node moves 200 left and 90 down: (400, 0), (200, 90), (0, 180).
            nodes[i] = graph.graphModel.createNodeModel(new TestAddNode(),
                    new Vector2f(400 - i * 200, i * 90));
        }
        for (int i = 0; i + 1 < NODES; i++) {
            // The wire joins node i's "out" to node i+1's "in1", giving 2 wires for 3 nodes. The
            // input port is passed first.
            graph.graphModel.createWire((PortModel) nodes[i + 1].getInputsById().get("in1"),
                    (PortModel) nodes[i].getOutputsById().get("out"));
        }
        view.loadGraph(graph);
        // Unlike the game tests, this UI is built for the scenario's player.
        return new ModularUI(UI.of(root), ctx.player());
    }
}
