package com.lowdragmc.lowdraglib2.syncdata.mark;

import com.lowdragmc.lowdraglib2.syncdata.accessor.IMarkFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// The process-wide registry of type-specific mark strategies.
///
/// [#orElse] consults this at runtime, so the lookup is a volatile
/// read, an identity compare and a single `Map.get`: the registry is
/// an immutable snapshot, and every type caches the strategy that
/// claims it the first time it is looked up.  Registering a strategy
/// publishes a new snapshot, which makes every cached entry stale.
///
/// Registration order is priority order, first match wins: the
/// built-in content-version strategy sits at priority `-1` and the
/// Stacks strategy above it at `1000`.
public final class MarkStrategies {

    private MarkStrategies() {
    }

    /// A registered strategy with its priority.
    private record Holder(IMarkStrategy<?, ?> strategy, int priority) {
    }

    /// One cache entry: the priority list it was resolved against, a
    /// reference compare away from valid, and the resolved answer.
    private record Lookup(List<Holder> among, @Nullable IMarkStrategy<Object, Object> strategy) {
        @Nullable
        public IMarkStrategy<Object, Object> strategy() {
            return strategy;
        }
    }

    /// The published priority list, rebuilt wholesale under the
    /// registration lock.
    private static volatile List<Holder> strategies = List.of();

    /// Per-type resolutions, checked against [#strategies] on every
    /// read — a stale entry re-asks and overwrites itself.
    private static final Map<Class<?>, Lookup> LOOKUP = new ConcurrentHashMap<>();

    /// The idempotency latch for [#init()].
    private static boolean initialized;

    /// Adds a strategy at a priority; the list stays sorted and equal
    /// priorities keep their registration order.
    ///
    /// Publishing a new list makes every type cached against the old
    /// one stale; it is resolved again on its next lookup.
    public static synchronized void register(IMarkStrategy<?, ?> strategy, int priority) {
        // The new list is built on a copy, so a thread reading the old list through find never
        // sees it change.
        var next = new ArrayList<>(strategies);
        int index = 0;
        while (index < next.size() && next.get(index).priority <= priority) index++;
        next.add(index, new Holder(strategy, priority));
        // Assigning this volatile field publishes the finished list. Every cached Lookup made
        // against the previous list is stale from here on.
        strategies = List.copyOf(next);
    }

    /// The first registered strategy that claims `type`, or `null`
    /// when none does.  A concurrent duplicate resolution only
    /// overwrites an entry with the same answer.
    @Nullable
    public static IMarkStrategy<Object, Object> find(Class<?> type) {
        // The volatile field is read once, so the loop and the new cache entry use the same list
        // even if register runs at the same time.
        var among = strategies;
        var cached = LOOKUP.get(type);
        // This compares references, not contents: any newly published list makes the entry stale,
        // even one with equal holders.
        if (cached == null || cached.among != among) {
            IMarkStrategy<Object, Object> strategy = null;
            for (var holder : among) {
                if (holder.strategy.test(type)) {
                    strategy = cast(holder.strategy);
                    break;
                }
            }
            // A null answer is cached too, so a type no strategy claims is not tested again until
            // the list changes.
            cached = new Lookup(among, strategy);
            LOOKUP.put(type, cached);
        }
        return cached.strategy();
    }

    /// A field's built-in escalation: the registry first, the field's
    /// own mark function for anything unclaimed.  Resolution runs per
    /// value, by its runtime class.
    public static <T> IMarkFunction<T, Object> orElse(IMarkFunction<? super T, ?> fallback) {
        @SuppressWarnings("unchecked")
        IMarkFunction<Object, Object> erased = (IMarkFunction<Object, Object>) fallback;
        return new WithFallback<>(erased);
    }

    /// Whether the public method `name` with `parameters`, looked up
    /// on `type`, is declared by `owner` — that is, not overridden
    /// below it.  Returns `false` for a signature `type` does not
    /// have or cannot link.
    public static boolean isDeclaredBy(
        Class<?> type, Class<?> owner, String name, Class<?>... parameters
    ) {
        try {
            // getMethod also finds public methods inherited from superclasses, so the class that
            // declares the found method tells whether an override sits below owner.
            return type.getMethod(name, parameters).getDeclaringClass() == owner;
        } catch (NoSuchMethodException | LinkageError e) {
            return false;
        }
    }

    /// Registers the strategies this module owns.  Idempotent, so a
    /// repeated call never registers a strategy twice.
    public static synchronized void init() {
        // The plain field is read and written only under this class's monitor, the same lock
        // register uses.
        if (initialized) return;
        initialized = true;

        // The lowest priority: checked before every other strategy.
        register(new ContentVersionStrategy(), -1);

        // Stack-based resource handlers.
        register(new StacksHandlerStrategy(), 1000);
    }

    /// A mark together with the function that produced it, so a mark
    /// made by one function is never compared by another.
    private record Marked(IMarkFunction<Object, Object> by, Object mark) {
    }

    /// Marks each value with the registered strategy for its class, or
    /// with the fallback when no strategy claims it.
    private record WithFallback<T>(IMarkFunction<Object, Object> fallback) implements IMarkFunction<T, Object> {

        private IMarkFunction<Object, Object> markerOf(T value) {
            // The lookup uses the value's runtime class, so two values of one field can be marked
            // by different functions.
            var registered = find(value.getClass());
            return registered == null ? fallback : registered;
        }

        @Override
        @NotNull
        public Object obtainManagedMark(@NotNull T value) {
            var by = markerOf(value);
            return new Marked(by, by.obtainManagedMark(value));
        }

        @Override
        public boolean areDifferent(@NotNull Object managedMark, @NotNull T value) {
            var by = markerOf(value);
            // A mark that is not a Marked, or that was made by a different function, counts as
            // different and is never passed to this function.
            return !(managedMark instanceof Marked marked)
                || marked.by != by
                || by.areDifferent(marked.mark, value);
        }

        @Override
        public Object updateMark(@NotNull Object managedMark, @NotNull T value) {
            var by = markerOf(value);
            if (managedMark instanceof Marked marked && marked.by == by) {
                var updated = by.updateMark(marked.mark, value);
                // A null result from the inner function is returned as null, not wrapped.
                return updated == null ? null : new Marked(by, updated);
            }
            // If the marker changed, a new mark is made from scratch instead of handing the old
            // function's mark to the new one.
            return new Marked(by, by.obtainManagedMark(value));
        }
    }

    /**
     * This unchecked cast relies on find returning a strategy only after its test has claimed the
     * value's class.
     */
    @SuppressWarnings("unchecked")
    private static IMarkStrategy<Object, Object> cast(IMarkStrategy<?, ?> strategy) {
        return (IMarkStrategy<Object, Object>) strategy;
    }
}
