package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.client.font.LDFonts;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRenderer;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRendererRegistry;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphViewLod;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.utils.TextUtilities;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.client.content.Cycle;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.IconState;
import dev.pellatec.embersquesting.quest.NodeLayout;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.pellatec.embersquesting.reward.Reward;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.Tuple;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * One quest as a map node. Anchored to its grid cell via {@code .eq_node}'s absolute
 * layout. State, selection and badge are shown through style classes, flipped by
 * {@link #update}. Click selects; hovering shows a tooltip describing the quest. A
 * {@code landmark} quest carries its title as a floating label.
 */
public final class QuestNode extends UIElement {
    /** Grid cell, px. Authored coordinates scale against this. */
    public static final int GRID = 32;
    /** Node square, px, before the authored size scale. */
    static final int SIZE = 26;
    public static final int INSET = 3;
    /** Title label wrap width, px. */
    private static final int NAME_WRAP = 82;
    /** Horizontal padding inside the title label, px. */
    private static final int NAME_PAD = 3;

    /** Tooltip caps: task lines shown. */
    private static final int TIP_TASKS = 4;

    /** Tooltip caps: reward lines shown. */
    private static final int TIP_REWARDS = 3;
    /** Clip width of task and reward lines in the tooltip. */
    private static final int TIP_WIDTH = 40;
    static {
        // Runs when the class loads, replacing the default renderer for every QuestNode.
        UIElementRendererRegistry.register(QuestNode.class, new Renderer());
    }

    /** Counts node restyles. */
    static long changes;

    /** State classes, indexed by {@link QuestState} ordinal, plus the unknown class. */
    private static final String[] STATES = {
            "eq_locked", "eq_available", "eq_in_progress",
            "eq_failed", "eq_completed", "eq_claimed", "eq_unknown"};

    final Quest quest;
    /** Its LOD decides whether the node's children draw. */
    private final GraphView graph;
    final UIElement icon;
    final UIElement badge;
    private final UnreadDot dot = new UnreadDot();
    /** The {@code ?} shown for unknown quests without an authored unknown icon. */
    private final Label mark;
    /** Landmark caption: the template's {@code eq_landmark_label} when templated, else a
     * plain label ({@code null} for non-landmarks). */
    @Nullable
    private final Label name;

    ItemStack stack = ItemStack.EMPTY;
    @Nullable
    IGuiTexture composite;
    /** Built from a template, which supplies the node's style and parts. */
    private final boolean templated;
    private boolean selected;
    private boolean unread;
    /** A locked quest of UNKNOWN visibility: it reveals nothing. */
    private boolean unknown;
    @Nullable
    private QuestState state;
    private @Nullable HoverTooltips tips;
    /** Text color {@link #title} last toned {@link #name} with. */
    private int toned;

    QuestNode(Quest quest, GraphView graph, boolean landmark,
              @Nullable CompoundTag template, Consumer<String> onSelect) {
        this.quest = quest;
        this.graph = graph;
        this.templated = template != null;
        if (templated) {
            // The template supplies this node's style and its parts; the id it carries is cleared.
            try (var reporter = new ProblemReporter.ScopedCollector(Constants.LOGGER)) {
                deserialize(TagValueInput.create(reporter, Platform.getFrozenRegistry(), template));
            }
            // Cleared so that nodes built from the same template don't all carry the template's
            // id.
            setId("");
        }
        addClass("eq_node");
        if (!quest.shape().isEmpty()) addClass("eq_shape_" + quest.shape());
        if (landmark) addClass("eq_landmark");
        if (templated) {
            // The template's parts where present; the icon is attached if the template left it out.
            icon = ScreenParts.hook(this, "eq_node_icon");
            // hook returns the part even when the template lacks it; a part with no parent is not
            // in the tree yet, so it is attached here.
            if (icon.getParent() == null) addChild(icon.addClass("eq_node_icon"));
            badge = ScreenParts.hook(this, "eq_node_badge");
            Label authored = ScreenParts.optional(this, "eq_node_mark");
            mark = authored == null ? new Label() : authored;
            // Non-landmarks hide the template's caption.
            Label landmarkLabel = ScreenParts.optional(this, "eq_landmark_label");
            if (landmarkLabel != null && !landmark) landmarkLabel.setDisplay(false);
            this.name = landmark ? landmarkLabel : null;
        } else {
            icon = new UIElement().addClass("eq_node_icon");
            badge = new UIElement().addClass("eq_node_badge");
            mark = new Label();
            if (landmark) {
                this.name = new Label();
                name.addClass("eq_landmark_label");
                name.setAllowHitTest(false);
                addChild(name);
            } else {
                this.name = null;
            }
        }
        var look = quest.layout();
        layout(layout -> layout
                .positionType(TaffyPosition.ABSOLUTE)
                .left(left(quest)).top(top(quest))
                .width(extent(quest)).height(extent(quest)));
        if (look.iconScale() != 1) {
            // Landmark icons base on 14 px, others on 16 px. Scale 1.5 gives 21 or 24 px. At scale
            // 1 the stylesheet's size stands.
            float side = (landmark ? 14 : 16) * look.iconScale();
            icon.layout(layout -> layout.width(side).height(side));
        }
        // The icon offset scales with the node size.
        if (!look.iconOffset().equals(NodeLayout.Shift.ZERO)) {
            // Offset components are multiplied by the node size: an x offset of 2 at size 1.5
            // moves the icon 3 px.
            icon.layout(layout -> layout
                    .left(look.iconOffset().x() * look.size())
                    .top(look.iconOffset().y() * look.size()));
        }
        // Only plain nodes get the ? text and their parts added here. A templated node keeps the
        // parts and mark text its template gave it.
        if (!templated) {
            mark.setText("?");
            mark.addClass("eq_node_mark");
            addChildren(icon, mark, badge);
        }
        dot.setAllowHitTest(false);
        dot.setDisplay(false);
        // The dot is the last child on both paths. In templated nodes drawChildren draws it along
        // with every other non-icon, non-badge part.
        addChild(dot);

        addEventListener("mouseDown", e -> {
            if (e.button != 0) return;
            QuestToasts.click();
            onSelect.accept(quest.id());
        });
        addEventListener("hoverTooltips", e -> {
            // Built lazily on first hover and reused until update clears it. The null check covers
            // any hover before a state is set.
            if (tips == null && state != null) {
                tips = HoverTooltips.create(tooltip(quest, state).toArray());
            }
            e.hoverTooltips = tips;
        });
        if (name != null) {
            // Re-tone the title whenever the label's text color changes.
            name.addEventListener("tick", e -> {
                // Polled every tick because the label's color can change through styling. The
                // caption is rebuilt only when the color differs from the last one toned.
                if (toned != name.getTextStyle().textColor()) title(name);
            });
        }
        // state starts null, so this first call never takes the early return and always applies
        // the full LOCKED styling.
        update(QuestState.LOCKED, false, false);
    }

    /** Node square, px: the authored scale on {@link #SIZE}. */
    static float extent(Quest quest) {
        return SIZE * quest.layout().size();
    }

    /** Left inset of {@code quest} in the layer: its cell, the node centered within it,
     * then the authored offset. */
    public static float left(Quest quest) {
        // The node is centered in its cell, then shifted by the authored offset. At x = 2 and size
        // 1, extent is 26, so left = 64 + 3 = 67 plus the offset. At size 1.5, extent is 39 and
        // the centering term is -3.5, so the node spills evenly past its cell.
        return quest.x() * GRID + (GRID - extent(quest)) / 2 + quest.layout().offset().x();
    }

    public static float top(Quest quest) {
        return quest.y() * GRID + (GRID - extent(quest)) / 2 + quest.layout().offset().y();
    }

    /**
     * A node icon stack from its id, empty for an empty id: {@code "#tag"} cycles the tag's
     * members; anything else is an item reference.
     */
    static ItemStack stack(String id) {
        if (id.isEmpty()) return ItemStack.EMPTY;
        // A tag id shows whichever member the shared cycle currently points at.
        if (id.startsWith("#")) return Cycle.current(Cycle.stacks(id, 1));
        // This needs a loaded client level for its registries.
        return ItemRef.parse(id, 1).stack(Minecraft.getInstance().level.registryAccess());
    }

    /** True when {@code id} names a GUI texture rather than an item. */
    public static boolean isTexture(String id) {
        return IconSpec.isTexture(id);
    }

    /**
     * A GUI texture straight from {@code id}. Empty when an item id resolves to nothing.
     */
    public static IGuiTexture texture(String id) {
        var spec = IconSpec.of(id);
        // A spec with no plain item is a texture or layered spec and never resolves to a stack.
        if (spec.plainItem().isEmpty()) return IconTextures.of(spec);
        // A cycling id draws as its live cycle.
        var cycle = spec.plainItem().map(CycleTexture::of).orElse(null);
        if (cycle != null) return cycle;
        var stack = stack(id);
        return stack.isEmpty() ? IGuiTexture.EMPTY : new ItemStackTexture(stack);
    }

    /**
     * The quest's icon as drawn for its current state.
     *
     * <p>A plain item icon stays an {@link ItemStackTexture} so the GUI item renderer
     * draws it; layered specs draw as composite textures.
     */
    public static IGuiTexture texture(Quest quest) {
        return texture(quest, iconState(quest, ClientQuests.state(quest.id())));
    }

    /** {@link #texture(Quest)} for one icon state. */
    public static IGuiTexture texture(Quest quest, IconState state) {
        var spec = spec(quest, state);
        var cycle = spec.plainItem().map(CycleTexture::of).orElse(null);
        if (cycle != null) return cycle;
        // A plain item, or a spec with no layers, draws through the item renderer. Only layered
        // specs without a plain item become composites.
        return spec.layers().isEmpty() || spec.plainItem().isPresent()
                ? new ItemStackTexture(icon(quest, state))
                : IconTextures.of(spec);
    }

    /**
     * The icon state drawn for {@code quest} in {@code state}; the last flag marks a
     * completed quest that {@link ClientPins#finished} does not yet count as finished.
     */
    public static IconState iconState(Quest quest, @Nullable QuestState state) {
        return IconState.of(state, unknown(quest, state),
                state == QuestState.COMPLETED && !ClientPins.finished(quest, state));
    }

    /** The icon spec for a state: its authored state spec, else the root icon. */
    static IconSpec spec(Quest quest, IconState state) {
        var spec = quest.icons().get(state);
        return spec != null ? spec : IconSpec.of(quest.icon());
    }

    /**
     * The plain item for the state's authored icon, else the {@link #icon(Quest)} chain.
     */
    public static ItemStack icon(Quest quest, IconState state) {
        var spec = quest.icons().get(state);
        var stateIcon = spec == null ? ItemStack.EMPTY
                : spec.plainItem().map(QuestNode::stack).orElse(ItemStack.EMPTY);
        return stateIcon.isEmpty() ? icon(quest) : stateIcon;
    }

    /** The root icon, then the first task/reward item icon, else a plain book. */
    public static ItemStack icon(Quest quest) {
        // Lookup order is the root icon, then task icons in order, then reward icons. The first
        // non-empty one wins, and a book is used only if all are empty.
        return Stream.concat(
                        Stream.of(stack(quest.icon())),
                        Stream.concat(quest.tasks().stream().map(Task::icon),
                                quest.rewards().stream().map(Reward::icon)))
                .filter(stack -> !stack.isEmpty())
                .findFirst().orElseGet(() -> new ItemStack(Items.BOOK));
    }

    /** The mystery case: a locked UNKNOWN quest reveals nothing. */
    static boolean unknown(Quest quest, QuestState state) {
        // Only while locked: once an UNKNOWN quest leaves LOCKED, it shows normally.
        return quest.visibility() == Visibility.UNKNOWN && state == QuestState.LOCKED;
    }

    boolean selected() {
        return selected;
    }

    @Nullable
    QuestState state() {
        return state;
    }

    /** Restyle for the given state; no-op when nothing changed. */
    void update(QuestState state, boolean selected, boolean unread) {
        tips = null;  // the tooltip is rebuilt on its next hover
        // The cached tooltip is dropped before the no-change check, so every call, even one that
        // restyles nothing, makes the next hover rebuild it with fresh task counts.
        if (state == this.state && selected == this.selected && unread == this.unread) return;
        // This counts only calls that actually restyle the node, not the early returns.
        changes++;
        this.state = state;
        this.selected = selected;
        this.unread = unread;
        // The unread dot is hidden while the node is selected, even if the quest is still unread.
        dot.setDisplay(unread && !selected);
        // The field must be set here, before title runs below, because title reads it to choose
        // between the quest title and the unknown text.
        boolean mystery = unknown = unknown(quest, state);
        removeClasses(STATES);
        // STATES follows QuestState's declaration order, so reordering or adding a constant shifts
        // every class. All of them, including eq_unknown, are removed first so exactly one state
        // class remains.
        addClass(mystery ? "eq_unknown" : STATES[state.ordinal()]);
        if (selected) addClass("eq_selected");
        else removeClass("eq_selected");
        // The setting is read only when something else changed, because of the early return above.
        // Toggling it alone leaves claimed nodes as they were until their next real restyle.
        if (ClientSettings.get().map().dimClaimed()
                && state == QuestState.CLAIMED) addClass("eq_dim");
        else removeClass("eq_dim");
        // Three exclusive drawings: a cycling id wraps its live CycleTexture, layered
        // specs a composite texture, and anything else a plain stack.
        var shown = iconState(quest, state);
        var iconSpec = spec(quest, shown);
        var cycle = iconSpec.plainItem().map(CycleTexture::of).orElse(null);
        // After this chain exactly one drawing is live: either composite is non-null and stack is
        // empty, or stack holds an item. The icon chain always ends in a book, so it is never
        // empty.
        if (cycle != null) {
            stack = ItemStack.EMPTY;
            composite = cycle;
        } else if (!iconSpec.layers().isEmpty() && iconSpec.plainItem().isEmpty()) {
            stack = ItemStack.EMPTY;
            composite = IconTextures.of(iconSpec);
        } else {
            stack = icon(quest, shown);
            composite = null;
        }
        // An authored unknown icon replaces the ? mark.
        boolean art = mystery && quest.icons().containsKey(IconState.UNKNOWN);
        icon.setDisplay(!mystery || art);
        mark.setDisplay(mystery && !art);
        if (name != null) title(name);
        badge.setDisplay(state == QuestState.CLAIMED);
        // Unknown quests don't reveal that they are optional.
        if (quest.optional() && !mystery) addClass("eq_optional");
        else removeClass("eq_optional");
    }

    /** Sets the landmark caption: the quest title toned to the label's text color, or the
     * unknown text for unknown quests. */
    private void title(Label name) {
        // Recorded before the text is set, so the tick listener compares against the color
        // actually used.
        toned = name.getTextStyle().textColor();
        var title = unknown ? Component.translatable("embersquesting.ui.unknown")
                : Description.tone(Description.legacy(quest.title()), toned);
        name.setText(title);
        // Size the label to its widest wrapped line plus padding.
        double widest = TextUtilities.computeFormattedLines(LDFonts.font(),
                        TextUtilities.withFont(title, name.getTextStyle().font()),
                        name.getTextStyle().fontSize(), NAME_WRAP).stream()
                .mapToDouble(Tuple::getB).max().orElse(0);
        // Width is the widest wrapped line rounded up plus padding on both sides: a widest line of
        // 40.2 px gives 41 + 6 = 47 px, within the 82 px wrap.
        name.layout(layout -> layout.width((float) Math.ceil(widest) + NAME_PAD * 2)
                .paddingHorizontal(NAME_PAD));
    }

    /** The hover tooltip: title, status, first description paragraph, then tasks and
     * rewards while they still matter, a click hint, and the id when enabled. */
    public static List<Component> tooltip(Quest quest, QuestState state) {
        // A mystery quest yields just these two lines, with no title, status, tasks or id.
        if (unknown(quest, state)) return List.of(
                Component.translatable("embersquesting.ui.unknown"),
                Component.translatable("embersquesting.node.locked").withStyle(ChatFormatting.RED));
        var lines = new ArrayList<Component>();
        lines.add(Component.empty().withStyle(color(state)).append(Description.legacy(quest.title())));
        var status = status(quest, state);
        if (quest.optional()) status
                .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("embersquesting.ui.optional")
                        .withStyle(ChatFormatting.GRAY));
        lines.add(status);
        // First paragraph of the description only, clipped.
        Description.blocks(quest.description(), Minecraft.getInstance().level.registryAccess())
                .stream().flatMap(block -> block.left().stream()).findFirst()
                .ifPresent(body -> lines.add(Component.empty().withStyle(ChatFormatting.DARK_GRAY)
                        .append(Description.clip(body.getFirst(), 48))));
        // Tasks are dropped once the quest is completed or claimed. Rewards stay until it is
        // claimed, since they can still be collected.
        if (!done(state)) tasks(quest, lines);
        if (state != QuestState.CLAIMED) rewards(quest, lines);
        lines.add(Component.translatable(ClientEditor.active()
                        ? "embersquesting.node.hint_edit" : "embersquesting.node.hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        if (ClientSettings.get().ids()) lines.add(Component.literal(quest.id())
                .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** Task lines: per-task progress as current/target, capped at {@link #TIP_TASKS}. */
    private static void tasks(Quest quest, List<Component> lines) {
        var tasks = quest.tasks();
        if (tasks.isEmpty()) return;
        var replica = ClientQuests.progress().get(quest.id());
        long[] counts = replica == null ? null : replica.tasks;
        lines.add(Component.translatable("embersquesting.node.tasks",
                tasksDone(quest), tasks.size()).withStyle(ChatFormatting.GRAY));
        for (int i = 0; i < Math.min(tasks.size(), TIP_TASKS); i++) {
            var task = tasks.get(i);
            // The count is capped at the target, so overshoot never shows as more than
            // target/target. A missing replica or entry reads as 0.
            long have = counts != null && i < counts.length
                    ? Math.min(counts[i], task.target()) : 0;
            boolean done = have >= task.target();
            var line = Component.literal(done ? " ✔ " : " • ")
                    .withStyle(done ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
            // Open, unlocked tasks are gray. Done or locked tasks are dimmed to dark gray.
            line.append(Component.empty().withStyle(!done && !quest.taskLocked(i, counts)
                            ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY)
                    .append(Description.clip(task.describe(), TIP_WIDTH)));
            // The count is shown only for unfinished tasks with a target above 1, e.g. " 3/8",
            // yellow once any progress exists.
            if (!done && task.target() > 1) line.append(Component.literal(" " + have + "/" + task.target())
                    .withStyle(have > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY));
            lines.add(line);
        }
        // With 6 tasks, 4 lines show and this adds "2 more". With 4 or fewer, nothing is added.
        more(lines, tasks.size() - TIP_TASKS);
    }

    /** Reward lines, capped at {@link #TIP_REWARDS}. */
    private static void rewards(Quest quest, List<Component> lines) {
        var rewards = quest.rewards();
        if (rewards.isEmpty()) return;
        lines.add(Component.translatable("embersquesting.node.rewards").withStyle(ChatFormatting.GRAY));
        for (int i = 0; i < Math.min(rewards.size(), TIP_REWARDS); i++) lines.add(
                Component.literal(" + ").withStyle(ChatFormatting.GOLD)
                        .append(Component.empty().withStyle(ChatFormatting.GRAY)
                                .append(Description.clip(QuestPanel.rewardText(rewards.get(i)), TIP_WIDTH))));
        more(lines, rewards.size() - TIP_REWARDS);
    }

    /** The "N more" overflow line, when a list outgrows its cap. */
    private static void more(List<Component> lines, int hidden) {
        if (hidden > 0) lines.add(Component.translatable("embersquesting.node.more", hidden)
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** One hue per state, shared by the tooltip's title and status. */
    private static ChatFormatting color(QuestState state) {
        // The switch is exhaustive over QuestState, so a new constant fails to compile here until
        // it gets a color.
        return switch (state) {
            case LOCKED -> ChatFormatting.GRAY;
            case AVAILABLE -> ChatFormatting.WHITE;
            case IN_PROGRESS -> ChatFormatting.YELLOW;
            case FAILED -> ChatFormatting.RED;
            case COMPLETED -> ChatFormatting.GOLD;
            case CLAIMED -> ChatFormatting.GREEN;
        };
    }

    /** The status line for a state; a locked quest names its unfinished prerequisites
     * unless its lock is hidden. */
    private static MutableComponent status(Quest quest, QuestState state) {
        return switch (state) {
            case LOCKED -> {
                // A hidden lock keeps its prerequisites unnamed.
                var locks = quest.reveal().hideLock() ? List.<String>of() : missing(quest);
                yield (locks.isEmpty()
                        ? Component.translatable("embersquesting.node.locked")
                        : Component.translatable("embersquesting.node.requires", String.join(", ", locks)))
                        .withStyle(ChatFormatting.RED);
            }
            case AVAILABLE -> Component.translatable("embersquesting.node.available").withStyle(color(state));
            case IN_PROGRESS -> Component.translatable("embersquesting.node.in_progress").withStyle(color(state));
            case FAILED -> Component.translatable("embersquesting.node.failed").withStyle(color(state));
            case COMPLETED -> Component.translatable("embersquesting.node.claimable").withStyle(color(state));
            case CLAIMED -> Component.translatable("embersquesting.node.claimed").withStyle(color(state));
        };
    }

    /** Unfinished prerequisites, by title — unknown ones as {@code ?}. */
    private static List<String> missing(Quest quest) {
        var deps = quest.deps();
        // All, any and min prerequisites are merged. References that don't resolve are dropped,
        // and distinct collapses equal titles and repeated ? entries into one.
        return Stream.of(deps.all(), deps.any(), deps.min()).flatMap(List::stream)
                .map(ref -> ClientQuests.book().quest(ref))
                .filter(prereq -> prereq != null && !done(ClientQuests.state(prereq.id())))
                .map(prereq -> unknown(prereq, ClientQuests.state(prereq.id()))
                        ? "?" : Description.legacy(prereq.title()).getString())
                .distinct().toList();
    }

    /** Tasks finished according to the client's progress replica. */
    static long tasksDone(Quest quest) {
        var replica = ClientQuests.progress().get(quest.id());
        if (replica == null) return 0;
        long done = 0;
        // Bounded by both lengths, so tasks beyond the replica's array count as unfinished.
        for (int i = 0; i < quest.tasks().size() && i < replica.tasks.length; i++)
            if (replica.tasks[i] >= quest.tasks().get(i).target()) done++;
        return done;
    }

    static boolean done(QuestState state) {
        return state == QuestState.COMPLETED || state == QuestState.CLAIMED;
    }

    private void drawChildren(IGUIContext ctx) {
        if (templated) {
            // Every template part except the icon and badge.
            for (var child : getChildren()) {
                if (child != icon && child != badge) child.drawInBackground(ctx);
            }
            return;
        }
        mark.drawInBackground(ctx);
        if (name != null) name.drawInBackground(ctx);
        dot.drawInBackground(ctx);
    }

    /**
     * Draws the node like the default renderer, but its children through
     * {@link #drawChildren}, and not at all at BLOCK LOD.
     */
    private static final class Renderer implements UIElementRenderer<QuestNode> {

        @Override
        public void drawContents(QuestNode node, IGUIContext ctx) {
            boolean scissor = node.getStyle().clip().isScissor();
            if (scissor) {
                // With scissoring on, a culled node draws nothing. Without it, culling skips only
                // the background and children still draw.
                if (node.isCulled()) return;
                ctx.enableScissor(node.getContentX(), node.getContentY(),
                        node.getContentWidth(), node.getContentHeight());
            }
            if (!node.isCulled()) drawBackgroundAdditional(node, ctx);
            if (node.shouldDrawChildren()) {
                int color = ctx.getElementColor();
                // -1 means no element tint. Any tint is cleared while children draw and then
                // restored, so children are not drawn tinted.
                if (color != -1) {
                    ctx.resetElementColor();
                }
                node.drawChildren(ctx);
                if (color != -1) {
                    ctx.setElementColor(color);
                }
            }
            if (scissor) ctx.disableScissor();
        }
    }

    protected boolean shouldDrawChildren() {
        // At BLOCK LOD all children, captions and dots included, are skipped.
        return graph.getLod() != GraphViewLod.BLOCK;
    }
}
