/*
 * Game tests for how MarkStrategies picks a change-tracking strategy for a value's class, and how
 * that choice decides whether a server holder sends a field to a client copy. registerFunctions
 * stores each test method under its path, and register later binds the same path to a test that
 * refers to the function only by key, so registerFunctions has to run first. Each test gathers
 * failure messages in a list and hands them to report, which either succeeds or fails once with
 * every message. Strategy registration changes global state shared by all tests, so it is guarded
 * by static flags inside blocks synchronized on this class, making it run once per game run.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.syncdata.IContentVersion;
import com.lowdragmc.lowdraglib2.syncdata.accessor.readonly.ValueIOSerializableReadOnlyAccessor;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.syncdata.mark.IMarkStrategy;
import com.lowdragmc.lowdraglib2.syncdata.mark.MarkStrategies;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.transfer.ResourceStacksResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jetbrains.annotations.NotNull;

/// Decides which values to sync, and when one of them has changed:
/// - Built in strategies cover only resource containers saved the base way; versioned
/// containers get their own strategy, decided by their content version.
/// - A registered strategy decides for its exact class.
/// - Registering replaces earlier lookups, and lower priority numbers win.
/// - A value turning into another class counts as changed.
public final class MarkStrategyGameTest {
    /**
     * Each path is used both as the function's registry name and as the test's id, so one constant
     * ties a test to its function.
     */
    private static final String BUILT_IN_STRATEGIES_TAKE_ONLY_CONTAINERS_SAVED_THE_BASE_WAY_PATH = "mark_strategy_built_in_strategies_take_only_containers_saved_the_base_way";
    private static final String CONTENT_VERSION_DECIDES_WHETHER_A_VALUE_CHANGED_PATH = "mark_strategy_content_version_decides_whether_a_value_changed";
    private static final String REGISTERED_STRATEGY_DECIDES_FOR_ITS_CLASS_PATH = "mark_strategy_registered_strategy_decides_for_its_class";
    private static final String REGISTERING_REPLACES_EARLIER_LOOKUPS_AND_LOWER_PRIORITIES_WIN_PATH = "mark_strategy_registering_replaces_earlier_lookups_and_lower_priorities_win";
    private static final String A_VALUE_TURNING_INTO_ANOTHER_CLASS_COUNTS_AS_CHANGED_PATH = "mark_strategy_a_value_turning_into_another_class_counts_as_changed";

    /**
     * Called from SyncDataGameTests.init, which adds these entries before its deferred register is
     * attached to the bus.
     */
    static void registerFunctions() {
        SyncDataGameTests.registerFunction(BUILT_IN_STRATEGIES_TAKE_ONLY_CONTAINERS_SAVED_THE_BASE_WAY_PATH, MarkStrategyGameTest::builtInStrategiesTakeOnlyContainersSavedTheBaseWay);
        SyncDataGameTests.registerFunction(CONTENT_VERSION_DECIDES_WHETHER_A_VALUE_CHANGED_PATH, MarkStrategyGameTest::contentVersionDecidesWhetherAValueChanged);
        SyncDataGameTests.registerFunction(REGISTERED_STRATEGY_DECIDES_FOR_ITS_CLASS_PATH, MarkStrategyGameTest::registeredStrategyDecidesForItsClass);
        SyncDataGameTests.registerFunction(REGISTERING_REPLACES_EARLIER_LOOKUPS_AND_LOWER_PRIORITIES_WIN_PATH, MarkStrategyGameTest::registeringReplacesEarlierLookupsAndLowerPrioritiesWin);
        SyncDataGameTests.registerFunction(A_VALUE_TURNING_INTO_ANOTHER_CLASS_COUNTS_AS_CHANGED_PATH, MarkStrategyGameTest::aValueTurningIntoAnotherClassCountsAsChanged);
    }

    /**
     * All five tests share one TestData: the "empty" structure with the default limit of 20 ticks.
     */
    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        var testData = SyncDataGameTests.defaultTestData(environment, "empty");
        SyncDataGameTests.registerFunctionTest(event, BUILT_IN_STRATEGIES_TAKE_ONLY_CONTAINERS_SAVED_THE_BASE_WAY_PATH, SyncDataGameTests.functionKey(BUILT_IN_STRATEGIES_TAKE_ONLY_CONTAINERS_SAVED_THE_BASE_WAY_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, CONTENT_VERSION_DECIDES_WHETHER_A_VALUE_CHANGED_PATH, SyncDataGameTests.functionKey(CONTENT_VERSION_DECIDES_WHETHER_A_VALUE_CHANGED_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, REGISTERED_STRATEGY_DECIDES_FOR_ITS_CLASS_PATH, SyncDataGameTests.functionKey(REGISTERED_STRATEGY_DECIDES_FOR_ITS_CLASS_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, REGISTERING_REPLACES_EARLIER_LOOKUPS_AND_LOWER_PRIORITIES_WIN_PATH, SyncDataGameTests.functionKey(REGISTERING_REPLACES_EARLIER_LOOKUPS_AND_LOWER_PRIORITIES_WIN_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, A_VALUE_TURNING_INTO_ANOTHER_CLASS_COUNTS_AS_CHANGED_PATH, SyncDataGameTests.functionKey(A_VALUE_TURNING_INTO_ANOTHER_CLASS_COUNTS_AS_CHANGED_PATH), testData);
    }

    /**
     * A holder with three persisted, synced fields: two versioned containers and a plain object
     * saved through a named codec. The constructor puts 4 iron ingots in slot 0 so that one case
     * has a stack to grow in place.
     */
    public static class VersionedHolder extends SyncProbeHolder {
        @Persisted
        @DescSynced
        public final VersionedItems items = new VersionedItems(2);
        @Persisted
        @DescSynced
        public final VersionedTank tank = new VersionedTank(1000);
        /**
         * The annotation names thingCodec below, which supplies the codec for this field.
         */
        @Persisted
        @DescSynced
        @ManagedCodec("thingCodec")
        public VersionedThing thing = new VersionedThing(1);

        public VersionedHolder(ServerLevel level) {
            super(level);
            items.put(0, new ItemStack(Items.IRON_INGOT, 4));
        }

        /**
         * Only value is encoded, as a bare int, so a decoded thing starts with version 0 whatever
         * version the original had.
         */
        private static Codec<VersionedThing> thingCodec() {
            return Codec.INT.xmap(VersionedThing::new, thing -> thing.value);
        }
    }

    /**
     * getContentVersion returns a counter that nothing raises on its own: a case must bump version
     * by hand alongside value, and setting value alone leaves the version unchanged.
     */
    public static class VersionedThing implements IContentVersion {
        public int value;
        public long version;

        public VersionedThing(int value) {
            this.value = value;
        }

        @Override
        public long getContentVersion() {
            return version;
        }
    }

    /**
     * Compares the strategies returned by find by identity, so each check asks whether two classes
     * share the very same strategy object or get none.
     */
    static void builtInStrategiesTakeOnlyContainersSavedTheBaseWay(GameTestHelper helper) {
        var failures = new ArrayList<String>();
        var items = MarkStrategies.find(ItemStacksResourceHandler.class);
        var tank = MarkStrategies.find(FluidStacksResourceHandler.class);
        var version = MarkStrategies.find(SyncProbeHolder.VersionedItems.class);

        // Plain item and fluid containers share one strategy.
        if (items == null || tank != items) {
            failures.add("plain containers got " + items + " and " + tank);
        }
        // A subclass that adds only methods keeps the plain containers' strategy.
        if (MarkStrategies.find(SyncProbeHolder.ExposedItems.class) != items) {
            failures.add("a subclass adding only methods got " + MarkStrategies.find(SyncProbeHolder.ExposedItems.class));
        }
        // The abstract base class of the resource handlers is expected to map to the plain
        // containers' strategy as well.
        if (MarkStrategies.find(ResourceStacksResourceHandler.class) != items) {
            failures.add("the abstract resource stacks handler got " + MarkStrategies.find(ResourceStacksResourceHandler.class));
        }
        // LockableItems and LockableTank save extra state beside their stacks, so a per-slot
        // strategy would miss changes to it and find must return null.
        if (MarkStrategies.find(SyncProbeHolder.LockableItems.class) != null) {
            failures.add("a handler saving extra state got a slot strategy");
        }
        if (MarkStrategies.find(SyncProbeHolder.LockableTank.class) != null) {
            failures.add("a tank saving extra state got a fluid strategy");
        }
        // PassThroughItems reads its slots in its own way, so a slot strategy must not be given to
        // it either.
        if (MarkStrategies.find(SyncChangeDetectionGameTest.PassThroughItems.class) != null) {
            failures.add("a handler reading slots its own way got a slot strategy");
        }
        // The versioned item and fluid containers must share one strategy of their own, which must
        // not be null and must differ from the plain containers' one.
        if (version == null || version == items || version != MarkStrategies.find(SyncProbeHolder.VersionedTank.class)) {
            failures.add("versioned containers got " + version);
        }
        // Values no strategy covers get no strategy.
        if (MarkStrategies.find(String.class) != null) {
            failures.add("a String got a strategy");
        }
        report(helper, failures);
    }

    /**
     * Each case runs through expect on fresh holders, so a change made in one case never carries
     * into the next.
     */
    static void contentVersionDecidesWhetherAValueChanged(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        // A versioned value counts as changed only when its version changes.
        expect(failures, level, "slot set", "items", true, holder -> holder.items.put(1, new ItemStack(Items.DIAMOND)));
        // Extra state saved beside the stacks needs its setter to bump the version,
        // as this one does, or the change is invisible.
        expect(failures, level, "extra state changed through its versioned setter", "items", true, holder -> holder.items.setLocked(true));
        // A stack grown in place doesn't bump the version, so it isn't synced.
        expect(failures, level, "stack grown in place, which the version doesn't count", "items", false, holder -> holder.items.live(0).grow(1));
        // Filling the tank with 100 units of water goes through the tank's own method, which is
        // expected to count as a change.
        expect(failures, level, "tank filled", "tank", true, holder -> holder.tank.fill(Fluids.WATER, 100));
        // A codec field follows its content version too.
        expect(failures, level, "codec field changed with a new version", "thing", true, holder -> {
            holder.thing.value = 7;
            holder.thing.version++;
        });
        // Here value becomes 7 while version stays 0, so the mark still agrees and nothing may be
        // sent, though the saved int differs.
        expect(failures, level, "codec field changed without a new version", "thing", false, holder -> {
            holder.thing.value = 7;
        });
        report(helper, failures);
    }

    /**
     * Builds a server holder and a client holder, sets up the client before applying the change,
     * then calls syncTo, whose boolean tells whether anything was sent. The client therefore
     * starts from the server's untouched state, and what gets sent comes from the change alone.
     */
    private static void expect(List<String> failures, ServerLevel level, String name, String field, boolean synced, Consumer<VersionedHolder> change) {
        var server = new VersionedHolder(level);
        server.settle();
        var client = new VersionedHolder(level);
        server.initClient(client);
        change.accept(server);
        boolean sent = server.syncTo(client);
        // A mismatch between sent and expected is reported with the names of the fields that were
        // sent; when both agree on "sent", the client's value of the named field must also equal
        // the server's, and when nothing was expected or sent there is nothing more to compare.
        if (sent != synced) {
            failures.add(name + ": "
                    + (sent ? "synced " + server.syncFieldNames(server.sentChanged) : "not synced"));
        } else if (sent && !client.syncedValue(field).equals(server.syncedValue(field))) {
            failures.add(name + ": client has " + client.syncedValue(field) + ", server " + server.syncedValue(field));
        }
    }

    /**
     * Only counter is written and read, so two instances that differ only in note save the same
     * data.
     */
    public static class Counted implements ValueIOSerializable {
        public int counter;
        /// Not saved, so changing it alone should not sync.
        public String note = "";

        @Override
        public void serialize(ValueOutput output) {
            output.putInt("counter", counter);
        }

        @Override
        public void deserialize(ValueInput input) {
            // A missing key reads back as 0.
            counter = input.getIntOr("counter", 0);
        }
    }

    /// Looked up before any strategy is registered for it.
    public static class Late extends Counted {
    }

    /// Its registered strategy never reports a change.
    public static class Muted extends Counted {
    }

    /// Two strategies answer for it; the lower priority number should win.
    public static class Contested extends Counted {
    }

    /**
     * Holds a Counted and a Muted, both persisted and synced, for checking the registered
     * strategies against real syncs.
     */
    public static class CountedHolder extends SyncProbeHolder {
        @Persisted
        @DescSynced
        public final Counted counted = new Counted();
        @Persisted
        @DescSynced
        public final Muted muted = new Muted();

        public CountedHolder(ServerLevel level) {
            super(level);
        }
    }

    /// Matches its exact class only, so subclasses aren't covered.
    private record CounterStrategy(Class<?> type, boolean everChanges) implements IMarkStrategy<Counted, Integer> {
        /**
         * Uses ==, so a strategy for Counted does not cover Late, Muted or Contested, even though
         * they extend it.
         */
        @Override
        public boolean test(Class<?> type) {
            return type == this.type;
        }

        /**
         * The mark is the counter at the moment it was taken; areDifferent then compares it to the
         * current counter, so note never takes part. Example: mark 0, counter set to 5, and with
         * everChanges true the value counts as changed.
         */
        @Override
        public @NotNull Integer obtainManagedMark(@NotNull Counted value) {
            return value.counter;
        }

        @Override
        public boolean areDifferent(@NotNull Integer managedMark, @NotNull Counted value) {
            // managedMark is unboxed here, so the comparison is numeric rather than by reference.
            // When everChanges is false this always returns false, whatever the counter holds.
            return everChanges && managedMark != value.counter;
        }
    }

    /**
     * Kept as constants so later lookups can be checked against these exact instances.
     */
    private static final CounterStrategy LATE = new CounterStrategy(Late.class, true);
    private static final CounterStrategy PREFERRED = new CounterStrategy(Contested.class, true);
    /**
     * registered guards registerCounterStrategy, and lateRegistered guards the registrations made
     * inside registeringReplacesEarlierLookupsAndLowerPrioritiesWin.
     */
    private static boolean registered;
    private static boolean lateRegistered;

    /**
     * Registers strategies for Counted and Muted at priority 1000 once only; being static and
     * synchronized, it locks the class object, the same monitor used by the block in the lookup
     * test.
     */
    private static synchronized void registerCounterStrategy() {
        if (registered) return;
        registered = true;
        MarkStrategies.register(new CounterStrategy(Counted.class, true), 1000);
        MarkStrategies.register(new CounterStrategy(Muted.class, false), 1000);
    }

    /**
     * Uses CountedHolder, whose Counted and Muted fields get the strategies registered just above.
     */
    static void registeredStrategyDecidesForItsClass(GameTestHelper helper) {
        registerCounterStrategy();
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        var server = new CountedHolder(level);
        server.settle();
        var client = new CountedHolder(level);
        server.initClient(client);

        // A change the strategy leaves out is not synced.
        server.counted.note = "only in memory";
        if (server.syncTo(client)) {
            failures.add("a change the strategy leaves out was synced");
        }
        // A change it tracks is synced.
        server.counted.counter = 5;
        // The mark holds 0 and the counter is now 5, so areDifferent is true: the field must be
        // sent and the client must read 5.
        if (!server.syncTo(client) || client.counted.counter != 5) {
            failures.add("the counter was not synced, client has " + client.counted.counter);
        }
        // A strategy that never reports a change wins over what the value saves.
        server.muted.counter = 5;
        // The Muted strategy never reports a change, so even though the saved counter is now 5,
        // nothing may be sent.
        if (server.syncTo(client)) {
            failures.add("the registered strategy was passed over for what the value saves");
        }
        report(helper, failures);
    }

    /**
     * Only the first run makes the registrations, inside the lock; any later run only repeats the
     * lookups below, which must still find the same constants.
     */
    static void registeringReplacesEarlierLookupsAndLowerPrioritiesWin(GameTestHelper helper) {
        var failures = new ArrayList<String>();
        synchronized (MarkStrategyGameTest.class) {
            if (!lateRegistered) {
                lateRegistered = true;
                // Nothing registered for it yet, so look it up now, before it gets one.
                if (MarkStrategies.find(Late.class) != null) {
                    failures.add("a class nobody registered for got a strategy");
                }
                // Registering must replace the lookup made above.
                MarkStrategies.register(LATE, 1000);
                // Of two strategies for the same class, the lower priority number should win.
                MarkStrategies.register(new CounterStrategy(Contested.class, false), 500);
                MarkStrategies.register(PREFERRED, 100);
            }
        }
        // The cast to Object turns this into a plain reference check between whatever find returns
        // and the registered constant.
        if ((Object) MarkStrategies.find(Late.class) != LATE) {
            failures.add("a lookup made before the registration stayed: " + MarkStrategies.find(Late.class));
        }
        if ((Object) MarkStrategies.find(Contested.class) != PREFERRED) {
            failures.add("the higher priority number won: " + MarkStrategies.find(Contested.class));
        }
        report(helper, failures);
    }

    /**
     * Works on the accessor directly: a mark is taken from a one-slot plain item handler and then
     * compared with a LockableItems, a different class.
     */
    static void aValueTurningIntoAnotherClassCountsAsChanged(GameTestHelper helper) {
        var failures = new ArrayList<String>();
        var accessor = new ValueIOSerializableReadOnlyAccessor();
        Object mark = accessor.obtainManagedMark(new ItemStacksResourceHandler(1));
        var other = new SyncProbeHolder.LockableItems(1);
        // It is no longer the class it was compared against, so no mark could have
        // agreed.
        if (!accessor.areDifferent(mark, other)) {
            failures.add("a value compared another way looked unchanged");
        }
        // The test expects updateMark to return a new mark when the value differs and null when it
        // doesn't, so a second call with the new mark and the same value must give null.
        Object next = accessor.updateMark(mark, other);
        if (next == null) {
            failures.add("a value compared another way got no new mark");
        } else if (accessor.updateMark(next, other) != null) {
            failures.add("an unchanged value got a new mark after switching");
        }
        report(helper, failures);
    }

    /**
     * Fails once, with the count and every message on its own line, so one run shows all failed
     * checks instead of only the first.
     */
    private static void report(GameTestHelper helper, List<String> failures) {
        if (failures.isEmpty()) {
            helper.succeed();
        } else {
            helper.fail(failures.size() + " failed:\n" + String.join("\n", failures));
        }
    }
}
