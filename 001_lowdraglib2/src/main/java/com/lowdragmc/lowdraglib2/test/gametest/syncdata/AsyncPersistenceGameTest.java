/*
 * Two game tests that change fields of a bench block entity on the server thread and check, by
 * wall-clock time, how the async thread turns those changes into `setChanged` calls and pending
 * sync state. `registerFunctions` binds each path to its test method, and `register` creates a
 * test for each path under the key `functionKey` derives from it. Each test places the block, then
 * runs a small step machine in `onEachTick`. The machine keeps its state in one-element arrays,
 * because the lambda may only capture effectively final locals. Every test removes the block
 * before it succeeds.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench.SyncBenchBlock;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench.SyncBenchBlockEntity;

import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/// Changes found by the async thread: persisted with few `setChanged`
/// calls, and kept unsent while nobody watches.
public final class AsyncPersistenceGameTest {

    private static final String CHANGES_FOUND_IN_ONE_PERIOD_MARK_THE_BLOCK_ENTITY_CHANGED_ONCE_PATH = "async_persistence_changes_found_in_one_period_mark_the_block_entity_changed_once";

    private static final String UNWATCHED_CHANGES_WAIT_UNSENT_BUT_ARE_PERSISTED_PATH = "async_persistence_unwatched_changes_wait_unsent_but_are_persisted";

    /**
     * 250 ms of wall-clock time between steps; the second test's final step waits twice this, 500
     * ms.
     */
    private static final long PERIODS_NANOS = 250_000_000L;

    /**
     * Upper bound of 5 s for the first `setChanged` call to show up before the test moves on
     * anyway.
     */
    private static final long GIVE_UP_NANOS = 5_000_000_000L;

    /**
     * Minimum length of every tick, 2 ms, enforced by parking at the end of the tick lambda.
     */
    private static final long TICK_NANOS = 2_000_000L;

    static void registerFunctions() {
        SyncDataGameTests.registerFunction(CHANGES_FOUND_IN_ONE_PERIOD_MARK_THE_BLOCK_ENTITY_CHANGED_ONCE_PATH, AsyncPersistenceGameTest::changesFoundInOnePeriodMarkTheBlockEntityChangedOnce);
        SyncDataGameTests.registerFunction(UNWATCHED_CHANGES_WAIT_UNSENT_BUT_ARE_PERSISTED_PATH, AsyncPersistenceGameTest::unwatchedChangesWaitUnsentButArePersisted);
    }

    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        // These tests run in an environment of their own.
        environment = event.registerEnvironment(
            LDLib2.id("syncdata_async_persistence"),
            new TestEnvironmentDefinition.AllOf()
        );
        SyncDataGameTests.registerFunctionTest(event, CHANGES_FOUND_IN_ONE_PERIOD_MARK_THE_BLOCK_ENTITY_CHANGED_ONCE_PATH, SyncDataGameTests.functionKey(CHANGES_FOUND_IN_ONE_PERIOD_MARK_THE_BLOCK_ENTITY_CHANGED_ONCE_PATH), SyncDataGameTests.testData(environment, "empty", 6000));
        SyncDataGameTests.registerFunctionTest(event, UNWATCHED_CHANGES_WAIT_UNSENT_BUT_ARE_PERSISTED_PATH, SyncDataGameTests.functionKey(UNWATCHED_CHANGES_WAIT_UNSENT_BUT_ARE_PERSISTED_PATH), SyncDataGameTests.testData(environment, "empty", 6000));
    }

    static void changesFoundInOnePeriodMarkTheBlockEntityChangedOnce(GameTestHelper helper) {
        var pos = BlockPos.ZERO;
        helper.setBlock(pos, SyncBenchBlock.BLOCK);
        var be = helper.getBlockEntity(pos, SyncBenchBlockEntity.class);
        var step = new int[1];
        // Starts at placement, so step 0 fires on the first tick at least 250 ms later.
        var since = new long[]{System.nanoTime()};
        // Every tick lasts at least TICK_NANOS, giving the async
        // thread real time between the steps.
        helper.onEachTick(() -> {
            long now = System.nanoTime();
            if (step[0] == 0 && now - since[0] >= PERIODS_NANOS) {
                // Zeroed just before the four changes, so only calls made after this point are
                // counted.
                be.setChangedCalls = 0;
                // Four changes in one period: one setChanged call, or
                // two when a period boundary splits them.
                be.tier++;
                be.energy -= 1;
                be.logic.progress++;
                be.logic.working = !be.logic.working;
                step[0] = 1;
                since[0] = now;
            } else if (step[0] == 1 && (be.setChangedCalls > 0 || now - since[0] >= GIVE_UP_NANOS)) {
                // The first setChanged arrived, or waiting gave up.
                step[0] = 2;
                // Restarting the clock here gives a change split off by a period boundary one more
                // period to cause its second call.
                since[0] = now;
            } else if (step[0] == 2 && now - since[0] >= PERIODS_NANOS) {
                // The allowed range is 1 to 2 inclusive: zero means the changes were never
                // persisted, and more than two means the calls were not batched.
                if (be.setChangedCalls < 1 || be.setChangedCalls > 2) {
                    helper.fail("four persisted changes found by the async thread caused "
                        + be.setChangedCalls + " setChanged calls");
                }
                // An explicit markDirty on the server thread must call
                // setChanged exactly once, right away.
                be.setChangedCalls = 0;
                be.markDirty("tier");
                if (be.setChangedCalls != 1) {
                    helper.fail("markDirty on the server thread caused "
                        + be.setChangedCalls + " setChanged calls right away");
                }
                // Replacing the block with air removes the block entity before the test reports
                // success.
                helper.setBlock(pos, Blocks.AIR);
                helper.succeed();
                return;
            }
            // `remaining` is measured from the tick's start time `now`. If the tick's own work
            // took 0.5 ms, the first park asks for about 1.5 ms.
            long remaining;
            // The loop repeats because `parkNanos` may return before the requested time has
            // passed.
            while ((remaining = now + TICK_NANOS - System.nanoTime()) > 0) {
                LockSupport.parkNanos(remaining);
            }
        });
    }

    static void unwatchedChangesWaitUnsentButArePersisted(GameTestHelper helper) {
        var pos = BlockPos.ZERO;
        helper.setBlock(pos, SyncBenchBlock.BLOCK);
        var be = helper.getBlockEntity(pos, SyncBenchBlockEntity.class);
        var step = new int[1];
        var since = new long[]{System.nanoTime()};
        // A change made before the first period.
        be.energy -= 1;
        helper.onEachTick(() -> {
            long now = System.nanoTime();
            if (step[0] == 0 && now - since[0] >= PERIODS_NANOS) {
                // Zeroed at this step, so the counted calls are those made during the following
                // 500 ms.
                be.setChangedCalls = 0;
                be.tier++;
                be.logic.progress++;
                step[0] = 1;
                since[0] = now;
            } else if (step[0] == 1 && now - since[0] >= PERIODS_NANOS * 2) {
                // With nobody watching, the changes must still be
                // persisted, with at most two setChanged calls.
                if (be.setChangedCalls < 1) {
                    helper.fail("changes nobody watched were not persisted");
                }
                if (be.setChangedCalls > 2) {
                    helper.fail("two changes, waiting unsent for ten periods, caused "
                        + be.setChangedCalls + " setChanged calls");
                }
                // Both changed fields must still be waiting to be sent.
                for (String name : new String[]{"tier", "logic"}) {
                    // Looks up the field's sync reference by its key name; an unknown name throws.
                    var ref = syncRef(be, name);
                    // A reference that is still sync-dirty has not been sent yet.
                    if (!ref.isSyncDirty()) {
                        helper.fail(name + " was sent or dropped instead of waiting for a watcher");
                    }
                }
                helper.setBlock(pos, Blocks.AIR);
                helper.succeed();
                return;
            }
            long remaining;
            while ((remaining = now + TICK_NANOS - System.nanoTime()) > 0) {
                LockSupport.parkNanos(remaining);
            }
        });
    }

    /**
     * Linear search of the storage's sync fields for the first key whose name equals `name`; when
     * none matches it throws `IllegalArgumentException` carrying the name.
     */
    private static IRef<?> syncRef(SyncBenchBlockEntity be, String name) {
        for (var ref : be.getSyncStorage().getSyncFields()) {
            if (ref.getKey().getName().equals(name)) return ref;
        }
        throw new IllegalArgumentException(name);
    }
}
