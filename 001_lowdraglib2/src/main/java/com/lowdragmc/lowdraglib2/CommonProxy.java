/*
 * Runs from the mod's constructor. It calls MarkStrategies.init, registers the annotated classes
 * for the current side, and adds registerPayloads as a listener on the mod bus, which calls it
 * later. In a development setup it also attaches the block and block entity registers, so the test
 * blocks and their types get registered, and sets up the sync and UI game tests on the same bus.
 */
package com.lowdragmc.lowdraglib2;

import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntities;
import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntity;
import com.lowdragmc.lowdraglib2.registry.AutoRegistries;
import com.lowdragmc.lowdraglib2.syncdata.mark.MarkStrategies;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncDataGameTests;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncTestBlock;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncTestBlockEntity;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench.SyncBenchBlock;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench.SyncBenchBlockEntity;
import com.lowdragmc.lowdraglib2.test.gametest.ui.UIGameTests;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The library's start on both sides: its mark strategies, its annotated registrations and its payloads; in a
 * development setup also its test blocks, their block entity types and its game tests.
 */
public final class CommonProxy {
    /**
     * Both registers take entries in the library's namespace, and they only fill once they are
     * attached to the mod bus in init.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, LDLib2.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, LDLib2.MOD_ID);

    /**
     * The register passes the factory the full id, here ldlib2:sync_test, and that id becomes the
     * block's resource key in its properties.
     */
    public static final DeferredHolder<Block, SyncTestBlock> SYNC_TEST_BLOCK = BLOCKS.register("sync_test",
            id -> new SyncTestBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id))));
    public static final DeferredHolder<Block, SyncBenchBlock> SYNC_BENCH_BLOCK = BLOCKS.register("sync_bench",
            id -> new SyncBenchBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id))));
    /**
     * The supplier reads the block holder only when block entity types are registered, and the
     * loader does that after blocks, so the block exists by then.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SyncTestBlockEntity>> SYNC_TEST_BE_TYPE =
            BLOCK_ENTITY_TYPES.register("sync_test", () -> new BlockEntityType<>(SyncTestBlockEntity::new, SYNC_TEST_BLOCK.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SyncBenchBlockEntity>> SYNC_BENCH_BE_TYPE =
            BLOCK_ENTITY_TYPES.register("sync_bench", () -> new BlockEntityType<>(SyncBenchBlockEntity::new, SYNC_BENCH_BLOCK.get()));

    private CommonProxy() {
    }

    /**
     * The listener and registers added here do nothing until the bus later fires its registration
     * events.
     */
    static void init(IEventBus modBus, Dist dist) {
        MarkStrategies.init();
        AutoRegistries.registerAll(dist);
        modBus.addListener(RegisterPayloadHandlersEvent.class, CommonProxy::registerPayloads);
        // Outside a development setup these registers are never attached, so the test holders
        // above stay unbound.
        if (Platform.isDevEnv()) {
            BLOCKS.register(modBus);
            BLOCK_ENTITY_TYPES.register(modBus);
            SyncDataGameTests.init(modBus);
            UIGameTests.init(modBus);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads go from server to client only, under one network version string. Each is
        // decoded by its codec and handled by its execute.
        event.registrar("1")
                .playToClient(SPacketAutoSyncBlockEntity.TYPE, SPacketAutoSyncBlockEntity.CODEC, SPacketAutoSyncBlockEntity::execute)
                .playToClient(SPacketAutoSyncBlockEntities.TYPE, SPacketAutoSyncBlockEntities.CODEC, SPacketAutoSyncBlockEntities::execute);
    }
}
