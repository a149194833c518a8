/*
 * Holds one authored quest as an immutable record and converts it to and from serialized data
 * through CODEC, which fills each omitted optional key with a default. The convenience
 * constructors call one another down to the canonical one, each filling the components it omits
 * with fixed defaults. Changes are made by withDeps, redacted, withoutText and withRoute, each
 * building a new Quest from every component. openTask and taskLocked read a per-player progress
 * array whose index i holds the accumulated progress of tasks.get(i), and compare it with that
 * task's target.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Authored quest data.
 *
 * @param id          unique quest id
 * @param chapter     id of the chapter the quest belongs to
 * @param title       player-facing title
 * @param description body text
 * @param icon        icon id
 * @param x           horizontal position on the quest sheet
 * @param y           vertical position on the quest sheet
 * @param deps        structured prerequisites — see {@link Dependencies}
 * @param tasks       completion checklist; each task has a target to reach
 * @param rewards     rewards of the quest
 * @param visibility  how the quest is shown
 * @param repeat      optional repeat setting
 */
public record Quest(
        String id,
        String chapter,
        String title,
        List<Either<String, Content>> description,
        String icon,
        int x,
        int y,
        Dependencies deps,
        List<String> aliases,
        List<Task> tasks,
        List<Reward> rewards,
        Visibility visibility,
        boolean optional,
        Optional<Repeat> repeat,
        String style,
        boolean accept,
        boolean abandon,
        Optional<Fail> fail,
        Notify notices,
        boolean tooltip,
        Map<IconState, IconSpec> icons,
        Map<String, Route> routes,
        String shape,
        boolean sequential,
        Reveal reveal,
        NodeLayout layout) {

    /** Shape names a node can use. */
    public static final List<String> SHAPES = List.of(
            "circle", "diamond", "hexagon", "octagon", "pentagon",
            "square", "rsquare", "gear", "heart", "shield", "star");

    /** Unknown shapes are rejected; an empty string means no shape. */
    private static final Codec<String> SHAPE = Codec.STRING.validate(shape -> shape.isEmpty() || SHAPES.contains(shape)
            ? DataResult.success(shape)
            : DataResult.error(() -> "Unknown quest shape " + shape));

    /**
     * Bundles the later quest settings into one MapCodec because RecordCodecBuilder's group takes
     * at most sixteen fields, and CODEC already uses fifteen plus this one. Its keys, like those
     * of the Reveal and NodeLayout map codecs inside it, sit in the same JSON object as the
     * quest's other keys rather than in a nested one. A new quest field therefore goes here, and
     * must also be added to Flow and, in the same position, to CODEC's getter lambda and apply
     * lambda.
     */
    private static final MapCodec<Flow> FLOW = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("accept", false).forGetter(Flow::accept),
            Codec.BOOL.optionalFieldOf("abandon", true).forGetter(Flow::abandon),
            Fail.CODEC.optionalFieldOf("fail").forGetter(Flow::fail),
            Notify.CODEC.optionalFieldOf("notify", Notify.DEFAULT).forGetter(Flow::notices),
            Codec.BOOL.optionalFieldOf("tooltip", true).forGetter(Flow::tooltip),
            Codec.unboundedMap(IconState.CODEC, IconSpec.CODEC).optionalFieldOf("icons", Map.of()).forGetter(Flow::icons),
            Codec.unboundedMap(Codec.STRING, Route.CODEC).optionalFieldOf("routes", Map.of()).forGetter(Flow::routes),
            SHAPE.optionalFieldOf("shape", "").forGetter(Flow::shape),
            Codec.BOOL.optionalFieldOf("sequential", false).forGetter(Flow::sequential),
            Reveal.CODEC.forGetter(Flow::reveal),
            NodeLayout.CODEC.forGetter(Flow::layout)
    ).apply(instance, Flow::new));

    /**
     * Used only by FLOW and CODEC: Flow::new receives FLOW's fields by position, so the component
     * order must match FLOW's field order.
     */
    private record Flow(boolean accept, boolean abandon, Optional<Fail> fail, Notify notices,
            boolean tooltip, Map<IconState, IconSpec> icons, Map<String, Route> routes,
            String shape, boolean sequential, Reveal reveal, NodeLayout layout) {}

    /**
     * Decoding requires id, chapter and title. Example: {"id":"a","chapter":"c","title":"T"}
     * decodes to a quest at (0, 0) with Dependencies.EMPTY, no tasks or rewards, visibility FULL,
     * abandon and tooltip true, accept and sequential false, and an empty shape. An unknown shape
     * makes the whole decode fail through SHAPE.
     */
    public static final Codec<Quest> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(Quest::id),
            Codec.STRING.fieldOf("chapter").forGetter(Quest::chapter),
            Codec.STRING.fieldOf("title").forGetter(Quest::title),
            Contents.LINE.listOf().optionalFieldOf("description", List.of()).forGetter(Quest::description),
            Codec.STRING.optionalFieldOf("icon", "").forGetter(Quest::icon),
            Codec.INT.optionalFieldOf("x", 0).forGetter(Quest::x),
            Codec.INT.optionalFieldOf("y", 0).forGetter(Quest::y),
            Dependencies.CODEC.optionalFieldOf("deps", Dependencies.EMPTY).forGetter(Quest::deps),
            Codec.STRING.listOf().optionalFieldOf("aliases", List.of()).forGetter(Quest::aliases),
            Tasks.CODEC.listOf().optionalFieldOf("tasks", List.of()).forGetter(Quest::tasks),
            Rewards.CODEC.listOf().optionalFieldOf("rewards", List.of()).forGetter(Quest::rewards),
            Visibility.CODEC.optionalFieldOf("visibility", Visibility.FULL).forGetter(Quest::visibility),
            Codec.BOOL.optionalFieldOf("optional", false).forGetter(Quest::optional),
            Repeat.CODEC.optionalFieldOf("repeat").forGetter(Quest::repeat),
            Codec.STRING.optionalFieldOf("style", "").forGetter(Quest::style),
            FLOW.forGetter(quest -> new Flow(quest.accept, quest.abandon, quest.fail, quest.notices,
                    quest.tooltip, quest.icons, quest.routes, quest.shape, quest.sequential,
                    quest.reveal, quest.layout))
    ).apply(instance, (id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards,
            visibility, optional, repeat, style, flow) -> new Quest(id, chapter, title, description,
            icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat, style, flow.accept,
            flow.abandon, flow.fail, flow.notices, flow.tooltip, flow.icons, flow.routes, flow.shape,
            flow.sequential, flow.reveal, flow.layout)));

    /** Convenience constructor: no style, default flow settings. */
    public Quest(String id, String chapter, String title, List<Either<String, Content>> description,
            String icon, int x, int y, Dependencies deps, List<String> aliases, List<Task> tasks,
            List<Reward> rewards, Visibility visibility, boolean optional, Optional<Repeat> repeat) {
        // Adds an empty style and delegates to the next wider constructor.
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, "");
    }

    /** Convenience constructor: a style, default flow settings. */
    public Quest(String id, String chapter, String title, List<Either<String, Content>> description,
            String icon, int x, int y, Dependencies deps, List<String> aliases, List<Task> tasks,
            List<Reward> rewards, Visibility visibility, boolean optional, Optional<Repeat> repeat,
            String style) {
        // These flow values match FLOW's defaults.
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, false, true, Optional.empty(), Notify.DEFAULT, true, Map.of(), Map.of());
    }

    /** Convenience constructor: no shape. */
    public Quest(String id, String chapter, String title, List<Either<String, Content>> description,
            String icon, int x, int y, Dependencies deps, List<String> aliases, List<Task> tasks,
            List<Reward> rewards, Visibility visibility, boolean optional, Optional<Repeat> repeat,
            String style, boolean accept, boolean abandon, Optional<Fail> fail, Notify notices,
            boolean tooltip, Map<IconState, IconSpec> icons, Map<String, Route> routes) {
        // Empty shape, which SHAPE accepts as no shape.
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, routes, "");
    }

    /** Convenience constructor: not sequential, no reveal settings. */
    public Quest(String id, String chapter, String title, List<Either<String, Content>> description,
            String icon, int x, int y, Dependencies deps, List<String> aliases, List<Task> tasks,
            List<Reward> rewards, Visibility visibility, boolean optional, Optional<Repeat> repeat,
            String style, boolean accept, boolean abandon, Optional<Fail> fail, Notify notices,
            boolean tooltip, Map<IconState, IconSpec> icons, Map<String, Route> routes, String shape) {
        // Reveal.NONE equals what Reveal.CODEC decodes when all three of its keys are absent.
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, routes, shape, false, Reveal.NONE);
    }

    /**
     * Convenience constructor: default node layout; the last step before the canonical
     * constructor.
     */
    public Quest(String id, String chapter, String title, List<Either<String, Content>> description,
            String icon, int x, int y, Dependencies deps, List<String> aliases, List<Task> tasks,
            List<Reward> rewards, Visibility visibility, boolean optional, Optional<Repeat> repeat,
            String style, boolean accept, boolean abandon, Optional<Fail> fail, Notify notices,
            boolean tooltip, Map<IconState, IconSpec> icons, Map<String, Route> routes,
            String shape, boolean sequential, Reveal reveal) {
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, routes,
                shape, sequential, reveal, NodeLayout.DEFAULT);
    }

    /** Copy with dependencies replaced. */
    public Quest withDeps(Dependencies replacement) {
        // routes is carried over as it is and is not adjusted to match replacement.
        return new Quest(id, chapter, title, description, icon, x, y, replacement, aliases, tasks,
                rewards, visibility, optional, repeat, style, accept, abandon, fail, notices, tooltip,
                icons, routes, shape, sequential, reveal, layout);
    }

    /**
     * The redacted form of this quest: id, position and prerequisites are kept, while title,
     * description, icon, aliases, tasks, rewards, repeat and fail are emptied. Only the
     * {@code UNKNOWN} icon state survives.
     */
    public Quest redacted() {
        // Map.of rejects null values, so the UNKNOWN entry is copied only when present; otherwise
        // the redacted quest has no icons.
        IconSpec unknown = icons.get(IconState.UNKNOWN);
        // Visibility, optional, style, the flow flags, notices, routes, shape, sequential, reveal
        // and layout are kept, so the node keeps its place, look and edges while its content is
        // withheld.
        return new Quest(id, chapter, "", List.of(), "", x, y, deps, List.of(), List.of(),
                List.of(), visibility, optional, Optional.empty(), style, accept, abandon,
                Optional.empty(), notices, tooltip,
                unknown == null ? Map.of() : Map.of(IconState.UNKNOWN, unknown),
                routes, shape, sequential, reveal, layout);
    }

    /** Copy without the description; everything else, including the title, stays. */
    public Quest withoutText() {
        return new Quest(id, chapter, title, List.of(), icon, x, y, deps, aliases, tasks, rewards,
                visibility, optional, repeat, style, accept, abandon, fail, notices, tooltip, icons,
                routes, shape, sequential, reveal, layout);
    }

    /** Copy with one route set or cleared. */
    public Quest withRoute(String dep, Optional<Route> route) {
        // A mutable copy is needed because routes may be unmodifiable, as both the codec default
        // Map.of() and earlier Map.copyOf results are.
        Map<String, Route> next = new LinkedHashMap<>(routes);
        // Example: with routes {a=R1}, withRoute("b", Optional.of(R2)) gives {a=R1, b=R2},
        // withRoute("a", Optional.of(R3)) replaces R1, and withRoute("a", Optional.empty()) gives
        // {}. Removing a key that isn't present changes nothing.
        route.ifPresentOrElse(r -> next.put(dep, r), () -> next.remove(dep));
        // Map.copyOf stores an unmodifiable map; a null dep with a present route makes it throw
        // NullPointerException.
        return new Quest(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards,
                visibility, optional, repeat, style, accept, abandon, fail, notices, tooltip, icons,
                Map.copyOf(next), shape, sequential, reveal, layout);
    }

    /**
     * The first task short of its target, or {@code tasks.size()} when all are done. A null
     * progress array counts as no progress.
     */
    public int openTask(long @Nullable [] progress) {
        // Scans in task order and stops at the first unfinished task. Example: targets [5, 3] with
        // progress [5, 1] give 1; progress [5] also gives 1, because index 1 is past the array;
        // null gives 0.
        for (int i = 0; i < tasks.size(); i++) {
            // An index beyond the array counts as open whatever its target, even 0, whereas a
            // stored value equal to the target counts as done.
            if (progress == null || i >= progress.length || progress[i] < tasks.get(i).target()) {
                return i;
            }
        }
        // Also reached at once for a quest with no tasks, giving 0.
        return tasks.size();
    }

    /** True when the quest is sequential and an earlier task is still open. */
    public boolean taskLocked(int index, long @Nullable [] progress) {
        // Only indices after the open task are locked; the open task itself can still be worked
        // on. Example: a sequential quest with openTask 1 locks indices 2 and up, not 0 or 1. Once
        // all tasks are done, openTask is tasks.size(), so no valid index is locked, and a
        // non-sequential quest never locks.
        return sequential && index > openTask(progress);
    }

    /** Canonical JSON of the task list. */
    public String taskSignature() {
        // Uses the same Tasks.CODEC as saving, so ConditionedTask wrappers appear with their
        // "while" conditions and task order matters. getOrThrow throws if any task fails to
        // encode.
        return Tasks.CODEC.listOf().encodeStart(JsonOps.INSTANCE, tasks)
                .getOrThrow()
                .toString();
    }
}
