/*
 * Lets the editor drag quest nodes on a chapter graph so that the current selection of quests and
 * decorations moves together, then turns the drop into edits snapped to the grid. A mouse-down on
 * a node snapshots the selection into the shared Group. Drag updates shift those snapshotted
 * elements by the raw pointer offset. The drag end rounds the offset to whole cells and either
 * commits or restores the old positions. The static moves and routes helpers build the edit list,
 * shifting stored routes only toward quests that also move.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Route;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

public final class NodeDrag {
    private final UIElement node;
    private final Quest quest;
    private final Group group;
    /**
     * Set only by a drag this instance started, so end ignores dragEnd events on the node that
     * belong to other drags.
     */
    private boolean dragging;

    private NodeDrag(UIElement node, Quest quest, Group group) {
        this.node = node;
        this.quest = quest;
        this.group = group;
        node.addEventListener("mouseDown", this::down);
        node.addEventListener("dragSourceUpdate", this::move);
        node.addEventListener("dragEnd", this::end);
    }

    /**
     * No reference is kept here; the instance stays alive through the three listeners it registers
     * on the node.
     */
    public static void attach(UIElement node, Quest quest, Group group) {
        new NodeDrag(node, quest, group);
    }

    private void down(UIEvent e) {
        // Ctrl-clicks and non-left buttons return before stopPropagation, so they still reach
        // other handlers on the graph.
        if (e.button != 0 || !ClientEditor.active() || KeyState.isCtrlDown()) {
            return;
        }
        e.stopPropagation();
        if (!group.selection.contains(quest.id())) {
            // With Alt held or while picking, an unselected node only swallows the click and
            // starts no drag.
            if (KeyState.isAltDown() || QuestEditor.picking()) {
                return;
            }
            // dragging an unselected node grabs only that node, as
            // groups grow by explicit selection and never implicitly
            group.selection.select(quest.id());
            group.changed.run();
        }
        // Runs after any reselect above, so the snapshot already holds the newly selected node.
        group.begin();
        dragging = true;
        node.startDrag(this, null);
    }

    private void move(UIEvent e) {
        // Drag updates from other drags also arrive here; only the drag started by this instance
        // moves the group.
        if (e.dragHandler.draggingObject != this) {
            return;
        }
        var d = group.delta(e);
        group.preview(d.x, d.y);
    }

    private void end(UIEvent e) {
        if (!dragging) {
            return;
        }
        dragging = false;
        var d = group.delta(e);
        // Converts the pixel offset to whole cells, for example with grid 16 an offset of 23 gives
        // round(1.44) = 1 and an offset of 7 gives 0.
        int dx = Math.round(d.x / group.grid);
        int dy = Math.round(d.y / group.grid);
        // A drop under half a cell in both axes undoes the preview and sends no edit.
        if (dx == 0 && dy == 0) {
            group.preview(0, 0);
            if (group.size() > 1) {
                // a plain click on an already-selected group trims it
                group.selection.select(quest.id());
                group.changed.run();
            }
            return;
        }
        group.commit(dx, dy);
    }

    /** Moves a set of quests and decorations together. */
    public static final class Group {
        private final GraphView graph;
        final int grid;
        private final String chapter;
        final Selection selection;
        private final Function<String, UIElement> nodes;
        private final Function<Decoration, UIElement> boxes;
        final Runnable changed;
        /**
         * Snapshots filled by begin; until then they are empty and preview does nothing.
         */
        private List<Quest> quests = List.of();
        private List<Decoration> decorations = List.of();

        public Group(GraphView graph, int grid, String chapter, Selection selection,
                        Function<String, UIElement> nodes, Function<Decoration, UIElement> boxes,
                        Runnable changed) {
            this.graph = graph;
            this.grid = grid;
            this.chapter = chapter;
            this.selection = selection;
            this.nodes = nodes;
            this.boxes = boxes;
            this.changed = changed;
        }

        void begin() {
            // Selected ids that no longer resolve to a quest in the book are dropped from the
            // drag.
            quests = selection.ids().stream()
                    .map(ClientQuests.book()::quest)
                    .filter(Objects::nonNull)
                    .toList();
            decorations = List.copyOf(selection.decorations());
        }

        int size() {
            return quests.size() + decorations.size();
        }

        boolean hasQuests() {
            return !quests.isEmpty();
        }

        /**
         * Both points are mapped into the content root's local space, so pan and zoom are already
         * applied and the result is in graph units.
         */
        Vector2f delta(UIEvent e) {
            return graph.contentRoot.getLocalMouse(e.x, e.y)
                    .sub(graph.contentRoot.getLocalMouse(e.dragStartX, e.dragStartY));
        }

        /**
         * Offsets are in graph units added to the stored positions, so preview(0, 0) puts every
         * element back where its data says.
         */
        void preview(float dx, float dy) {
            for (var q : quests) {
                place(nodes.apply(q.id()), QuestNode.left(q) + dx, QuestNode.top(q) + dy);
            }
            for (var d : decorations) {
                place(boxes.apply(d), d.x() * grid + dx, d.y() * grid + dy);
            }
        }

        /**
         * Takes whole cells, so the preview first snaps the elements to the grid before the edit
         * is sent.
         */
        void commit(float dx, float dy) {
            preview(dx * grid, dy * grid);
            var book = ClientQuests.book();
            // If the edit cannot be sent, the elements go back, a busy toast shows, and the
            // selection keeps the old decoration values.
            if (!ClientEditor.send(moves(book, quests, decorations, book.chapters().get(chapter), dx, dy))) {
                preview(0, 0);
                Toasts.push(Component.translatable("embersquesting.editor.busy"),
                        Component.empty(), ItemStack.EMPTY);
                return;
            }
            // Only after a successful send is each old decoration value in the selection swapped
            // for its shifted copy.
            for (var d : decorations) {
                // keep the selection pointing at the moved decorations
                selection.moved(d, Decorations.with(d, d.x() + dx, d.y() + dy, d.front()));
            }
        }

        /**
         * A null element is skipped, so ids without a rendered node are ignored.
         */
        private static void place(@Nullable UIElement element, float x, float y) {
            if (element != null) {
                element.layout(l -> {
                    l.left(x);
                    l.top(y);
                });
            }
        }
    }

    /** Builds the edits moving the given quests and decorations by whole grid cells, shifting routes to moved quests. */
    static List<EditOp> moves(QuestBook book, List<Quest> quests, List<Decoration> decorations,
                        @Nullable Chapter chapter, float dx, float dy) {
        // Quest coordinates are ints, so the cell offsets are rounded here; the decorations below
        // get dx and dy added without rounding.
        int qx = Math.round(dx);
        int qy = Math.round(dy);
        var ops = new java.util.ArrayList<EditOp>();
        // Ids of all moved quests, used by routes to decide which stored routes shift along.
        Set<String> moved = quests.stream().map(Quest::id).collect(Collectors.toSet());
        for (var q : quests) {
            ops.add(new EditOp.PutQuest(new Quest(q.id(), q.chapter(), q.title(), q.description(),
                    q.icon(), q.x() + qx, q.y() + qy, q.deps(), q.aliases(), q.tasks(), q.rewards(),
                    q.visibility(), q.optional(), q.repeat(), q.style(), q.accept(), q.abandon(),
                    q.fail(), q.notices(), q.tooltip(), q.icons(), routes(book, q, moved, qx, qy),
                    q.shape(), q.sequential(), q.reveal(), q.layout())));
        }
        // With no chapter, the decoration moves are left out and only the quest edits are
        // returned.
        if (chapter != null && !decorations.isEmpty()) {
            var list = new java.util.ArrayList<>(chapter.decorations());
            for (var d : decorations) {
                // indexOf matches by equality and finds the first equal entry; a decoration no
                // longer in the chapter is left out of the rewrite.
                int i = chapter.decorations().indexOf(d);
                if (i >= 0) {
                    list.set(i, Decorations.with(d, d.x() + dx, d.y() + dy, d.front()));
                }
            }
            // The whole chapter decoration list goes into one edit, unmoved entries included.
            ops.add(Decorations.put(chapter, list));
        }
        return ops;
    }

    /**
     * Each route's dependency key goes through book.canonical before the lookup, so a key that
     * canonical maps to a moved quest's id shifts with it, while routes to dependencies that stay
     * put are kept as they are. Map.copyOf makes the result immutable and does not keep the
     * insertion order.
     */
    static Map<String, Route> routes(QuestBook book, Quest quest, Set<String> moved, int dx, int dy) {
        var routes = new LinkedHashMap<String, Route>();
        quest.routes().forEach((dep, route) -> routes.put(dep,
                moved.contains(book.canonical(dep)) ? route.shift(dx, dy) : route));
        return Map.copyOf(routes);
    }
}
