/*
 * Runs a two-client scenario in which the chunk holding a sync test block entity and a bench block
 * entity leaves both players' range. Both block entities are changed while nobody watches, and
 * each player then walks back and must receive the latest values. describe builds one comparable
 * string from the two block entities, and onServer and onClient both feed it, so each sync step
 * compares equal formats. waitsUnsent checks that changes stay queued while the chunk is
 * unwatched, and the rejoin loop keeps its round count in the server context. The steps must run
 * in order, since each relies on the positions, players and values the previous one left.
 */
package com.lowdragmc.lowdraglib2.test.uitest.mp;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncProbeHolder;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncTestBlock;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncTestBlockEntity;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench.SyncBenchBlock;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench.SyncBenchBlockEntity;
import com.lowdragmc.lowdraglib2.uitest.ServerContext;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenario;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenarioOptions;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jetbrains.annotations.Nullable;

@LDLRegister(name = "mp_block_entity_unwatched_sync", group = "ldlib2", registry = "ldlib2:mp_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class MPBlockEntityUnwatchedSyncScenario implements MPScenario {
    /**
     * The two block entities are neighbours along x and share one chunk.
     */
    private static final BlockPos TEST_POS = new BlockPos(40, -60, 40);
    private static final BlockPos BENCH_POS = new BlockPos(41, -60, 40);
    /**
     * Number of per-tick change rounds the rejoin loop runs before it stops.
     */
    private static final int CHANGES_AT_RETURN = 40;

    @Override
    public void configure(MPScenarioOptions options) {
        options.clients("A", "B").tags("mp", "sync");
    }

    /**
     * Either block entity may be absent, which prints "none" for its half. The client flag only
     * lowercases the test label, and the server sets that label in lowercase throughout.
     */
    private static String describe(@Nullable SyncTestBlockEntity test, @Nullable SyncBenchBlockEntity bench,
                                   boolean client) {
        var testPart = test == null ? "none"
                : test.describeSynced() + " label=" + (client ? test.label.toLowerCase() : test.label);
        // Prints tier, energy, progress, working state, the first input and output slot amounts,
        // the output resource and the tank amount, so any synced field that lags shows up as a
        // string mismatch.
        var benchPart = bench == null ? "none"
                : "tier=" + bench.tier +
                " energy=" + bench.energy +
                " progress=" + bench.logic.progress +
                " working=" + bench.logic.working +
                " input=" + bench.importItems.getAmountAsInt(0) +
                " output=" + bench.exportItems.getAmountAsInt(0) + " " + bench.exportItems.getResource(0) +
                " tank=" + bench.tank.getAmountAsInt(0);
        return testPart + " | " + benchPart;
    }

    private static String onServer(ServerContext sc) {
        return describe(sc.blockEntity(TEST_POS, SyncTestBlockEntity.class),
                sc.blockEntity(BENCH_POS, SyncBenchBlockEntity.class), false);
    }

    private static String onClient(TestContext ctx) {
        return describe(ctx.clientBlockEntity(TEST_POS, SyncTestBlockEntity.class),
                ctx.clientBlockEntity(BENCH_POS, SyncBenchBlockEntity.class), true);
    }

    /**
     * True only when each of the two block entities still holds at least one sync field flagged
     * dirty, meaning neither has had all its changes sent yet.
     */
    private static boolean waitsUnsent(ServerContext sc) {
        IRef<?>[] test = sc.blockEntity(TEST_POS, SyncTestBlockEntity.class).getSyncStorage().getSyncFields();
        IRef<?>[] bench = sc.blockEntity(BENCH_POS, SyncBenchBlockEntity.class).getSyncStorage().getSyncFields();
        return Arrays.stream(test).anyMatch(IRef::isSyncDirty)
                && Arrays.stream(bench).anyMatch(IRef::isSyncDirty);
    }

    /**
     * Teleports to an absolute spot at the block entities' height, y -60, with yaw 180 and pitch
     * 0.
     */
    private static void moveTo(ServerContext sc, ServerPlayer player, double x, double z) {
        player.teleportTo(sc.server().overworld(), x, TEST_POS.getY(), z, Set.of(), 180, 0, true);
    }

    private static void moveNear(ServerContext sc, ServerPlayer player) {
        // Puts the player at x 40.5, z 43.5, three blocks past the test block along z.
        moveTo(sc, player, TEST_POS.getX() + 0.5, TEST_POS.getZ() + 3.5);
    }

    @Override
    public void define(MPScenarioBuilder s) {
        s.server("place the block entities and gather the players", sc -> {
                    ServerLevel level = sc.server().overworld();
                    // Stone is laid under both positions before the blocks go in.
                    for (var pos : new BlockPos[]{TEST_POS, BENCH_POS}) {
                        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
                    }
                    level.setBlockAndUpdate(TEST_POS, SyncTestBlock.BLOCK.defaultBlockState());
                    level.setBlockAndUpdate(BENCH_POS, SyncBenchBlock.BLOCK.defaultBlockState());
                    var test = sc.blockEntity(TEST_POS, SyncTestBlockEntity.class);
                    // Seeds the test block entity so that the first sync compares non-default
                    // values.
                    test.counter = 1;
                    test.label = "start";
                    for (ServerPlayer player : sc.players()) {
                        moveNear(sc, player);
                    }
                })
                .syncAll("both clients see the block entities", MPBlockEntityUnwatchedSyncScenario::onServer,
                        MPBlockEntityUnwatchedSyncScenario::onClient)

                // Walk both players away: the chunk leaves their interest
                .server("send everyone away", sc -> {
                    for (ServerPlayer player : sc.players()) {
                        // Each player ends up near x 1040.5, z 1040.5, about a thousand blocks
                        // from the chunk.
                        moveTo(sc, player, TEST_POS.getX() + 1000.5, TEST_POS.getZ() + 1000.5);
                    }
                })
                .allClients("the chunk is dropped", b -> b.timeoutMs(30_000L).waitUntil("the block entities are gone",
                        ctx -> ctx.clientBlockEntity(TEST_POS, SyncTestBlockEntity.class) == null
                                && ctx.clientBlockEntity(BENCH_POS, SyncBenchBlockEntity.class) == null))
                .server("a first change, found unwatched", sc -> {
                    // Small changes are made right after the chunk leaves both players, followed
                    // by ten settle ticks before the bulk changes.
                    var test = sc.blockEntity(TEST_POS, SyncTestBlockEntity.class);
                    test.counter = 2;
                    var bench = sc.blockEntity(BENCH_POS, SyncBenchBlockEntity.class);
                    bench.energy -= 1L;
                })
                .serverSettle(10)
                // setChangedCalls is reset first, so the next wait sees whether these changes get persisted.
                .server("change both while nobody watches", sc -> {
                    sc.blockEntity(BENCH_POS, SyncBenchBlockEntity.class).setChangedCalls = 0;

                    // The test block entity gets a new label, counter, stack, list entry and map
                    // entry in one step, covering several field kinds at once.
                    var test = sc.blockEntity(TEST_POS, SyncTestBlockEntity.class);
                    test.label = "away";
                    test.counter = 3;
                    test.stack = new ItemStack(Items.DIAMOND, 2);
                    test.positions.add(TEST_POS);
                    test.scores.put("away", 1);

                    var bench = sc.blockEntity(BENCH_POS, SyncBenchBlockEntity.class);
                    // The bench gets tier 5, progress 10 and working set, 33 iron ingots in its
                    // first input slot, and 500 units of water inserted into its tank.
                    bench.tier = 5;
                    bench.logic.progress = 10;
                    bench.logic.working = true;
                    bench.importItems.set(0, ItemResource.of(Items.IRON_INGOT), 33);
                    SyncProbeHolder.insert(bench.tank, FluidResource.of(Fluids.WATER), 500);
                })
                .serverSettle(10)
                .serverWaitUntil("the changes are persisted and wait unsent", sc ->
                        sc.blockEntity(BENCH_POS, SyncBenchBlockEntity.class).setChangedCalls > 0
                                && waitsUnsent(sc))
                .server("change them again", sc -> {
                    var test = sc.blockEntity(TEST_POS, SyncTestBlockEntity.class);
                    test.label = "still away";
                    // The two diamonds set earlier grow to five. The label set just above is the
                    // value A's case-insensitive check expects later.
                    test.stack.grow(3);
                    test.scores.put("away", 2);
                    var bench = sc.blockEntity(BENCH_POS, SyncBenchBlockEntity.class);
                    bench.logic.progress = 20;
                    // Puts four gold ingots in the bench's first output slot, which describe
                    // prints along with the resource.
                    bench.exportItems.set(0, ItemResource.of(Items.GOLD_INGOT), 4);
                })
                .serverSettle(10)

                // Bring A back to the chunk: A starts watching again and should receive the latest values.
                .server("bring A back", sc -> moveNear(sc, sc.player("A")))
                // Keep changing both block entities once per tick while A starts watching,
                // until CHANGES_AT_RETURN changes have been made.
                .serverWaitUntil("keep changing while A starts watching", sc -> {
                    // The round count lives in the server context under "changes" and is absent on
                    // the first call, so it starts at 0.
                    int changes = sc.get("changes") == null ? 0 : (int) sc.get("changes");
                    var test = sc.blockEntity(TEST_POS, SyncTestBlockEntity.class);
                    test.counter++;
                    var bench = sc.blockEntity(BENCH_POS, SyncBenchBlockEntity.class);
                    bench.logic.progress++;
                    // Subtracts changes % 2, so the amount drops by one on odd rounds only. Over
                    // rounds 0 to 39 that makes 20 drops, taking 33 iron ingots down to 13.
                    bench.importItems.set(0, bench.importItems.getResource(0),
                            bench.importItems.getAmountAsInt(0) - changes % 2);
                    sc.put("changes", changes + 1);
                    // Stops on the 40th call, when changes is 39. By then the counter has gone
                    // from 3 to 43 and progress from 20 to 60.
                    return changes + 1 >= CHANGES_AT_RETURN;
                })
                .sync("A gets the latest values", "A", MPBlockEntityUnwatchedSyncScenario::onServer,
                        MPBlockEntityUnwatchedSyncScenario::onClient)
                .client("A", "A's copy came through the stream codec", b -> b.step("check the label", ctx -> {
                    // the client's label is compared ignoring case.
                    String label = ctx.clientBlockEntity(TEST_POS, SyncTestBlockEntity.class).label;
                    // The expected label and the actual client label are passed as the check's two
                    // trailing values.
                    ctx.check("label after the changes", label.equalsIgnoreCase("still away"),
                            "still away", label);
                }))
                .server("bring B back", sc -> moveNear(sc, sc.player("B")))
                .sync("B gets the latest values", "B", MPBlockEntityUnwatchedSyncScenario::onServer,
                        MPBlockEntityUnwatchedSyncScenario::onClient)

                .teardownServer("remove the block entities and gather the players", sc -> {
                    ServerLevel level = sc.server().overworld();
                    for (var pos : new BlockPos[]{TEST_POS, BENCH_POS}) {
                        // Clears both blocks and restores grass under them, then sends the players
                        // to x 0.5, z 0.5 at y -60.
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                        level.setBlockAndUpdate(pos.below(), Blocks.GRASS_BLOCK.defaultBlockState());
                    }
                    for (ServerPlayer player : sc.players()) {
                        moveTo(sc, player, 0.5, 0.5);
                    }
                });
    }
}
