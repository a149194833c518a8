/*
 * Runs a two-client multiplayer scenario that checks whether several sync test block entities stay
 * in step with the server when many of them change, or one is removed, within a single server
 * step. A fixed list of four positions drives every phase. Server steps change the block entities
 * at those positions, and each syncAll step compares the string from describeServer with the
 * string from describeClient on both clients. The steps share only that list and the world, and
 * their order matters because each phase starts from the values the previous one left.
 */
package com.lowdragmc.lowdraglib2.test.uitest.mp;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncTestBlock;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncTestBlockEntity;
import com.lowdragmc.lowdraglib2.uitest.ServerContext;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenario;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenarioOptions;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

@LDLRegister(name = "mp_block_entity_batch_sync", group = "ldlib2", registry = "ldlib2:mp_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class MPBlockEntityBatchSyncScenario implements MPScenario {
    /**
     * Three positions sit side by side in the chunk covering x 0 to 15, and the fourth, at x 24,
     * falls in the next chunk, so one change batch spans two chunks.
     */
    private static final List<BlockPos> POSITIONS = List.of(
            new BlockPos(8, -60, 8),
            new BlockPos(9, -60, 8),
            new BlockPos(10, -60, 8),
            new BlockPos(24, -60, 8));

    @Override
    public void configure(MPScenarioOptions options) {
        // Two clients named A and B join, and the scenario carries the mp and sync tags.
        options.clients("A", "B").tags("mp", "sync");
    }

    /**
     * Builds one line for all four positions, joined by "; ", in the same format as describeClient
     * so a syncAll step can compare the two strings directly. A position with no sync test block
     * entity prints "none".
     */
    private static String describeServer(ServerContext sc) {
        return POSITIONS.stream().map(pos -> {
            BlockEntity entity = sc.server().overworld().getBlockEntity(pos);
            var be = entity instanceof SyncTestBlockEntity syncTest ? syncTest : null;
            return pos.toShortString() + "=" + (be == null ? "none" : be.describeSynced() + " label=" + be.label);
        }).collect(Collectors.joining("; "));
    }

    private static String describeClient(TestContext ctx) {
        return POSITIONS.stream().map(pos -> {
            var be = ctx.clientBlockEntity(pos, SyncTestBlockEntity.class);
            // The client label is lowercased, and every label the server sets here is already
            // lowercase, so matching copies still give equal strings.
            return pos.toShortString() + "=" + (be == null ? "none" : be.describeSynced() + " label=" + be.label.toLowerCase());
        }).collect(Collectors.joining("; "));
    }

    /**
     * Only called for positions that still hold a sync test block entity, which is why index 1 is
     * not used after its removal.
     */
    private static SyncTestBlockEntity onServer(ServerContext sc, int index) {
        return sc.blockEntity(POSITIONS.get(index), SyncTestBlockEntity.class);
    }

    @Override
    public void define(MPScenarioBuilder s) {
        s.server("place four block entities across two chunks", sc -> {
                    ServerLevel level = sc.server().overworld();
                    for (int i = 0; i < POSITIONS.size(); i++) {
                        var pos = POSITIONS.get(i);
                        // Stone goes under each block first, then the test block goes in. Its
                        // block entity is fetched right after and seeded with counter i + 1 and
                        // label "first" + i, so index 2 gets counter 3 and "first2".
                        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
                        level.setBlockAndUpdate(pos, SyncTestBlock.BLOCK.defaultBlockState());
                        var be = onServer(sc, i);
                        be.counter = i + 1;
                        be.label = "first" + i;
                    }
                    for (ServerPlayer player : sc.players()) {
                        // Players stand at x 16.5, on the border between the two chunks that hold
                        // the positions.
                        player.teleportTo(level, 16.5, -60, 2.5, Set.of(), 0, 0, true);
                    }
                })
                .syncAll("both clients see all four", MPBlockEntityBatchSyncScenario::describeServer,
                        MPBlockEntityBatchSyncScenario::describeClient)

                // several block entities change within one server tick, each changed value must reach the clients.
                .server("change all four in the same tick", sc -> {
                    for (int i = 0; i < POSITIONS.size(); i++) {
                        var be = onServer(sc, i);
                        // Counters go from 1 to 4 up to 11 to 14, and each diamond count equals
                        // index + 1, so index 3 holds four diamonds.
                        be.counter += 10;
                        be.label = "second" + i;
                        be.stack = new ItemStack(Items.DIAMOND, i + 1);
                        be.positions.add(POSITIONS.get(i));
                        be.scores.put("i", i);
                    }
                })
                .syncAll("every change reaches both clients", MPBlockEntityBatchSyncScenario::describeServer,
                        MPBlockEntityBatchSyncScenario::describeClient)

                // one block entity is removed while the others keep changing: the removed one must be gone on the clients.
                .server("remove one while its neighbours change", sc -> {
                    ServerLevel level = sc.server().overworld();
                    // Replacing index 1 with air removes its block entity, so describeServer
                    // prints "none" there and the clients must do the same.
                    level.setBlockAndUpdate(POSITIONS.get(1), Blocks.AIR.defaultBlockState());
                    onServer(sc, 0).counter = 100;
                    onServer(sc, 2).label = "third";
                    // Index 3's stack of four diamonds grows to nine.
                    onServer(sc, 3).stack.grow(5);
                })
                .syncAll("the neighbours' changes arrive and the removed one is gone",
                        MPBlockEntityBatchSyncScenario::describeServer, MPBlockEntityBatchSyncScenario::describeClient)

                .teardownServer("remove the block entities and gather the players", sc -> {
                    ServerLevel level = sc.server().overworld();
                    for (var pos : POSITIONS) {
                        // Clears each test block and puts grass back where the stone was placed,
                        // then sends the players to x 0.5, z 0.5.
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                        level.setBlockAndUpdate(pos.below(), Blocks.GRASS_BLOCK.defaultBlockState());
                    }
                    for (ServerPlayer player : sc.players()) {
                        player.teleportTo(level, 0.5, -60, 0.5, Set.of(), 0, 0, true);
                    }
                });
    }
}
