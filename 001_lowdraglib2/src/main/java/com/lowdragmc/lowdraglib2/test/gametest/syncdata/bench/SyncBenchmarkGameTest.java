/*
 * Registers four opt-in game tests that benchmark synced data and write their results through
 * SyncBenchReport. They are a per-holder micro benchmark over every profile, a paced macro run of
 * live block entities beside the async thread, a wire-size measurement of captured sync packets,
 * and a timing of attaching and detaching async logics. Nothing is registered, and each test body
 * just succeeds, unless the `ldlib2.syncBench` property is true. The micro, wire and lifecycle
 * tests do all their work in one call, while the macro test spreads its phases over paced server
 * ticks through MacroRun. Thread CPU and allocation figures come from the shared ThreadMXBean,
 * with async threads found by name prefix.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.async.AsyncThreadData;
import com.lowdragmc.lowdraglib2.async.IAsyncLogic;
import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntities;
import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntity;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncDataGameTests;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncProbeHolder;

import io.netty.buffer.Unpooled;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;

/// The synced data benchmarks, enabled with the `ldlib2.syncBench` system property.
public final class SyncBenchmarkGameTest {
    /**
     * Each path names both a registered function and its test, so registerFunctions and register
     * must use the same constant for a test to find its body.
     */
    private static final String CHANGE_DETECTION_AND_SENDING_PATH = "sync_bench_change_detection_and_sending";
    private static final String LIVE_BLOCK_ENTITIES_PATH = "sync_bench_live_block_entities";
    private static final String WIRE_SIZE_PATH = "sync_bench_wire_size";
    private static final String ASYNC_ATTACH_AND_DETACH_PATH = "sync_bench_async_attach_and_detach";

    /// Registers the benchmark functions; does nothing unless the benchmarks are enabled.
    public static void registerFunctions() {
        // Without the property no function is registered, matching register, which then registers
        // no tests either.
        if (!ENABLED) return;
        SyncDataGameTests.registerFunction(CHANGE_DETECTION_AND_SENDING_PATH, SyncBenchmarkGameTest::changeDetectionAndSending);
        SyncDataGameTests.registerFunction(LIVE_BLOCK_ENTITIES_PATH, SyncBenchmarkGameTest::liveBlockEntities);
        SyncDataGameTests.registerFunction(WIRE_SIZE_PATH, SyncBenchmarkGameTest::wireSize);
        SyncDataGameTests.registerFunction(ASYNC_ATTACH_AND_DETACH_PATH, SyncBenchmarkGameTest::asyncAttachAndDetach);
    }

    /// The benchmarks run alone, one per batch, each with its own environment.
    public static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        if (!ENABLED) return;
        // Each call gets its own batch, named by the second argument, and a tick limit. The macro
        // run needs 540 ticks of phases, so 1200 leaves room, while the other tests finish in one
        // call.
        registerAlone(event, CHANGE_DETECTION_AND_SENDING_PATH, "syncbench_1_micro", 20);
        registerAlone(event, LIVE_BLOCK_ENTITIES_PATH, "syncbench_2_macro", 1200);
        registerAlone(event, ASYNC_ATTACH_AND_DETACH_PATH, "syncbench_3_lifecycle", 20);
        registerAlone(event, WIRE_SIZE_PATH, "syncbench_4_wire", 20);
    }

    private static void registerAlone(RegisterGameTestsEvent event, String path, String batch, int maxTicks) {
        // A fresh, empty AllOf environment is created per batch, keyed by the batch name.
        var environment = event.registerEnvironment(LDLib2.id(batch), new TestEnvironmentDefinition.AllOf());
        SyncDataGameTests.registerFunctionTest(
            event,
            path,
            SyncDataGameTests.functionKey(path),
            SyncDataGameTests.testData(environment, "empty", maxTicks)
        );
    }

    /// The benchmarks run only with `-Dldlib2.syncBench=true`.
    private static final boolean ENABLED = Boolean.getBoolean("ldlib2.syncBench");

    /// Holders per profile in the micro benchmark, set with `ldlib2.syncBench.holders`.
    private static final int HOLDERS = Integer.getInteger("ldlib2.syncBench.holders", 2000);
    /**
     * The micro benchmark runs 1.5 s of warmup, then seven rounds of at least 250 ms each. An odd
     * round count gives median a true middle element (index 3 of 7).
     */
    private static final long WARMUP_NANOS = 1_500_000_000L;
    private static final long ROUND_NANOS = 250_000_000L;
    private static final int ROUNDS = 7;

    /**
     * The macro formation is 16x8x16 = 2048 block entities, and with every fourth one active, 512
     * of them work. TICK_NANOS is 50 ms, the interval for 20 ticks per second.
     */
    private static final int GRID_X = 16;
    private static final int GRID_Y = 8;
    private static final int GRID_Z = 16;
    private static final int ACTIVE_EVERY = 4;
    private static final long TICK_NANOS = 50_000_000L;

    /**
     * When this bean is also a com.sun.management.ThreadMXBean, allocation readings are available;
     * otherwise they read as zero or as an empty map.
     */
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /// ### Change detection and sending
    /// Per holder and period cost of syncing every profile, once idle and once with the
    /// profile's work applied each period. The report is rewritten after every profile.
    static void changeDetectionAndSending(GameTestHelper helper) {
        if (!ENABLED) { helper.succeed(); return; }
        var level = helper.getLevel();
        var rows = new ArrayList<SyncBenchReport.MicroRow>();
        // Each profile adds two rows, idle first and then active, and the report receives the
        // whole list gathered so far each time.
        for (var profile : SyncBenchProfiles.ALL) {
            rows.add(measure(profile, level, false));
            rows.add(measure(profile, level, true));
            SyncBenchReport.micro(HOLDERS, rows);
        }
        helper.succeed();
    }

    /// Measures one profile: creates [#HOLDERS] holders, warms up, then times [#ROUNDS] rounds
    /// and reports time, allocation, packets and persistence notices per holder period.
    private static <H extends SyncProbeHolder> SyncBenchReport.MicroRow measure(SyncBenchProfiles.Profile<H> profile, ServerLevel level, boolean active) {
        // Warm up on throwaway holders before timing storage init.
        for (int i = 0; i < 50; i++) profile.create(level).getRootStorage().getSyncFields();

        // Only holder creation and the getSyncFields call fall inside the init timer.
        var holders = new ArrayList<H>(HOLDERS);
        long initStart = System.nanoTime();
        for (int i = 0; i < HOLDERS; i++) {
            var holder = profile.create(level);
            holder.getRootStorage().getSyncFields();
            holders.add(holder);
        }
        long initNanos = System.nanoTime() - initStart;
        // settle runs after the init timer stops and before any period, so it is outside every
        // measurement.
        holders.forEach(SyncProbeHolder::settle);

        // A one-element array lets the lambda advance the period counter. Each period number p is
        // passed to the work so it can vary per period. In idle mode no work is applied, so
        // sync(false) runs with nothing changed by the benchmark.
        var period = new int[1];
        Runnable runPeriod = () -> {
            int p = period[0]++;
            for (var holder : holders) {
                if (active) profile.work().apply(holder, p);
                holder.sync(false);
            }
        };

        // Warm up so the rounds measure steady state, then reset the counters.
        long warmupEnd = System.nanoTime() + WARMUP_NANOS;
        do runPeriod.run(); while (System.nanoTime() < warmupEnd);
        // Zeroing the holders' counters here means packets, bytes and notices cover only the timed
        // rounds, matching the period total they are later divided by.
        for (var holder : holders) {
            holder.packets = 0;
            holder.payloadBytes = 0;
            holder.persistenceNotices = 0;
        }

        var nanos = new double[ROUNDS];
        var allocs = new double[ROUNDS];
        long periods = 0;
        for (int round = 0; round < ROUNDS; round++) {
            // Allocation is read for the current thread only, so it counts what this thread
            // allocates while syncing. Without the com.sun bean both readings are 0, and so is
            // every alloc figure.
            long alloc = allocatedBytes();
            long start = System.nanoTime();
            int roundPeriods = 0;
            do {
                runPeriod.run();
                roundPeriods++;
            } while (System.nanoTime() - start < ROUND_NANOS);
            // This is time per holder period. For example, a 250 ms round of 10 periods over 2000
            // holders gives 250,000,000 / 20,000 = 12,500 ns. A round always runs at least one
            // period and stops at the first check past 250 ms, so the measured end time is used,
            // not the target.
            double holderPeriods = (double) roundPeriods * HOLDERS;
            nanos[round] = (System.nanoTime() - start) / holderPeriods;
            allocs[round] = (allocatedBytes() - alloc) / holderPeriods;
            periods += roundPeriods;
        }
        long packets = 0;
        long bytes = 0;
        long notices = 0;
        for (var holder : holders) {
            packets += holder.packets;
            bytes += holder.payloadBytes;
            notices += holder.persistenceNotices;
        }
        // Packets and notices are averaged per holder period across all rounds. Bytes are averaged
        // per packet instead, and that figure is 0 when nothing was sent, which avoids dividing by
        // zero.
        double holderPeriods = (double) periods * HOLDERS;
        Arrays.sort(nanos);
        // After the sort, index 0 is the fastest round and ROUNDS - 1 the slowest; allocs stays
        // unsorted because median sorts its own copy. initNanos / 1000 / HOLDERS gives
        // microseconds per holder.
        return new SyncBenchReport.MicroRow(
            profile.name(), profile.fields(), active,
            median(nanos), nanos[0], nanos[ROUNDS - 1],
            median(allocs),
            packets / holderPeriods,
            packets == 0 ? 0 : (double) bytes / packets,
            notices / holderPeriods,
            initNanos / 1000.0 / HOLDERS);
    }

    /// ### Macro: live block entities with the async thread
    /// A 16x8x16 block formation holds a block entity per block; every fourth one works
    /// (progress and energy change every tick, an output slot every 20 ticks). Phases with sync
    /// on and off alternate, so their difference is the cost of synced data.
    static void liveBlockEntities(GameTestHelper helper) {
        if (!ENABLED) { helper.succeed(); return; }
        var level = helper.getLevel();
        var positions = new ArrayList<BlockPos>();
        // Local positions run 2..17 in x and z and 2..9 in y. Because z varies fastest, the list
        // index is (x*8+y)*16+z.
        for (int x = 0; x < GRID_X; x++) for (int y = 0; y < GRID_Y; y++) for (int z = 0; z < GRID_Z; z++) {
            positions.add(helper.absolutePos(new BlockPos(x + 2, y + 2, z + 2)));
        }

        long placeStart = System.nanoTime();
        // This timer spans only the setBlock calls for all positions.
        for (var pos : positions) level.setBlock(pos, SyncBenchBlock.BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        long placeNanos = System.nanoTime() - placeStart;

        var all = new ArrayList<SyncBenchBlockEntity>();
        var active = new ArrayList<SyncBenchBlockEntity>();
        // Activity is chosen by index in positions, not by how many block entities were found.
        // With GRID_Z = 16, an index is a multiple of 4 exactly when local z is 0, 4, 8 or 12. A
        // position without a SyncBenchBlockEntity is skipped entirely.
        for (int i = 0; i < positions.size(); i++) {
            if (level.getBlockEntity(positions.get(i)) instanceof SyncBenchBlockEntity be) {
                all.add(be);
                if (i % ACTIVE_EVERY == 0) active.add(be);
            }
        }
        var run = new MacroRun(AsyncThreadData.getOrCreate(level), all);

        // Pace the ticks to 20 per second, parking the thread instead of spinning.
        long[] nextTick = {System.nanoTime()};
        helper.onEachTick(() -> {
            // Work is applied before onTick advances, so it sees the current tick number, starting
            // at 0.
            for (var be : active) be.work(run.tick);
            // On the call that ends the last phase, the report is built, the formation is cleared
            // with its removal timed, and the test succeeds without pacing.
            if (run.onTick()) {
                var lines = run.report(positions.size(), active.size(), placeNanos);
                long removeStart = System.nanoTime();
                for (var pos : positions) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                lines.add("removing all " + positions.size() + " block entities: "
                    + ms(System.nanoTime() - removeStart) + " ms");
                SyncBenchReport.section("macro", "Macro: live block entities with the async thread", lines);
                helper.succeed();
                return;
            }
            // The deadline advances by 50 ms each tick. When the server falls behind, it resets to
            // now instead of piling up a debt, so late ticks never cause a burst of unpaced ones.
            // The loop parks again because parkNanos can return early.
            nextTick[0] += TICK_NANOS;
            if (nextTick[0] < System.nanoTime()) nextTick[0] = System.nanoTime();
            long wait;
            while ((wait = nextTick[0] - System.nanoTime()) > 0) LockSupport.parkNanos(wait);
        });
    }

    private static final class MacroRun {
        /**
         * There are nine phases totalling 540 ticks (27 s at 20 per second). A 60-tick warmup with
         * sync on comes first, then four pairs, each a 20-tick unmeasured settle followed by a
         * 100-tick measured phase with the same setting, alternating off, on, off, on. The three
         * arrays are indexed together and must stay the same length.
         */
        private static final int[] PHASE_TICKS = {60, 20, 100, 20, 100, 20, 100, 20, 100};
        private static final boolean[] PHASE_SYNC = {true, false, false, true, true, false, false, true, true};
        private static final boolean[] PHASE_MEASURED = {false, false, true, false, true, false, true, false, true};

        private final AsyncThreadData asyncData;
        private final List<SyncBenchBlockEntity> blockEntities;

        /**
         * tick counts calls to onTick. phase is -1 until the first call, and phaseEnd starts at 0,
         * so that first call opens phase 0.
         */
        private long tick;
        private int phase = -1;
        private long phaseEnd;

        /**
         * Snapshots taken by startPhase and read back by finishPhase to form per-phase
         * differences.
         */
        private long cpuStart;
        private long timeStart;
        private long periodStart;
        private long setChangedStart;
        private long setChangedNanosStart;
        private Map<Long, Long> asyncStart = Map.of();
        private Map<Long, Long> asyncAllocStart = Map.of();

        /**
         * Totals over measured phases. Wall seconds and server CPU are split by sync on and off,
         * while async CPU, allocation, periods and setChanged figures are gathered only in on
         * phases.
         */
        private double onSeconds;
        private double offSeconds;
        private long onCpu;
        private long offCpu;
        private long asyncNanos;
        private long asyncAlloc;
        private long periods;
        private long setChanged;
        private long setChangedNanos;

        private MacroRun(AsyncThreadData asyncData, List<SyncBenchBlockEntity> blockEntities) {
            this.asyncData = asyncData;
            this.blockEntities = blockEntities;
        }

        /// @return whether every phase is done
        private boolean onTick() {
            // A phase changes on the call where tick reaches phaseEnd. The finished phase is
            // closed if it was measured, sync is switched on every block entity, and the new end
            // is set from the current tick. For example, phase 0 opens at tick 0 and ends at 60,
            // phase 1 runs to 80, and phase 2 runs to 180.
            if (tick == phaseEnd) {
                if (phase >= 0 && PHASE_MEASURED[phase]) finishPhase();
                phase++;
                if (phase == PHASE_TICKS.length) return true;
                for (var be : blockEntities) be.syncEnabled = PHASE_SYNC[phase];
                phaseEnd = tick + PHASE_TICKS[phase];
                if (PHASE_MEASURED[phase]) startPhase();
            }
            tick++;
            return false;
        }

        /**
         * Server CPU and wall time are read last here and first in finishPhase, so the cost of
         * walking all threads for the async readings stays outside the measured window.
         */
        private void startPhase() {
            asyncStart = SyncBenchmarkGameTest.asyncThreadCpu();
            asyncAllocStart = SyncBenchmarkGameTest.asyncThreadAllocation();
            periodStart = asyncData.getPeriodID();
            setChangedStart = SyncBenchBlockEntity.SET_CHANGED_CALLS.get();
            setChangedNanosStart = SyncBenchBlockEntity.SET_CHANGED_NANOS.get();
            timeStart = System.nanoTime();
            cpuStart = THREADS.getCurrentThreadCpuTime();
        }

        /**
         * Off phases record only server CPU and wall time, because the report derives the cost of
         * sync from the on-minus-off difference. Async counters are summed per thread id, and a
         * thread first seen during the phase counts from 0, that is, with its whole cumulative
         * total.
         */
        private void finishPhase() {
            long cpu = THREADS.getCurrentThreadCpuTime() - cpuStart;
            double seconds = (System.nanoTime() - timeStart) / 1e9;
            if (!PHASE_SYNC[phase]) {
                offCpu += cpu;
                offSeconds += seconds;
                return;
            }
            onCpu += cpu;
            onSeconds += seconds;
            var alloc = SyncBenchmarkGameTest.asyncThreadAllocation();
            for (var e : alloc.entrySet()) asyncAlloc += e.getValue() - asyncAllocStart.getOrDefault(e.getKey(), 0L);
            var cpus = SyncBenchmarkGameTest.asyncThreadCpu();
            for (var e : cpus.entrySet()) asyncNanos += e.getValue() - asyncStart.getOrDefault(e.getKey(), 0L);
            periods += asyncData.getPeriodID() - periodStart;
            setChanged += SyncBenchBlockEntity.SET_CHANGED_CALLS.get() - setChangedStart;
            setChangedNanos += SyncBenchBlockEntity.SET_CHANGED_NANOS.get() - setChangedNanosStart;
        }

        /**
         * syncNanosPerSecond is server CPU nanoseconds per wall second with sync, minus the same
         * without it. Dividing by 1e6 gives ms per second; dividing by 1e7 gives a percentage of
         * the 1,000 ms that 20 ticks of 50 ms allow. For example, 5,000,000 ns/s is 5 ms per
         * second, or 0.5%.
         */
        private List<String> report(int total, int active, long placeNanos) {
            var lines = new ArrayList<String>();
            double syncNanosPerSecond = onCpu / onSeconds - offCpu / offSeconds;
            lines.add(total + " block entities in a " + GRID_X + "x" + GRID_Y + "x" + GRID_Z
                + " block, every " + ACTIVE_EVERY + "th one working (" + active
                + "): progress and energy change every tick, an output slot every 20 ticks. "
                + "No player is watching, so this is what loaded but unwatched machines cost");
            lines.add("placing them: " + ms(placeNanos) + " ms ("
                + SyncBenchReport.fmt(placeNanos / 1000.0 / total) + " us each, includes storage init and attaching to the async thread)");
            lines.add("measured " + SyncBenchReport.fmt(onSeconds) + " s with sync on and "
                + SyncBenchReport.fmt(offSeconds) + " s with it off, alternating, at "
                + "20 ticks per second");
            // Async CPU nanoseconds per on-second, divided by 1e7, is the percentage of one core.
            // The per-block-entity figure divides by at least one period and by all placed
            // entities, not only active ones.
            lines.add("async thread: " + SyncBenchReport.fmt(asyncNanos / 1e7 / onSeconds) + "% of a core; "
                + SyncBenchReport.fmt(periods / onSeconds) + " periods per second (target "
                + "20); "
                + SyncBenchReport.fmt(asyncNanos / 1000.0 / Math.max(1, periods) / total) + " us per block entity per period; allocates "
                + SyncBenchReport.fmt(asyncAlloc / 1e6 / onSeconds) + " MB per second");
            lines.add("server thread: " + SyncBenchReport.fmt(onCpu / 1e6 / onSeconds) + " ms CPU per second with sync, "
                + SyncBenchReport.fmt(offCpu / 1e6 / offSeconds) + " without = "
                + SyncBenchReport.fmt(syncNanosPerSecond / 1e6) + " ms per second spent on sync ("
                + SyncBenchReport.fmt(syncNanosPerSecond / 1e7) + "% of the tick budget)");
            // The time per setChanged call is guarded against zero calls, and the per-working
            // figure divides by the active count only.
            lines.add("setChanged from persistence notices: " + SyncBenchReport.fmt(setChanged / onSeconds) + " per second, "
                + SyncBenchReport.fmt(setChanged == 0 ? 0 : setChangedNanos / 1000.0 / setChanged) + " us each, "
                + SyncBenchReport.fmt(setChangedNanos / 1e6 / onSeconds) + " ms per second; "
                + SyncBenchReport.fmt(setChanged / onSeconds / active) + " per working block entity per second");
            return lines;
        }
    }

    /// ### Wire size of sync packets
    /// The bytes one block entity update costs before compression, sent as single packets and
    /// batched, using updates captured from real `sync` calls on fresh block entities.
    static void wireSize(GameTestHelper helper) {
        if (!ENABLED) { helper.succeed(); return; }
        var level = helper.getLevel();
        var lines = new ArrayList<String>();
        lines.add("bytes per block entity update before compression, which the game applies to packets of "
            + "256 bytes and more; framing counted as packet id, channel id, frame length and compression marker");

        // Three update counts, each with and without the output slot, give six lines, and each
        // line uses its own freshly captured updates.
        for (int perChunk : new int[]{1, 8, 64}) {
            for (boolean container : new boolean[]{false, true}) {
                var updates = captureUpdates(helper, perChunk, container);
                long single = 0;
                // Each update is first costed as its own packet. The same updates are then packed
                // with a limit of 256 * 1024 passed to pack and costed again, and single / batched
                // says how many times smaller batching is.
                for (var update : updates) single += wireBytes(level, SPacketAutoSyncBlockEntity.CODEC, update, SPacketAutoSyncBlockEntity.ID);
                long batched = 0;
                var entries = updates.stream().map(SPacketAutoSyncBlockEntities.Entry::of).toList();
                for (var packet : SPacketAutoSyncBlockEntities.pack(entries, 256 * 1024)) {
                    batched += wireBytes(level, SPacketAutoSyncBlockEntities.CODEC, packet, SPacketAutoSyncBlockEntities.ID);
                }
                lines.add(perChunk + " updates in a chunk, " + (container ? "progress, energy and an output slot" : "progress and energy")
                    + ": " + SyncBenchReport.fmt((double) single / updates.size()) + " B each as single packets, "
                    + SyncBenchReport.fmt((double) batched / updates.size()) + " B batched ("
                    + SyncBenchReport.fmt((double) single / batched) + "x smaller)");
            }
        }
        SyncBenchReport.section("wire", "Wire size of sync packets", lines);
        helper.succeed();
    }

    private static List<SPacketAutoSyncBlockEntity> captureUpdates(GameTestHelper helper, int count, boolean container) {
        var level = helper.getLevel();
        var updates = new ArrayList<SPacketAutoSyncBlockEntity>();
        // The static listener collects every packet sent through it during the loop. The finally
        // clears it, so syncs after this method, even after an exception, are not added to this
        // list.
        SyncBenchBlockEntity.packetListener = updates::add;
        try {
            // Each block entity starts with all fields clean, so only the work's changes are sent.
            for (int i = 0; i < count; i++) {
                // Positions fill rows of 16 along x starting at local y 10, so 64 updates use y 10
                // to 13. These block entities are never placed in the level; they are only given
                // it with setLevel.
                var be = new SyncBenchBlockEntity(helper.absolutePos(new BlockPos(i % 16, 10 + i / 16, 0)), SyncBenchBlock.BLOCK.defaultBlockState());
                be.setLevel(level);
                for (var ref : be.getSyncStorage().getSyncFields()) ref.clearSyncDirty();
                // Tick 20 is used in the container case, matching the labels below that add an
                // output slot to the changes; tick 1 is labelled as progress and energy only.
                be.work(container ? 20 : 1);
                be.sync(false);
            }
        } finally {
            SyncBenchBlockEntity.packetListener = null;
        }
        return updates;
    }

    private static <T> long wireBytes(ServerLevel level, StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload, Identifier channel) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess(), ConnectionType.NEOFORGE);
        try {
            codec.encode(buf, payload);
            // id is the channel string's character count, which equals its byte count for ASCII
            // identifiers. packet adds one packet-id byte, the channel's VarInt length prefix, the
            // channel and the payload, and the frame adds its own VarInt length and one
            // compression-marker byte. For example, a 20-character channel with a 30-byte payload
            // gives packet = 1 + 1 + 20 + 30 = 52 and a total of 1 + 1 + 52 = 54.
            int id = channel.toString().length();
            int packet = 1 + VarInt.getByteSize(id) + id + buf.readableBytes();
            return VarInt.getByteSize(packet) + 1 + packet;
        } finally {
            // The buffer is released in finally, so a failing encode does not leak it.
            buf.release();
        }
    }

    /// ### Attaching to and detaching from the async thread
    /// Times attaching no-op logics to [AsyncThreadData] and detaching them in random order.
    static void asyncAttachAndDetach(GameTestHelper helper) {
        if (!ENABLED) { helper.succeed(); return; }
        var data = AsyncThreadData.getOrCreate(helper.getLevel());
        var lines = new ArrayList<String>();
        // Each size builds fresh logics, and the detach order is shuffled with a fixed seed, so
        // the order repeats from run to run.
        for (int count : new int[]{2_000, 20_000}) {
            var logics = new ArrayList<IAsyncLogic>(count);
            for (int i = 0; i < count; i++) logics.add(new NoopLogic(i));
            long add = timed(() -> logics.forEach(data::addAsyncLogic));
            Collections.shuffle(logics, new Random(42));
            long remove = timed(() -> logics.forEach(data::removeAsyncLogic));
            lines.add(count + " holders: attach " + ms(add) + " ms (" + SyncBenchReport.fmt(add / 1000.0 / count)
                + " us each), detach in random order " + ms(remove) + " ms ("
                + SyncBenchReport.fmt(remove / 1000.0 / count) + " us each)");
        }
        SyncBenchReport.section("lifecycle", "Lifecycle: attaching to and detaching from the async thread", lines);
        helper.succeed();
    }

    /**
     * As a record, each logic equals only one with the same id, so all logics created here are
     * distinct. asyncTick does nothing, so only the attach and detach bookkeeping is timed.
     */
    private record NoopLogic(int id) implements IAsyncLogic {
        @Override
        public void asyncTick(long periodID) {
        }
    }

    /**
     * Returns the wall time of one run in nanoseconds, including any pause that happens during it.
     */
    private static long timed(Runnable task) {
        long start = System.nanoTime();
        task.run();
        return System.nanoTime() - start;
    }

    /// The async threads' cumulative thread allocation bytes by id.
    private static Map<Long, Long> asyncThreadAllocation() {
        var result = new HashMap<Long, Long>();
        // Only the com.sun.management variant exposes per-thread allocation; otherwise the map
        // stays empty, and async allocation totals stay 0.
        if (THREADS instanceof com.sun.management.ThreadMXBean sun) {
            for (var thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("LDLib Async Thread")) {
                    long bytes = sun.getThreadAllocatedBytes(thread.threadId());
                    // A negative value means the figure is unavailable, for example because the
                    // thread has ended, so that thread is left out.
                    if (bytes >= 0) result.put(thread.threadId(), bytes);
                }
            }
        }
        return result;
    }

    /// The async threads' cumulative CPU time by thread id.
    private static Map<Long, Long> asyncThreadCpu() {
        var result = new HashMap<Long, Long>();
        for (var thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("LDLib Async Thread")) {
                long cpu = THREADS.getThreadCpuTime(thread.threadId());
                // getThreadCpuTime returns -1 when CPU time measurement is disabled or the thread
                // is no longer alive, and such threads are left out.
                if (cpu >= 0) result.put(thread.threadId(), cpu);
            }
        }
        return result;
    }

    private static long allocatedBytes() {
        return THREADS instanceof com.sun.management.ThreadMXBean sun
            ? sun.getCurrentThreadAllocatedBytes()
            : 0;
    }

    /**
     * Works on a copy, so the caller's array order is untouched. For an odd length such as 7 it
     * returns index 3, the true middle; for an even length it returns the upper of the two middle
     * values.
     */
    private static double median(double[] values) {
        var sorted = values.clone();
        Arrays.sort(sorted);
        return sorted[sorted.length / 2];
    }

    /**
     * Converts nanoseconds to milliseconds before formatting, so 2,500,000 ns becomes 2.5.
     */
    private static String ms(long nanos) {
        return SyncBenchReport.fmt(nanos / 1e6);
    }
}
