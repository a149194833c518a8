package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.async.AsyncThreadData;
import com.lowdragmc.lowdraglib2.async.IAsyncLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/// [AsyncThreadData] in a running game: a logic added twice runs twice
/// per period until removed as often, and a failing period task
/// leaves the others and the next periods running.
public final class AsyncThreadDataGameTest {

    private static final String LOGIC_RUNS_ONCE_PER_ADD_UNTIL_REMOVED_AS_OFTEN_PATH = "async_thread_data_logic_runs_once_per_add_until_removed_as_often";

    private static final String FAILING_PERIOD_TASK_LEAVES_THE_OTHERS_AND_THE_NEXT_PERIODS_PATH = "async_thread_data_failing_period_task_leaves_the_others_and_the_next_periods";

    /**
     * The length of one wait step: 250 ms.
     */
    private static final long PERIODS_NANOS = 250_000_000L;

    /**
     * The time limit for each step, 5 s. The timer restarts whenever a step completes.
     */
    private static final long GIVE_UP_NANOS = 5_000_000_000L;

    /**
     * Every tick is padded to at least 2 ms, so the 12000-tick limit spans at least 24 s.
     */
    private static final long TICK_NANOS = 2_000_000L;

    static void registerFunctions() {
        SyncDataGameTests.registerFunction(LOGIC_RUNS_ONCE_PER_ADD_UNTIL_REMOVED_AS_OFTEN_PATH, AsyncThreadDataGameTest::logicRunsOncePerAddUntilRemovedAsOften);
        SyncDataGameTests.registerFunction(FAILING_PERIOD_TASK_LEAVES_THE_OTHERS_AND_THE_NEXT_PERIODS_PATH, AsyncThreadDataGameTest::failingPeriodTaskLeavesTheOthersAndTheNextPeriods);
    }

    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        // These tests run in an environment of their own.
        environment = event.registerEnvironment(
            LDLib2.id("syncdata_async_thread"),
            new TestEnvironmentDefinition.AllOf()
        );
        SyncDataGameTests.registerFunctionTest(event, LOGIC_RUNS_ONCE_PER_ADD_UNTIL_REMOVED_AS_OFTEN_PATH, SyncDataGameTests.functionKey(LOGIC_RUNS_ONCE_PER_ADD_UNTIL_REMOVED_AS_OFTEN_PATH), SyncDataGameTests.testData(environment, "empty", 12000));
        SyncDataGameTests.registerFunctionTest(event, FAILING_PERIOD_TASK_LEAVES_THE_OTHERS_AND_THE_NEXT_PERIODS_PATH, SyncDataGameTests.functionKey(FAILING_PERIOD_TASK_LEAVES_THE_OTHERS_AND_THE_NEXT_PERIODS_PATH), SyncDataGameTests.testData(environment, "empty", 12000));
    }

    private static final class CountingLogic implements IAsyncLogic {
        /**
         * The list is synchronized because asyncTick adds to it while the test tick reads it.
         */
        private final List<Long> periods = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void asyncTick(long periodID) {
            periods.add(periodID);
        }

        private List<Long> snapshot() {
            // Copying iterates the list, so it must hold the list's own lock.
            synchronized (periods) {
                return List.copyOf(periods);
            }
        }
    }

    /// Runs the steps in order, one check per tick; each step must be
    /// done within GIVE_UP_NANOS.  Every tick lasts at least
    /// TICK_NANOS.
    private static void inRealTime(GameTestHelper helper, List<BooleanSupplier> steps) {
        var step = new int[1];
        var since = new long[]{System.nanoTime()};
        helper.onEachTick(() -> {
            long now = System.nanoTime();
            // The time-limit check runs before the step, and since is reset only when a step
            // completes, so the limit applies to each step.
            if (now - since[0] >= GIVE_UP_NANOS) {
                helper.fail("step " + step[0] + " never got done");
            } else if (steps.get(step[0]).getAsBoolean()) {
                since[0] = now;
                // The test succeeds after the last step; the return skips the tick padding.
                if (++step[0] == steps.size()) {
                    helper.succeed();
                    return;
                }
            }
            long remaining;
            while ((remaining = now + TICK_NANOS - System.nanoTime()) > 0) {
                LockSupport.parkNanos(remaining);
            }
        });
    }

    /// Counts only the periods observed whole: the first and last one
    /// depend on how the clock was sampled.
    private static Map<Long, Long> runsPerWholePeriod(List<Long> periods) {
        // Counts runs per period ID, then drops the lowest and highest IDs. For example, [7, 7, 8,
        // 8, 9] gives {7=2, 8=2, 9=1}, which trims to {8=2}.
        var runs = periods.stream().collect(Collectors.groupingBy(e -> e, Collectors.counting()));
        if (!runs.isEmpty()) {
            runs.remove(Collections.min(runs.keySet()));
            runs.remove(Collections.max(runs.keySet()));
        }
        return runs;
    }

    static void logicRunsOncePerAddUntilRemovedAsOften(GameTestHelper helper) {
        var data = AsyncThreadData.getOrCreate(helper.getLevel());
        var logic = new CountingLogic();
        data.addAsyncLogic(logic);
        // Added twice, the logic must run twice per period.
        data.addAsyncLogic(logic);
        var mark = new int[1];
        var waitStart = new long[1];
        inRealTime(helper, List.of(
            () -> logic.snapshot().size() >= 10,
            () -> {
                var runs = runsPerWholePeriod(logic.snapshot());
                // An empty map fails too, because at least one whole period is needed for the
                // check to mean anything.
                if (runs.isEmpty() || runs.values().stream().anyMatch(e -> e != 2)) {
                    helper.fail("a logic added twice did not run twice per period: " + runs);
                }
                // Removed once, it must still run once per period…
                data.removeAsyncLogic(logic);
                // Later checks count only runs recorded after this point.
                mark[0] = logic.snapshot().size();
                return true;
            },
            () -> logic.snapshot().size() >= mark[0] + 6,
            () -> {
                var all = logic.snapshot();
                // Only runs after the removal are counted. Trimming drops the period the removal
                // fell in, which may hold both two runs and one.
                var after = all.subList(mark[0], all.size());
                var runs = runsPerWholePeriod(after);
                if (runs.isEmpty() || runs.values().stream().anyMatch(e -> e != 1)) {
                    helper.fail("removed once, the logic should run once per period: " + runs);
                }
                // …and removed a second time, it must stop.
                data.removeAsyncLogic(logic);
                mark[0] = logic.snapshot().size();
                // Given a whole period to run once more; any further
                // run means the loop survived its last removal.
                waitStart[0] = System.nanoTime();
                return true;
            },
            () -> System.nanoTime() - waitStart[0] >= PERIODS_NANOS,
            () -> {
                // One extra run is allowed for a period that was already under way at the removal.
                if (logic.snapshot().size() > mark[0] + 1) {
                    helper.fail("the logic kept running after its last removal: "
                        + logic.snapshot().size() + " runs, " + mark[0] + " before");
                }
                return true;
            }
        ));
    }

    static void failingPeriodTaskLeavesTheOthersAndTheNextPeriods(GameTestHelper helper) {
        var data = AsyncThreadData.getOrCreate(helper.getLevel());
        var ranAfterFailure = new AtomicInteger();
        // Each period this logic submits one failing task and one counting task.
        IAsyncLogic logic = periodID -> {
            // Every period submits a failing task and a counting one.
            AsyncThreadData.periodTask("failing", () -> server -> {
                throw new IllegalStateException("expected by the test");
            });
            AsyncThreadData.periodTask("counting", () -> server -> ranAfterFailure.incrementAndGet());
        };
        data.addAsyncLogic(logic);
        inRealTime(helper, List.of(
            // The counting task must keep running in later periods
            // despite the failing one.
            () -> ranAfterFailure.get() >= 5,
            () -> {
                // The logic is removed so it stops submitting tasks once the test is done.
                data.removeAsyncLogic(logic);
                return true;
            }
        ));
    }
}
