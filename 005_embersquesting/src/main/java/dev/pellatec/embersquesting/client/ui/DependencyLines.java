package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.gui.ui.style.LayoutStyle;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.image.Animated;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Route;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

// Polyline dependency lines drawn in the graph's coordinate space. Textured line
// styles go into a separate ribbon mesh per texture.
public final class DependencyLines extends UIElement {
    @Nullable private static DependencyLines current;

    // the selected edge's key, "to<from" quest ids
    @Nullable private static String selected;

    /**
     * Derived per edge in restyle().
     */
    private enum State { LOCKED, ACTIVE, COMPLETE }

    private static final class Edge {
        final QuestNode from, to;
        final UIElement root;
        final MapMath.Link link;
        final String key;
        final String routeKey;
        final QuestStyles.LineStyle look; // null fields fall back to defaults
        @Nullable Route route; // authored waypoints; null = straight
        LinePath path; // the rendered shape; rebuilt by build()
        float minX, minY, maxX, maxY;
        float ax, ay, bx, by; // endpoint centres at last build, the change detector
        float ox, oy;
        MapMath.LineStyle style; // re-derived by restyle()
        State state = State.LOCKED; // derived in restyle()
        boolean lit;

        Edge(QuestNode from, QuestNode to, UIElement root, MapMath.Link link, String routeKey,
                @Nullable Route route, QuestStyles.LineStyle look) {
            this.from = from;
            this.to = to;
            this.root = root;
            this.link = link;
            this.routeKey = routeKey;
            this.route = route;
            this.look = look;
            // The key has the form "to<from", the format selected holds.
            this.key = to.quest.id() + "<" + from.quest.id();
            build();
        }

        // The route's waypoints, empty when unrouted.
        List<Route.Point> points() {
            return route == null ? List.of() : route.points();
        }

        // Rebuilds the path only when an endpoint centre or the root offset has moved.
        void sync() {
            // Exact comparison holds because the stored values come from the same calls.
            if (centerX(from) != ax || centerY(from) != ay
                || centerX(to) != bx || centerY(to) != by
                || root.getPositionX() != ox || root.getPositionY() != oy) build();
        }

        void build() {
            ax = centerX(from);
            ay = centerY(from);
            bx = centerX(to);
            by = centerY(to);
            ox = root.getPositionX();
            oy = root.getPositionY();
            path = LinePath.of(ax, ay, bx, by, points(), ox, oy, QuestNode.GRID);
            // The box starts inverted so the first point sets it.
            minX = minY = Float.MAX_VALUE;
            maxX = maxY = -Float.MAX_VALUE;
            for (int i = 0; i < path.size(); i++) {
                minX = Math.min(minX, path.x(i));
                minY = Math.min(minY, path.y(i));
                maxX = Math.max(maxX, path.x(i));
                maxY = Math.max(maxY, path.y(i));
            }
        }
    }

    private final Map<String, QuestNode> nodes;
    private final List<Edge> edges = new ArrayList<>();
    private final Map<String, List<String>> parents;

    // Hidden style sources: each tone's colour comes from its marker's stylesheet
    // class, read via getStyle().color().
    private final UIElement pending = marker("eq_lines");
    private final UIElement done = marker("eq_lines_done");
    private final UIElement warning = marker("eq_lines_exclusive");

    private static UIElement marker(String cls) {
        UIElement marker = new UIElement().addClass(cls);
        marker.setVisible(false);
        return marker;
    }

    private final GraphView graph;
    private final Matrix3x2f inverse = new Matrix3x2f();
    private final Vector2f corner = new Vector2f();

    // The graph-space rectangle the view shows, widened by a margin. Edges that miss it
    // are skipped outright.
    private float minX, minY, maxX, maxY;

    private long seen = -1;
    @Nullable private QuestNode hovered;
    private boolean focused; // some node holds hover or selection

    private Matrix3x2f pose; // the GUI pose read during drawBackgroundAdditional
    @Nullable private ScreenRectangle scissor;
    @Nullable private Mesh lines; // lazily created by lines()
    private final Map<Identifier, Mesh> ribbons = new LinkedHashMap<>();
    private Mesh buffer; // the mesh vertices currently go to

    // The map-wide styling toggles, fixed when this element is created.
    private final boolean smooth;
    private final boolean dotted;
    private final boolean editing;
    // feather: the width of the faded fringe, one screen pixel in graph units, set per
    // frame. straight: whether the path being drawn is axis-aligned.
    private float feather;
    private boolean straight;
    private final Vector2f origin = new Vector2f();
    private final Vector2f along = new Vector2f();
    private final Vector2f across = new Vector2f();
    private final Vector2f at = new Vector2f();
    /**
     * Holds x, y and the tangent dx, dy from path.sample.
     */
    private final float[] probe = new float[4];

    @Nullable private Edge hoverEdge;
    @Nullable private Edge dragEdge;
    private List<Route.Point> draft = List.of();
    private int dragIndex;
    private List<Route.Point> dragFrom = List.of();
    private Part dragPart = Part.POINT;
    private boolean mirror;
    /**
     * Reset and counted per frame; last keeps the value for lastDrawn().
     */
    int drawn;
    private static int last;

    private enum Part {
        POINT,
        IN,
        OUT
    }

    // Edges are gathered once, from the nodes' dependencies.
    DependencyLines(
        Map<String, QuestNode> nodes,
        GraphView graph,
        float left,
        float top,
        float width,
        float height,
        boolean smooth,
        boolean dotted,
        QuestStyles.Style look
    ) {
        this.nodes = nodes;
        this.smooth = smooth;
        this.dotted = dotted;
        this.graph = graph;
        this.editing = ClientEditor.active();
        // Absolutely positioned over the map area.
        layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.left(left);
            l.top(top);
            l.width(width);
            l.height(height);
        });
        // Off so the pan drag falls through unless the editor needs to hit lines.
        setAllowHitTest(editing);
        // Selection only lasts while editing.
        if (!editing) selected = null;
        addChildren(pending, done, warning);

        QuestBook book = ClientQuests.book();
        List<MapMath.Dep> deps = MapMath.deps(book, nodes.values().stream().map(n -> n.quest).toList());
        for (MapMath.Dep dep : deps) {
            // Mirrored conflict, only one line
            if (dep.link() == MapMath.Link.EXCLUSIVE && dep.from().compareTo(dep.to()) > 0
                    && deps.contains(new MapMath.Dep(dep.to(), dep.from(), dep.link()))) continue;
            QuestNode to = nodes.get(dep.to());
            String routeKey = dep.from();
            Route route = null;
            // Route keys may be non-canonical ids, so they are matched through canonical(). The
            // authored key is kept in routeKey so edits address the same entry; if several keys
            // match, the last one wins.
            for (Map.Entry<String, Route> own : to.quest.routes().entrySet()) {
                if (dep.from().equals(book.canonical(own.getKey()))) {
                    routeKey = own.getKey();
                    route = own.getValue();
                }
            }
            String name = route == null ? null : route.style().orElse(null);
            edges.add(new Edge(nodes.get(dep.from()), to, graph.contentRoot, dep.link(), routeKey, route,
                QuestStyles.line(look, name)));
        }
        parents = MapMath.parents(deps);

        if (editing) {
            addEventListener("mouseDown", this::down);
            addEventListener("doubleClick", this::doubleClick);
            addEventListener("dragSourceUpdate", this::move);
            addEventListener("dragEnd", this::end);
        }
        // The static handle serves the static accessors until release() clears it.
        current = this;
    }

    // Clears the handle when the given root contains this instance.
    static void release(UIElement root) {
        if (current != null && root.isAncestorOf(current)) current = null;
    }

    public static int lastDrawn() {
        return last;
    }

    // The path a built line currently takes as interleaved graph x, y points, root
    // inset applied; null when there is no instance or no such edge.
    @Nullable
    public static float[] polyline(String from, String to) {
        if (current == null) return null;
        for (Edge edge : current.edges) {
            if (edge.from.quest.id().equals(from) && edge.to.quest.id().equals(to)) return edge.path.points();
        }
        return null;
    }

    // The selected edge's key; null when none.
    @Nullable
    public static String selectedEdge() {
        return selected;
    }

    // Clears the selection; true when something was selected.
    static boolean deselect() {
        boolean had = selected != null;
        selected = null;
        return had;
    }

    // Clears the selected edge's route; true when an edge was selected.
    static boolean clearSelected() {
        // With no matching edge this just clears the selection. An edge without a route still
        // returns true and sends nothing.
        Edge edge = current == null ? null : current.edge(selected);
        if (edge == null) return deselect();
        if (edge.route != null) {
            edge.route = null;
            edge.build();
            ClientEditor.send(List.of(new EditOp.SetRoute(edge.to.quest.id(), edge.routeKey, Optional.empty())));
        }
        return true;
    }

    int total() {
        return edges.size();
    }

    @Nullable
    private Edge edge(@Nullable String key) {
        if (key == null) return null;
        for (Edge edge : edges) {
            if (edge.key.equals(key)) return edge;
        }
        return null;
    }

    // The pick radius, a few screen pixels, in graph units.
    private float reach() {
        // Four screen pixels: at graph scale 0.5 this is 8 graph units.
        return 4.0f / graph.getScale();
    }

    // Coarse boxes first, then the exact curve within reach; the nearest edge wins.
    @Nullable
    private Edge pathAt(float x, float y) {
        Edge best = null;
        float distance = reach();
        for (Edge edge : edges) {
            // Bounding boxes are padded by the current best distance. That bound shrinks as closer
            // hits are found, and on equal distance the later edge wins.
            if (x < edge.minX - distance || x > edge.maxX + distance
                || y < edge.minY - distance || y > edge.maxY + distance) continue;
            LinePath.Hit hit = edge.path.nearest(x, y);
            if (hit.distance() <= distance) {
                best = edge;
                distance = hit.distance();
            }
        }
        return best;
    }

    // The waypoint whose handle lies under the point, tangent handles before the pin:
    // a pin sits under its own handles when they are short.
    // Sets dragPart as a side effect, returns the index, -1 for no waypoint.
    private int controlAt(Edge edge, float x, float y) {
        // During a drag, hit testing follows the draft being drawn.
        float reach = reach();
        List<Route.Point> points = edge == dragEdge ? draft : edge.points();
        for (int i = 0; i < points.size(); i++) {
            // Order matters: the first handle in range wins.
            for (Part part : List.of(Part.OUT, Part.IN, Part.POINT)) {
                float[] h = handle(edge, points.get(i), part);
                if (h != null && Math.hypot(x - h[0], y - h[1]) <= reach) {
                    dragPart = part;
                    return i;
                }
            }
        }
        return -1;
    }

    // Where a waypoint's handle is, absolute in the root's content space; null for an
    // absent tangent. Draw and hit testing both read this.
    @Nullable
    private static float[] handle(Edge edge, Route.Point p, Part part) {
        // Waypoints are in 32-unit grid cells relative to the root, and tangents are offsets from
        // their pin. With p at (2, 1), out at (0.5, 0) and ox, oy at 0, the pin is at (64, 32) and
        // the out handle at (80, 32).
        float g = QuestNode.GRID;
        return switch (part) {
            case POINT -> new float[] {edge.ox + p.x() * g, edge.oy + p.y() * g};
            case IN -> p.in().map(o -> new float[] {edge.ox + (p.x() + o[0]) * g, edge.oy + (p.y() + o[1]) * g}).orElse(null);
            case OUT -> p.out().map(o -> new float[] {edge.ox + (p.x() + o[0]) * g, edge.oy + (p.y() + o[1]) * g}).orElse(null);
        };
    }

    @Override
    public boolean isIntersectWithPoint(double localX, double localY) {
        float x = (float) localX;
        float y = (float) localY;
        // Layout may have moved since the last frame, so paths are brought up to date before
        // testing.
        edges.forEach(Edge::sync);
        Edge chosen = edge(selected);
        // The selection's own handles first: they may stick out past the node cards.
        if (chosen != null && dragEdge == null && controlAt(chosen, x, y) >= 0) {
            hoverEdge = chosen;
            return true;
        }
        for (QuestNode node : nodes.values()) { // nodes take precedence over lines
            if (x >= node.getPositionX() && x <= node.getPositionX() + node.getSizeWidth()
                && y >= node.getPositionY() && y <= node.getPositionY() + node.getSizeHeight()) {
                hoverEdge = null;
                return false;
            }
        }
        hoverEdge = pathAt(x, y);
        return hoverEdge != null;
    }

    private void down(UIEvent e) {
        Vector2f local = getLocalMouse(e.x, e.y);
        Edge chosen = edge(selected);
        int index = chosen == null ? -1 : controlAt(chosen, local.x, local.y);
        // Button 1 is the right button and 0 the left.
        if (e.button == 1) { // right-click on a pin removes that waypoint
            if (index >= 0 && dragPart == Part.POINT) {
                e.stopPropagation();
                List<Route.Point> points = new ArrayList<>(chosen.points());
                points.remove(index);
                save(chosen, points);
            }
            return;
        }
        if (e.button != 0) return;
        if (index >= 0) {
            e.stopPropagation();
            // Snapshot the points the drag started from.
            dragFrom = chosen.points();
            draft = new ArrayList<>(dragFrom);
            Route.Point p = draft.get(index);
            if (dragPart == Part.POINT) {
                // A bare pin has no tangents to move, so alt turns the drag into pulling out a
                // mirrored pair.
                mirror = KeyState.isAltDown() && p.in().isEmpty() && p.out().isEmpty();
                if (mirror) dragPart = Part.OUT; // alt-drag on a bare pin pulls out mirrored tangents
            } else mirror = linked(p);
            dragEdge = chosen;
            dragIndex = index;
            // move() only acts on drags whose object is this element.
            startDrag(this, null);
            return;
        }
        Edge edge = pathAt(local.x, local.y);
        if (edge == null) return; // empty space: left to the pan
        e.stopPropagation();
        selected = edge.key;
    }

    private void doubleClick(UIEvent e) {
        if (e.button != 0) return;
        Vector2f local = getLocalMouse(e.x, e.y);
        Edge chosen = edge(selected);
        if (chosen != null && controlAt(chosen, local.x, local.y) >= 0) {
            e.stopPropagation(); // a double-click on a handle inserts nothing
            return;
        }
        Edge edge = pathAt(local.x, local.y);
        if (edge == null) return;
        e.stopPropagation();
        selected = edge.key;
        // Insert a waypoint at the nearest path point, in grid units relative to the root.
        LinePath.Hit hit = edge.path.nearest(local.x, local.y);
        float g = QuestNode.GRID;
        // The hit index is on the sampled path, not the waypoint list, so it goes through
        // insertIndex. The position and both endpoint centres are passed in grid units relative to
        // the root.
        save(edge, LinePath.insert(edge.points(), edge.path.insertIndex(hit.index()),
            (hit.x() - edge.ox) / g, (hit.y() - edge.oy) / g,
            (edge.ax - edge.ox) / g, (edge.ay - edge.oy) / g,
            (edge.bx - edge.ox) / g, (edge.by - edge.oy) / g));
    }

    // A linked (smooth) point: both tangents present and negated within tolerance.
    private static boolean linked(Route.Point p) {
        // The tolerance is in grid units.
        return p.in().isPresent() && p.out().isPresent()
            && Math.abs(p.in().get()[0] + p.out().get()[0]) < 0.001f
            && Math.abs(p.in().get()[1] + p.out().get()[1]) < 0.001f;
    }

    private void move(UIEvent e) {
        if (e.dragHandler.draggingObject != this || dragEdge == null) return;
        Vector2f local = getLocalMouse(e.x, e.y);
        // Example: local x 106 with ox 10 gives 3 grid cells.
        float gx = (local.x - dragEdge.ox) / QuestNode.GRID; // grid units relative to the root
        float gy = (local.y - dragEdge.oy) / QuestNode.GRID;
        Route.Point p = draft.get(dragIndex);
        Route.Point start = dragFrom.get(dragIndex);
        // Alt breaks the mirror once the point already had a tangent.
        if (KeyState.isAltDown() && (start.in().isPresent() || start.out().isPresent())) mirror = false;
        // For tangent drags, the new tangent is the vector from the pin to the cursor; a POINT
        // drag ignores it.
        float[] offset = {gx - p.x(), gy - p.y()};
        Optional<float[]> opposite = Optional.of(new float[] {-offset[0], -offset[1]});
        draft.set(dragIndex, switch (dragPart) {
            case POINT -> new Route.Point(gx, gy, p.in(), p.out()); // both tangents ride along
            case IN -> new Route.Point(p.x(), p.y(), Optional.of(offset), mirror ? opposite : p.out());
            case OUT -> new Route.Point(p.x(), p.y(), mirror ? opposite : p.in(), Optional.of(offset));
        });
        // The draft is what repaint draws; nothing is saved until the drag ends.
        dragEdge.route = new Route(List.copyOf(draft),
            dragEdge.route == null ? Optional.<String>empty() : dragEdge.route.style());
        dragEdge.build();
    }

    private void end(UIEvent e) {
        if (dragEdge == null) return;
        Edge edge = dragEdge;
        dragEdge = null;
        // An edit is sent only when the draft differs from the points the drag started from.
        if (!draft.equals(dragFrom)) save(edge, draft);
    }

    // Applies the route locally and sends it as an edit.
    private void save(Edge edge, List<Route.Point> points) {
        Optional<String> style = edge.route == null ? Optional.<String>empty() : edge.route.style();
        // Dropping the last waypoint without a style restores the straight line, which is
        // identically the absent route: record that, not an empty list.
        Optional<Route> route = points.isEmpty() && style.isEmpty() ? Optional.empty()
            : Optional.of(new Route(List.copyOf(points), style));
        edge.route = route.orElse(null); // drawn now
        edge.build();
        ClientEditor.send(List.of(new EditOp.SetRoute(edge.to.quest.id(), edge.routeKey, route)));
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        if (!(context instanceof GUIContext ctx)) return;
        QuestNode hover = hovered();
        // Restyling runs only when the node change counter or the hovered node differs from last
        // frame.
        if (seen != QuestNode.changes || hover != hovered) {
            seen = QuestNode.changes;
            hovered = hover;
            restyle();
        }
        edges.forEach(Edge::sync); // compare, rebuild only what moved
        view(ctx);
        pose = ctx.pose.pose;
        // The scissor must be read before any mesh is created, since lines() and ribbon() capture
        // it.
        scissor = ctx.graphics.peekScissorStack();
        lines = null;
        ribbons.clear();
        // One screen pixel in graph units, so lines keep their thickness while zooming.
        float unit = 1.0f / graph.getScale();
        // unit is one GUI pixel in graph units; dividing by the GUI scale gives one device pixel.
        // With graph scale 2 and GUI scale 3, unit is 0.5 and feather is about 0.167.
        feather = unit / (float) UISurface.current().guiScale();
        drawn = 0;
        String mode = ClientSettings.get().map().lines();
        // Nothing is submitted in this mode; the meshes were already cleared above.
        if (mode.equals("none")) {
            last = 0;
            return;
        }
        boolean all = mode.equals("all");
        Edge chosen = edge(selected);
        // Two passes put lit lines after unlit ones. Unlit lines are drawn only in "all" mode, and
        // dimmed while a node holds focus.
        for (Edge edge : edges) if (all && !lit(edge, chosen) && visible(edge)) {
            drawn++;
            draw(edge, focused ? dim(color(edge)) : color(edge), 0.75f, unit);
        }
        for (Edge edge : edges) if (lit(edge, chosen) && visible(edge)) {
            drawn++;
            draw(edge, color(edge), 1.25f, unit);
        }
        // Handles last, over even the active lines: grabbing one beats touching another.
        if (chosen != null) controls(chosen, unit);
        last = drawn;
        // Ribbons are added before the plain mesh, which carries the arrowheads and handles.
        ribbons.values().forEach(ctx::addGuiElement);
        if (lines != null) ctx.addGuiElement(lines);
    }

    // Focused, selected and, while editing, hovered edges are drawn lit.
    private boolean lit(Edge edge, @Nullable Edge chosen) {
        return edge.lit || edge == chosen || (editing && edge == hoverEdge);
    }

    // The visible graph-space rectangle from the scissor; edges outside it are skipped.
    private void view(GUIContext ctx) {
        ScreenRectangle clip = ctx.peekScissor();
        if (clip == null) { // no ancestor clips: everything is in view
            minX = minY = -Float.MAX_VALUE;
            maxX = maxY = Float.MAX_VALUE;
            return;
        }
        // The inverse pose maps the scissor's corners back to graph space. The min and max of the
        // two corners keep the box ordered, and the box is then widened by 26 units on each side.
        inverse.set(ctx.pose.pose).invert();
        inverse.transformPosition(corner.set(clip.left(), clip.top()));
        minX = maxX = corner.x;
        minY = maxY = corner.y;
        inverse.transformPosition(corner.set(clip.right(), clip.bottom()));
        minX = Math.min(minX, corner.x) - 26.0f;
        minY = Math.min(minY, corner.y) - 26.0f;
        maxX = Math.max(maxX, corner.x) + 26.0f;
        maxY = Math.max(maxY, corner.y) + 26.0f;
    }

    private boolean visible(Edge edge) {
        return edge.maxX >= minX && edge.minX <= maxX && edge.maxY >= minY && edge.minY <= maxY;
    }

    // The node under the mouse, or null.
    @Nullable
    private QuestNode hovered() {
        for (QuestNode node : nodes.values()) if (node.isSelfOrChildHover()) return node;
        return null;
    }

    private void restyle() {
        Set<String> focus = new HashSet<>();
        // A hovered node takes focus over the selection.
        if (hovered != null) focus.add(hovered.quest.id());
        else for (QuestNode node : nodes.values()) if (node.selected()) focus.add(node.quest.id());
        focused = !focus.isEmpty();
        Set<String> tree = MapMath.ancestors(parents, focus);
        for (Edge edge : edges) {
            boolean ready = QuestNode.done(edge.from.state());
            edge.style = MapMath.style(edge.link, ready);
            // LOCKED until the source is done, COMPLETE once the target is also done, ACTIVE in
            // between.
            edge.state = !ready ? State.LOCKED : QuestNode.done(edge.to.state()) ? State.COMPLETE : State.ACTIVE;
            // Non-exclusive edges into any quest in the ancestor set of the focus are lit too.
            edge.lit = focus.contains(edge.from.quest.id()) || focus.contains(edge.to.quest.id())
                || (edge.link != MapMath.Link.EXCLUSIVE && tree.contains(edge.to.quest.id()));
        }
    }

    // The line style's own colour for the edge's state; exclusive edges always use
    // the tone colour.
    @Nullable
    private static Integer own(Edge edge) {
        if (edge.link == MapMath.Link.EXCLUSIVE) return null;
        return switch (edge.state) {
            case LOCKED -> edge.look.locked();
            case ACTIVE -> edge.look.active();
            case COMPLETE -> edge.look.complete();
        };
    }

    private int color(Edge edge) {
        Integer own = own(edge);
        if (own != null) return own;
        // Otherwise the tone's marker colour.
        return switch (edge.style.tone()) {
            case PENDING -> pending.getStyle().color();
            case DONE -> done.getStyle().color();
            case WARNING -> warning.getStyle().color();
        };
    }

    private static int dim(int color) {
        // Only alpha is scaled; RGB is kept. The unsigned shift keeps high alpha positive: 0xFF
        // becomes round(89.25) = 89.
        return Math.round((color >>> 24) * 0.35f) << 24 | (color & 0xFFFFFF);
    }

    private void draw(Edge edge, int color, float weight, float unit) {
        QuestStyles.LineStyle look = edge.look;
        LinePath path = edge.path;
        // Width is in screen pixels, 1.5 by default, and weight 0.75 is the baseline. With width
        // 1.5 and graph scale 2, half is 0.375 graph units; lit lines at 1.25 are 5/3 as thick.
        float half = (look.width() == null ? 1.5f : look.width()) / 2 * unit * weight / 0.75f;
        float arrow = MapMath.arrow(unit * weight, unit, 7.8f);
        QuestStyles.Arrows arrows = look.arrows() != null ? look.arrows()
            : edge.link == MapMath.Link.EXCLUSIVE ? QuestStyles.Arrows.BOTH : QuestStyles.Arrows.END;
        // Arc lengths where the path leaves the source node and enters the target.
        float start = path.exit(centerX(edge.from), centerY(edge.from), edge.from.getSizeWidth() / 2, false);
        float end = path.exit(centerX(edge.to), centerY(edge.to), edge.to.getSizeWidth() / 2, true);
        // Stem ends are pulled in by an arrow length wherever a head will sit.
        float a = start + (arrows == QuestStyles.Arrows.BOTH ? arrow : 0);
        float b = end - (arrows == QuestStyles.Arrows.NONE ? 0 : arrow);
        // No stem left to draw between the heads.
        if (b - a <= 0) return;

        // Axis-aligned two-point paths get no fringe.
        straight = path.size() == 2 && (path.x(0) == path.x(1) || path.y(0) == path.y(1));
        Animated texture = look.texture() == null ? null : Images.get(look.texture());
        if (texture != null) {
            Integer own = own(edge);
            // -1 is opaque white. A style colour, dimmed while another node holds focus, tints the
            // ribbon instead.
            int shade = own == null ? -1 : own;
            if (focused && !lit(edge, edge(selected))) shade = dim(shade);
            // The texture's own height is the default width; the texture tiles at the
            // width the line is drawn with.
            float width = look.width() == null ? texture.height() : look.width();
            boolean active = edge.state == State.ACTIVE;
            // The clock is taken modulo one hour so the float stays small enough to keep its
            // precision, which makes the scroll restart every hour. The sign sets the travel
            // direction; only active edges move.
            float scroll = active
                ? look.speed() * (Util.getMillis() % 3_600_000L) / 1000.0f * (look.backward() ? 1 : -1) : 0;
            buffer = ribbon(texture.texture(active ? texture.frame(Images.time()) : 0));
            // Tile length keeps the texture's aspect at the drawn width: a 16×8 texture drawn 4
            // wide repeats every 8 units.
            ribbon(path, a, b, width / 2, shade, scroll, texture.width() * width / texture.height());
        } else {
            buffer = lines();
            QuestStyles.Dash dash = look.dash() != null ? look.dash()
                : edge.style.dashed() ? QuestStyles.Dash.PLAIN : QuestStyles.Dash.SOLID;
            // Example: unit 1 and weight 0.75 give a 2.25 dot with a 5.625 gap on dashed lines, or
            // 2.7 on solid ones.
            if (dotted) { // dots, spaced wider on dashed lines
                float dot = unit * weight * 3.0f;
                float gap = dash.on() > 0 ? dot * 2.5f : dot * 1.2f;
                for (float t = a; t < b; t += dot + gap) {
                    stroke(path, t, Math.min(t + dot, b), dot / 2, color);
                }
            } else if (dash.on() > 0) { // pattern in screen pixels
                // Scaling by unit keeps the pattern the same on screen at any zoom.
                for (float t = a; t < b; t += (dash.on() + dash.off()) * unit) {
                    stroke(path, t, Math.min(t + dash.on() * unit, b), half, color);
                }
            } else stroke(path, a, b, half, color);
        }
        if (arrows == QuestStyles.Arrows.NONE) return;

        buffer = lines();
        path.sample(end, probe); // position and tangent at the line's end
        // The frame origin sits one arrow length back from the end, so the head runs from base 0
        // to its tip exactly at end.
        frame(probe[0] - probe[2] * arrow, probe[1] - probe[3] * arrow, probe[2], probe[3]);
        head(0, arrow, arrow * 0.6f, half, color, unit);
        if (arrows == QuestStyles.Arrows.BOTH) {
            path.sample(start, probe);
            // The direction is reversed for the start head, so its tip lands on start.
            frame(probe[0] + probe[2] * arrow, probe[1] + probe[3] * arrow, -probe[2], -probe[3]);
            head(0, arrow, arrow * 0.6f, half, color, unit);
        }
    }

    // A screen-space frame for the heads: along the given direction, across its normal.
    private void frame(float x, float y, float dx, float dy) {
        // transformDirection ignores translation, so along and across carry only scale and
        // rotation.
        pose.transformPosition(origin.set(x, y));
        pose.transformDirection(along.set(dx, dy));
        pose.transformDirection(across.set(-dy, dx));
    }

    /**
     * Sized for the worst case: two sampled ends plus every vertex from segment first+1 to end.
     * Vertices equal to from or to are skipped so no zero-length step is added, and the array is
     * trimmed to what was filled.
     */
    private float[] strip(LinePath path, float from, float to) {
        int first = path.segment(from);
        int end = path.segment(to);
        float[] xy = new float[(end - first + 2) * 2];
        path.sample(from, probe);
        xy[0] = probe[0];
        xy[1] = probe[1];
        int n = 1;
        for (int i = first + 1; i <= end; i++) if (path.at(i) > from && path.at(i) < to) {
            xy[n * 2] = path.x(i);
            xy[n * 2 + 1] = path.y(i);
            n++;
        }
        path.sample(to, probe);
        xy[n * 2] = probe[0];
        xy[n * 2 + 1] = probe[1];
        n++;
        return n * 2 == xy.length ? xy : Arrays.copyOf(xy, n * 2);
    }

    // Miter normals at each point: the averaged direction's normal, scaled up to at most
    // twice at interior joins; the ends use the unit normal.
    private static float[] normals(float[] xy) {
        int n = xy.length / 2;
        float[] out = new float[xy.length];
        for (int i = 0; i < n; i++) {
            float px = 0;
            float py = 0;
            for (int s = Math.max(i - 1, 0); s < Math.min(i + 1, n - 1); s++) {
                float dx = xy[s * 2 + 2] - xy[s * 2];
                float dy = xy[s * 2 + 3] - xy[s * 2 + 1];
                float len = (float) Math.hypot(dx, dy);
                if (len > 0) {
                    px -= dy / len;
                    py += dx / len;
                }
            }
            float len = (float) Math.hypot(px, py);
            if (len == 0) out[i * 2 + 1] = 1; // degenerate: fall back to a vertical normal
            else {
                float scale = i > 0 && i < n - 1 ? Math.min(2.0f, 2 / len) : 1 / len;
                out[i * 2] = px / len * scale;
                out[i * 2 + 1] = py / len * scale;
            }
        }
        return out;
    }

    private void stroke(LinePath path, float from, float to, float half, int color) {
        if (to <= from) return;
        float[] xy = strip(path, from, to);
        float[] nm = normals(xy);
        boolean fringe = smooth && !straight;
        // Same colour at zero alpha, so the fringe fades out from the core's colour.
        int clear = color & 0xFFFFFF;
        // The core shrinks and the fringe grows by half a feather each, keeping the overall width
        // near 2 × half. With half 1 and feather 0.5, core is 0.75 and outer is 1.25.
        float core = fringe ? Math.max(half - feather / 2, 0) : half;
        float outer = half + feather / 2;
        for (int i = 0; i < xy.length / 2 - 1; i++) {
            band(xy, nm, i, -core, core, color, color);
            if (fringe) {
                band(xy, nm, i, core, outer, color, clear);
                band(xy, nm, i, -outer, -core, clear, color);
            }
        }
    }

    // One quad of segment i between two offsets along the normals, wound consistently.
    private void band(float[] xy, float[] nm, int i, float lo, float hi, int klo, int khi) {
        int j = i + 1;
        float x0 = xy[i * 2] + nm[i * 2] * lo;
        float y0 = xy[i * 2 + 1] + nm[i * 2 + 1] * lo;
        float x1 = xy[i * 2] + nm[i * 2] * hi;
        float y1 = xy[i * 2 + 1] + nm[i * 2 + 1] * hi;
        float x2 = xy[j * 2] + nm[j * 2] * hi;
        float y2 = xy[j * 2 + 1] + nm[j * 2 + 1] * hi;
        float x3 = xy[j * 2] + nm[j * 2] * lo;
        float y3 = xy[j * 2 + 1] + nm[j * 2 + 1] * lo;
        // The sign of the diagonals' cross product gives the quad's orientation. Positive ones are
        // emitted reversed so that every quad shares one winding.
        if ((x2 - x0) * (y3 - y1) - (y2 - y0) * (x3 - x1) > 0) put(x3, y3, klo).put(x2, y2, khi).put(x1, y1, khi).put(x0, y0, klo);
        else put(x0, y0, klo).put(x1, y1, khi).put(x2, y2, khi).put(x3, y3, klo);
    }

    private DependencyLines put(float x, float y, int color) {
        pose.transformPosition(at.set(x, y));
        buffer.vertex(at.x, at.y, color);
        return this;
    }

    // Textured ribbon, split so each quad spans at most one texture tile.
    private void ribbon(LinePath path, float from, float to, float half, int color, float scroll, float tile) {
        float[] xy = strip(path, from, to);
        float[] nm = normals(xy);
        // Arc length carries over from segment to segment, so the texture runs on across joins
        // instead of restarting.
        float s0 = from;
        for (int i = 0; i < xy.length / 2 - 1; i++) {
            float len = (float) Math.hypot(xy[i * 2 + 2] - xy[i * 2], xy[i * 2 + 3] - xy[i * 2 + 1]);
            float s1 = s0 + len;
            float u0 = (s0 + scroll) / tile;
            float u1 = (s1 + scroll) / tile;
            // Splits at whole tile boundaries so each quad's u stays within 0..1 of one tile. With
            // u0 2.6 and u1 4.1, the quads get u 0.6–1, 0–1 and 0–0.1. A zero-length segment has
            // u0 == u1 and emits nothing.
            for (float a = u0; a < u1;) {
                float base = (float) Math.floor(a);
                float b = Math.min(base + 1, u1);
                textured(xy, nm, i, (a - u0) / (u1 - u0), (b - u0) / (u1 - u0), half, a - base, b - base, color);
                if (b <= a) break; // no progress at this float magnitude: bail
                a = b;
            }
            s0 = s1;
        }
    }

    private void textured(float[] xy, float[] nm, int i, float t0, float t1,
            float half, float u0, float u1, int color) {
        int j = i + 1;
        float cx0 = lerp(xy[i * 2], xy[j * 2], t0), cy0 = lerp(xy[i * 2 + 1], xy[j * 2 + 1], t0);
        float cx1 = lerp(xy[i * 2], xy[j * 2], t1), cy1 = lerp(xy[i * 2 + 1], xy[j * 2 + 1], t1);
        float nx0 = lerp(nm[i * 2], nm[j * 2], t0) * half, ny0 = lerp(nm[i * 2 + 1], nm[j * 2 + 1], t0) * half;
        float nx1 = lerp(nm[i * 2], nm[j * 2], t1) * half, ny1 = lerp(nm[i * 2 + 1], nm[j * 2 + 1], t1) * half;
        float x0 = cx0 - nx0, y0 = cy0 - ny0, x1 = cx0 + nx0, y1 = cy0 + ny0;
        float x2 = cx1 + nx1, y2 = cy1 + ny1, x3 = cx1 - nx1, y3 = cy1 - ny1;
        if ((x2 - x0) * (y3 - y1) - (y2 - y0) * (x3 - x1) > 0) {
            uv(x3, y3, u1, 0, color); uv(x2, y2, u1, 1, color); uv(x1, y1, u0, 1, color); uv(x0, y0, u0, 0, color);
        } else {
            uv(x0, y0, u0, 0, color); uv(x1, y1, u0, 1, color); uv(x2, y2, u1, 1, color); uv(x3, y3, u1, 0, color);
        }
    }

    private void uv(float x, float y, float u, float v, int color) {
        pose.transformPosition(at.set(x, y));
        buffer.vertex(at.x, at.y, u, v, color);
    }

    private Mesh lines() {
        if (lines == null) lines = new Mesh(RenderPipelines.GUI, TextureSetup.noTexture(), scissor, false);
        return lines;
    }

    private Mesh ribbon(Identifier id) {
        // One mesh per texture, kept in insertion order for submission.
        return ribbons.computeIfAbsent(id, key -> {
            AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(key);
            // Repeat sampling lets u run past 1 inside a tile; nearest filtering keeps texels
            // sharp.
            return new Mesh(RenderPipelines.GUI_TEXTURED, TextureSetup.singleTexture(texture.getTextureView(),
                RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)), scissor, true);
        });
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    // The selection's handles above its own line: a tether and disc for each tangent,
    // then a square for the pin, each over a dark backing shape.
    private void controls(Edge edge, float unit) {
        buffer = lines();
        int color = -1;
        // Opaque white on a black backing at 0xC0 alpha, about 75%.
        int shade = 0xC0000000;
        float g = QuestNode.GRID;
        for (Route.Point p : edge.points()) {
            for (Part part : List.of(Part.IN, Part.OUT)) {
                float[] h = handle(edge, p, part);
                if (h != null) {
                    segment(edge.ox + p.x() * g, edge.oy + p.y() * g,
                        h[0], h[1], unit * 0.5f, color);
                    disc(h[0], h[1], unit * 3, shade);
                    disc(h[0], h[1], unit * 2, color);
                }
            }
            float x = edge.ox + p.x() * g;
            float y = edge.oy + p.y() * g;
            square(x, y, unit * 3.5f, shade);
            square(x, y, unit * 2.5f, color);
        }
    }

    // A cap-less quad along a line.
    private void segment(float x0, float y0, float x1, float y1, float half, int color) {
        float len = (float) Math.hypot(x1 - x0, y1 - y0);
        if (len == 0) return;
        float nx = -(y1 - y0) / len * half;
        float ny = (x1 - x0) / len * half;
        put(x0 - nx, y0 - ny, color).put(x0 + nx, y0 + ny, color)
            .put(x1 + nx, y1 + ny, color).put(x1 - nx, y1 - ny, color);
    }

    private void square(float x, float y, float r, int color) {
        put(x - r, y - r, color).put(x - r, y + r, color).put(x + r, y + r, color).put(x + r, y - r, color);
    }

    // An octagon fanned from the centre as four quads, each covering two eighths.
    private void disc(float x, float y, float r, int color) {
        // Each quad is the centre plus three rim points, spanning two eighths.
        for (int i = 0; i < 8; i += 2) {
            double a0 = Math.PI * i / 4;
            double a1 = Math.PI * (i + 1) / 4;
            double a2 = Math.PI * (i + 2) / 4;
            put(x, y, color)
                .put(x + r * (float) Math.cos(a0), y + r * (float) Math.sin(a0), color)
                .put(x + r * (float) Math.cos(a1), y + r * (float) Math.sin(a1), color)
                .put(x + r * (float) Math.cos(a2), y + r * (float) Math.sin(a2), color);
        }
    }

    // An arrowhead in the current frame: stepped slices when not smooth, otherwise a
    // solid triangle with feathered sides.
    private void head(float base, float length, float width, float half, int color, float unit) {
        float tip = base + length;
        if (!smooth) {
            // At least 3 slices, about one per screen pixel. Each slice narrows linearly, so with
            // 6 slices the last is width/6 wide.
            int steps = Math.max(3, Math.round(length / unit));
            float step = length / steps;
            for (int i = 0; i < steps; i++) {
                float w = width * (steps - i) / steps;
                quad(base + i * step, -w, color, base + i * step, w, color,
                    base + (i + 1) * step, w, color, base + (i + 1) * step, -w, color);
            }
            return;
        }
        int clear = color & 0xFFFFFF;
        // The feather offset along the sides' outward normals, in frame coordinates.
        float edge = (float) Math.sqrt(width * width + length * length);
        float na = feather * width / edge;
        float nc = feather * length / edge;
        float outer = half + feather / 2;
        // The tip is repeated, so this quad is a triangle.
        quad(base, -width, color, base, width, color, tip, 0, color, tip, 0, color); // solid wing
        quad(base, width, color, base + na, width + nc, clear, tip + na, nc, clear, tip, 0, color);
        quad(base, -width, color, tip, 0, color, tip + na, -nc, clear, base + na, -width - nc, clear);
        // Only the part of the base wider than the stroke's outer edge needs a fringe.
        if (!straight && width > outer) { // feather the base where it sticks out past the stroke
            quad(base - feather, outer, clear, base - feather, width, clear, base, width, color, base, outer, color);
            quad(base - feather, -width, clear, base - feather, -outer, clear, base, -outer, color, base, -width, color);
        }
    }

    // A quad in the head frame's coordinates, wound consistently.
    private void quad(float a0, float c0, int k0, float a1, float c1, int k1,
            float a2, float c2, int k2, float a3, float c3, int k3) {
        if ((a2 - a0) * (c3 - c1) - (c2 - c0) * (a3 - a1) > 0) {
            vertex(a3, c3, k3);
            vertex(a2, c2, k2);
            vertex(a1, c1, k1);
            vertex(a0, c0, k0);
        } else {
            vertex(a0, c0, k0);
            vertex(a1, c1, k1);
            vertex(a2, c2, k2);
            vertex(a3, c3, k3);
        }
    }

    private void vertex(float a, float c, int color) {
        // No pose here: frame() already mapped origin, along and across into screen space, so a
        // and c are graph-sized steps along those vectors.
        buffer.vertex(origin.x + along.x * a + across.x * c, origin.y + along.y * a + across.y * c, color);
    }

    private static float centerX(QuestNode node) {
        return node.getPositionX() + node.getSizeWidth() / 2;
    }

    private static float centerY(QuestNode node) {
        return node.getPositionY() + node.getSizeHeight() / 2;
    }
}
