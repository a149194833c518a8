/*
 * Game tests for batching block entity sync updates. They cover the batch packet codec's round
 * trip, packing entries into size-bounded packets, client-side application of a batch with bad
 * entries mixed in, the server building a batch from sync holders, and sending to receivers
 * according to the channels each one reports. registerFunctions binds each path name to its test
 * method, and register turns every path into a test that shares one set of test data. Shared
 * helpers do the plumbing: buffer encodes a value into a fresh registry-aware buffer, bits builds
 * a BitSet of changed-field indices, and check fails the test with a message.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.CommonProxy;
import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntities;
import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntity;
import com.lowdragmc.lowdraglib2.syncdata.holder.SyncPacketBatch;
import com.lowdragmc.lowdraglib2.utils.ByteBufUtil;
import com.lowdragmc.lowdraglib2.utils.TagBuilder;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The one packet for a player's block entity updates: build, order, size, and send.
 */
public final class SyncPacketBatchGameTest {

    /**
     * Each path string is used twice: as the function's name and as the test's name, through
     * SyncDataGameTests.functionKey.
     */
    private static final String BATCHED_PACKET_ROUND_TRIPS_PATH = "sync_packet_batch_batched_packet_round_trips";
    private static final String PACKING_KEEPS_ORDER_AND_SIZE_PATH = "sync_packet_batch_packing_keeps_order_and_size";
    private static final String CLIENT_APPLIES_EACH_ENTRY_TO_ITS_BLOCK_ENTITY_PATH = "sync_packet_batch_client_applies_each_entry_to_its_block_entity";
    private static final String SERVER_BATCHES_DEFAULT_PACKETS_AND_SKIPS_BROKEN_UPDATES_PATH = "sync_packet_batch_server_batches_default_packets_and_skips_broken_updates";
    private static final String SERVER_SENDS_WHAT_EACH_PLAYER_SUPPORTS_PATH = "sync_packet_batch_server_sends_what_each_player_supports";

    static void registerFunctions() {
        SyncDataGameTests.registerFunction(BATCHED_PACKET_ROUND_TRIPS_PATH, SyncPacketBatchGameTest::batchedPacketRoundTrips);
        SyncDataGameTests.registerFunction(PACKING_KEEPS_ORDER_AND_SIZE_PATH, SyncPacketBatchGameTest::packingKeepsOrderAndSize);
        SyncDataGameTests.registerFunction(CLIENT_APPLIES_EACH_ENTRY_TO_ITS_BLOCK_ENTITY_PATH, SyncPacketBatchGameTest::clientAppliesEachEntryToItsBlockEntity);
        SyncDataGameTests.registerFunction(SERVER_BATCHES_DEFAULT_PACKETS_AND_SKIPS_BROKEN_UPDATES_PATH, SyncPacketBatchGameTest::serverBatchesDefaultPacketsAndSkipsBrokenUpdates);
        SyncDataGameTests.registerFunction(SERVER_SENDS_WHAT_EACH_PLAYER_SUPPORTS_PATH, SyncPacketBatchGameTest::serverSendsWhatEachPlayerSupports);
    }

    /**
     * Every test gets the function key derived from its own path, so a path must also have been
     * passed to registerFunction for its test to find a function.
     */
    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        TestData<Holder<TestEnvironmentDefinition<?>>> testData = SyncDataGameTests.defaultTestData(environment, "empty");
        SyncDataGameTests.registerFunctionTest(event, BATCHED_PACKET_ROUND_TRIPS_PATH, SyncDataGameTests.functionKey(BATCHED_PACKET_ROUND_TRIPS_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, PACKING_KEEPS_ORDER_AND_SIZE_PATH, SyncDataGameTests.functionKey(PACKING_KEEPS_ORDER_AND_SIZE_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, CLIENT_APPLIES_EACH_ENTRY_TO_ITS_BLOCK_ENTITY_PATH, SyncDataGameTests.functionKey(CLIENT_APPLIES_EACH_ENTRY_TO_ITS_BLOCK_ENTITY_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, SERVER_BATCHES_DEFAULT_PACKETS_AND_SKIPS_BROKEN_UPDATES_PATH, SyncDataGameTests.functionKey(SERVER_BATCHES_DEFAULT_PACKETS_AND_SKIPS_BROKEN_UPDATES_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, SERVER_SENDS_WHAT_EACH_PLAYER_SUPPORTS_PATH, SyncDataGameTests.functionKey(SERVER_SENDS_WHAT_EACH_PLAYER_SUPPORTS_PATH), testData);
    }

    /**
     * Encodes a whole batch and decodes it back, comparing every entry field by field. Then it
     * encodes each entry alone to check that its sizeBound is an upper bound on the bytes it
     * really takes.
     */
    static void batchedPacketRoundTrips(GameTestHelper helper) {
        var level = helper.getLevel();
        byte[] bigData = new byte[10_000];
        // The fixed seed 42 makes the 10,000 random bytes the same on every run, so a size or
        // round-trip failure can be reproduced.
        new Random(42).nextBytes(bigData);

        // Between them, the four entries cover negative coordinates, an empty BitSet, empty data,
        // a nested compound, and both mod and vanilla block entity types.
        var entries = List.of(
                new SPacketAutoSyncBlockEntities.Entry(new BlockPos(1, 2, 3),
                        CommonProxy.SYNC_TEST_BE_TYPE.get(), bits(0, 3), new byte[] {1, 2, 3}, new CompoundTag()),
                new SPacketAutoSyncBlockEntities.Entry(new BlockPos(-4, 5, -6),
                        CommonProxy.SYNC_BENCH_BE_TYPE.get(), new BitSet(), new byte[0],
                        TagBuilder.compound().add("a", 1).add("b", "text")
                                .add("c", TagBuilder.compound().add("d", 2.5).build()).build()),
                // A bit index past the first 64-bit word, and a large payload
                new SPacketAutoSyncBlockEntities.Entry(new BlockPos(7, -64, 9), BlockEntityTypes.FURNACE, bits(70),
                        bigData, new CompoundTag()),
                // A non-ASCII key and a long non-ASCII string value
                new SPacketAutoSyncBlockEntities.Entry(BlockPos.ZERO, BlockEntityTypes.CHEST, bits(1),
                        new byte[] {4}, TagBuilder.compound().add("名字", "字".repeat(4000)).build()));

        // Decoding reads the same buffer the encoder just wrote, starting at its first byte, so
        // any extra or missing bytes in one entry would shift every entry after it.
        var decoded = SPacketAutoSyncBlockEntities.CODEC.decode(buffer(level, SPacketAutoSyncBlockEntities.CODEC,
                new SPacketAutoSyncBlockEntities(entries)));
        check(helper, decoded.entries().size() == entries.size(), "decoded " + decoded.entries().size() + " entries");
        for (int i = 0; i < entries.size(); i++) {
            var sent = entries.get(i);
            var got = decoded.entries().get(i);
            // Types are compared by identity, so the decoded type must be the same registered
            // instance. Byte arrays need Arrays.equals because arrays do not override equals.
            check(helper, sent.pos().equals(got.pos()) && sent.type() == got.type()
                            && sent.changed().equals(got.changed()) && Arrays.equals(sent.data(), got.data())
                            && sent.extra().equals(got.extra()),
                    "entry " + i + " changed on the way: " + got);

            // The size bound must cover the entry's actual encoded size
            int encoded = buffer(level, SPacketAutoSyncBlockEntities.Entry.CODEC, sent).readableBytes();
            // Nothing has been read from the fresh buffer, so readableBytes equals the number of
            // bytes the entry codec wrote.
            check(helper, encoded <= sent.sizeBound(),
                    "entry " + i + " encodes to " + encoded + " bytes, bound " + sent.sizeBound());
        }
        helper.succeed();
    }

    /**
     * Packs eight entries into packets of at most 400 bytes and checks several things: no entry is
     * lost or reordered, each packet's bound and encoded size stay under the limit, the oversized
     * entry goes out alone, and an empty input gives no packets.
     */
    static void packingKeepsOrderAndSize(GameTestHelper helper) {
        var level = helper.getLevel();
        int maxBytes = 400;
        var entries = new ArrayList<SPacketAutoSyncBlockEntities.Entry>();
        // The 1000-byte entry (index 4) cannot fit under 400 bytes on its own, and the two
        // zero-length entries test data that is empty. Positions run 0 through 7 along x, so each
        // entry is distinct.
        for (int size : new int[] {100, 100, 300, 50, 1000, 10, 0, 0}) {
            entries.add(new SPacketAutoSyncBlockEntities.Entry(new BlockPos(entries.size(), 0, 0),
                    CommonProxy.SYNC_TEST_BE_TYPE.get(), bits(1), new byte[size], new CompoundTag()));
        }
        var packets = SPacketAutoSyncBlockEntities.pack(entries, maxBytes);

        // Packing must keep every entry, in order
        var flattened = packets.stream().flatMap(packet -> packet.entries().stream()).toList();
        check(helper, flattened.equals(entries), "packing reordered or lost entries");

        for (var packet : packets) {
            int bound = packet.entries().stream().mapToInt(SPacketAutoSyncBlockEntities.Entry::sizeBound).sum();
            // A packet may go over maxBytes only when it carries a single entry, which is how the
            // 1000-byte entry is allowed through.
            check(helper, bound <= maxBytes || packet.entries().size() == 1,
                    "a packet of " + packet.entries().size() + " entries holds " + bound + " bytes");
            int encoded = buffer(level, SPacketAutoSyncBlockEntities.CODEC, packet).readableBytes();
            // The encoded packet may exceed the sum of its entries' bounds by at most one VarInt,
            // that is up to VarInt.MAX_VARINT_SIZE bytes, of packet-level overhead.
            check(helper, encoded <= bound + VarInt.MAX_VARINT_SIZE,
                    "a packet encodes to " + encoded + " bytes, over its bound " + bound);
        }
        // The one too big for a packet is sent alone rather than dropped
        check(helper, packets.stream()
                        .anyMatch(packet -> packet.entries().equals(List.of(entries.get(4)))),
                "the oversized entry shares a packet");
        // With 8 entries, fewer packets than entries means that at least one packet holds two or
        // more entries.
        check(helper, packets.size() < entries.size(), "nothing was packed together");

        // An empty input must give an empty list, not one packet with no entries.
        check(helper, SPacketAutoSyncBlockEntities.pack(List.of(), maxBytes).isEmpty(), "no entries made a packet");
        helper.succeed();
    }

    /**
     * Runs the client handler on one batch that mixes good updates, a type mismatch, a position
     * with no block, and a corrupt payload. It then checks that only the good updates land, and
     * that a bad entry does not abort the rest.
     */
    static void clientAppliesEachEntryToItsBlockEntity(GameTestHelper helper) {
        var level = helper.getLevel();
        BlockPos first = BlockPos.ZERO;
        BlockPos second = first.above();
        BlockPos broken = first.above(2);
        // Blocks go at ZERO, one above and two above. first.above(3) is left empty, so the entry
        // aimed there has no block entity to apply to.
        List<BlockPos> placed = List.of(first, second, broken);
        for (var pos : placed) {
            helper.setBlock(pos, SyncTestBlock.BLOCK);
        }

        // absolutePos is needed because entries carry world positions, while the helper places
        // blocks relative to the test. The entry flags the label field, but its data is a single
        // 0xFF byte, which the test expects to fail when read.
        var corrupt = new SPacketAutoSyncBlockEntities.Entry(helper.absolutePos(broken),
                CommonProxy.SYNC_TEST_BE_TYPE.get(), bits(syncIndex("label")), new byte[] {(byte) 0xFF},
                new CompoundTag());

        // Entries apply in order. The FURNACE-typed update targets the same block entity as the
        // first one, so an applied mismatch would overwrite 5 with 9.
        var packet = new SPacketAutoSyncBlockEntities(List.of(
                counterUpdate(level, helper.absolutePos(first), 5),
                withType(counterUpdate(level, helper.absolutePos(first), 9), BlockEntityTypes.FURNACE),
                counterUpdate(level, helper.absolutePos(first.above(3)), 11),
                corrupt,
                counterUpdate(level, helper.absolutePos(second), 7)));
        // execute is called directly with a proxy context. Any context method other than player()
        // throws, which fails the test.
        SPacketAutoSyncBlockEntities.execute(packet, contextOf(level));

        var firstBe = helper.getBlockEntity(first, SyncTestBlockEntity.class);
        var secondBe = helper.getBlockEntity(second, SyncTestBlockEntity.class);
        // Read now, before cleanup takes the block out from under the block entity
        int firstCounter = firstBe.counter;
        int secondCounter = secondBe.counter;
        // Cleanup sets the same three positions back to air. This is why the counters had to be
        // read into locals first.
        for (var pos : placed) {
            helper.setBlock(pos, Blocks.AIR);
        }

        // The mismatched type's update for the same block entity is skipped, not applied
        check(helper, firstCounter == 5, "the first block entity has counter " + firstCounter + ", expected 5 "
                + "and not the mismatched type's 9");
        // A corrupt entry must not stop the entries after it
        check(helper, secondCounter == 7, "a corrupt entry stopped the ones after it, counter " + secondCounter);
        helper.succeed();
    }

    /**
     * Builds a batch from five holders that mix good, removed, throwing, and self-encoding ones.
     * Only the two healthy block entities should become batch entries, the throwing one should
     * vanish, and the custom one should be passed through as its own payload.
     */
    static void serverBatchesDefaultPacketsAndSkipsBrokenUpdates(GameTestHelper helper) {
        var level = helper.getLevel();
        var state = SyncTestBlock.BLOCK.defaultBlockState();
        // The anonymous subclass writes a "note" tag, which the test expects to come back as the
        // first entry's extra compound.
        var first = new SyncTestBlockEntity(new BlockPos(1, 2, 3), state) {
            @Override
            public void writeCustomSyncData(HolderLookup.Provider provider, CompoundTag tag) {
                tag.putString("note", "first");
            }
        };
        var removed = new SyncTestBlockEntity(new BlockPos(4, 5, 6), state);
        // A removed block entity is expected to leave no entry in the batch.
        removed.setRemoved();
        // A holder that throws while writing must not cost the block entities around it
        var throwing = new ManagedCodecGameTest.SyncedHolder(level) {
            @Override
            public void writeCustomSyncData(HolderLookup.Provider provider, CompoundTag tag) {
                throw new IllegalStateException("broken holder");
            }
        };
        // And a holder that brings its own payload is passed through rather than dropped
        var custom = new ManagedCodecGameTest.SyncedHolder(level);
        var second = new SyncTestBlockEntity(new BlockPos(7, 8, 9), state);

        // Every update flags field 0 and carries one byte of data. Only the holders themselves
        // differ.
        var updates = List.of(first, removed, throwing, custom, second).stream()
                .map(holder -> new SyncPacketBatch.Update(holder, bits(0), new byte[] {1}))
                .toList();
        var packets = SyncPacketBatch.build(level, updates);

        // Only first and second should remain, in their input order. removed, throwing and custom
        // all produce no batch entry.
        var positions = packets.entries().stream().map(SPacketAutoSyncBlockEntities.Entry::pos).toList();
        check(helper, positions.equals(List.of(first.getBlockPos(), second.getBlockPos())),
                "batched " + positions);
        check(helper, packets.entries().getFirst().extra().getStringOr("note", "").equals("first"),
                "custom sync data lost: " + packets.entries().getFirst().extra());
        // Single packets for the players without the batch channel
        check(helper, packets.singles().size() == 2, packets.singles().size()
                + " single packets for the players who can't take a batch");
        check(helper, packets.custom().size() == 1
                        && packets.custom().getFirst().payload().type().id().equals(LDLib2.id("managed_codec_test")),
                "the holder's own payload was not passed through: " + packets.custom());
        helper.succeed();
    }

    /**
     * A receiver that reports the channels it was given and records every payload sent to it.
     * broken makes every channel query throw.
     */
    private record FakeReceiver(Set<CustomPacketPayload.Type<?>> channels, boolean broken,
                                List<CustomPacketPayload> received) implements SyncPacketBatch.Receiver {

        FakeReceiver(boolean broken, CustomPacketPayload.Type<?>... channels) {
            this(Set.of(channels), broken, new ArrayList<>());
        }

        @Override
        public boolean hasChannel(CustomPacketPayload.Type<?> type) {
            if (broken) {
                // Simulates a receiver whose channel lookup fails
                throw new IllegalStateException("expected by the test");
            }
            return channels.contains(type);
        }

        @Override
        public void send(Packet<?> packet) {
            // The cast assumes every packet sent is a ClientboundCustomPayloadPacket. Any other
            // kind would throw ClassCastException and fail the test.
            received.add(((ClientboundCustomPayloadPacket) packet).payload());
        }
    }

    /**
     * Sends one built result to four receivers with different channel sets. Each should get only
     * what it can take, and the broken receiver, which comes first, must not stop delivery to the
     * others.
     */
    static void serverSendsWhatEachPlayerSupports(GameTestHelper helper) {
        var level = helper.getLevel();
        var state = SyncTestBlock.BLOCK.defaultBlockState();
        // CustomPacketPayload.Type is a record, so this fresh instance matches the holder's
        // payload type by its id.
        var customType = new CustomPacketPayload.Type<CustomPacketPayload>(LDLib2.id("managed_codec_test"));

        var updates = List.of(new SyncTestBlockEntity(new BlockPos(1, 2, 3), state),
                        new ManagedCodecGameTest.SyncedHolder(level),
                        new SyncTestBlockEntity(new BlockPos(4, 5, 6), state))
                .stream().map(holder -> new SyncPacketBatch.Update(holder, bits(0), new byte[] {1})).toList();
        var packets = SyncPacketBatch.build(level, updates);

        // The broken receiver is listed first, so if send let its exception through, the later
        // receivers would get nothing.
        var broken = new FakeReceiver(true);
        var batching = new FakeReceiver(false, SPacketAutoSyncBlockEntities.TYPE,
                SPacketAutoSyncBlockEntity.TYPE, customType);
        var singleOnly = new FakeReceiver(false, SPacketAutoSyncBlockEntity.TYPE, customType);
        var none = new FakeReceiver(false);
        SyncPacketBatch.send(List.of(broken, batching, singleOnly, none), packets);

        // Two block entity updates and a payload; whoever takes a batch gets two packets, not three
        check(helper, batching.received().size() == 2
                        && batching.received().getFirst() instanceof SPacketAutoSyncBlockEntities batch
                        && batch.entries().size() == 2
                        && batching.received().getLast().type().equals(customType),
                "a player taking batches got " + batching.received());
        // One that only knows the single packets gets all of it rather than being told nothing
        check(helper, singleOnly.received().size() == 3
                        && singleOnly.received().stream().filter(SPacketAutoSyncBlockEntity.class::isInstance).count() == 2,
                "a player without the batch channel got " + singleOnly.received());
        // And one with no channels is not sent anything its client would have to reject
        check(helper, none.received().isEmpty(), "a player without the channels got " + none.received());
        helper.succeed();
    }

    /**
     * Builds a real update entry for the counter field. It sets the counter on a throwaway block
     * entity, writes only that field's sync bytes with the level's registries, and flags that
     * field's index in the changed bits.
     */
    private static SPacketAutoSyncBlockEntities.Entry counterUpdate(ServerLevel level, BlockPos pos, int counter) {
        var source = new SyncTestBlockEntity(pos, SyncTestBlock.BLOCK.defaultBlockState());
        source.counter = counter;
        var fields = source.getSyncStorage().getSyncFields();
        int index = syncIndex("counter");
        byte[] data = ByteBufUtil.writeCustomData(buf -> fields[index].readSyncToStream(buf), level.registryAccess());
        return new SPacketAutoSyncBlockEntities.Entry(pos, CommonProxy.SYNC_TEST_BE_TYPE.get(), bits(index), data, new CompoundTag());
    }

    /**
     * Index of the named field in the sync storage's field order.
     */
    private static int syncIndex(String name) {
        // A throwaway block entity supplies the field order. The test relies on this order
        // matching the one the client-side block entities use when they read the bits.
        var fields = new SyncTestBlockEntity(BlockPos.ZERO, SyncTestBlock.BLOCK.defaultBlockState())
                .getSyncStorage().getSyncFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getKey().getName().equals(name)) {
                return i;
            }
        }
        // An unknown field name fails fast, with the name as the message.
        throw new IllegalArgumentException(name);
    }

    /**
     * Copies every component except the type. The data array and extra tag are shared with the
     * original entry, not copied.
     */
    private static SPacketAutoSyncBlockEntities.Entry withType(SPacketAutoSyncBlockEntities.Entry entry, BlockEntityType<?> type) {
        return new SPacketAutoSyncBlockEntities.Entry(entry.pos(), type, entry.changed(), entry.data(), entry.extra());
    }

    /**
     * A dynamic proxy implements only player(), which returns a fake player in the level. Every
     * other call throws UnsupportedOperationException naming the method, so an unexpected
     * dependency of the handler shows up as a failure.
     */
    private static IPayloadContext contextOf(ServerLevel level) {
        var player = FakePlayerFactory.getMinecraft(level);
        return (IPayloadContext) Proxy.newProxyInstance(IPayloadContext.class.getClassLoader(),
                new Class<?>[] {IPayloadContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("player")) {
                        return player;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Sets each given index. With no indices, it returns an empty BitSet.
     */
    private static BitSet bits(int... indices) {
        var bits = new BitSet();
        for (int index : indices) {
            bits.set(index);
        }
        return bits;
    }

    /**
     * Encodes into a growable unpooled buffer, using the level's registry access and the NeoForge
     * connection type. The reader index is still zero, so the result can be decoded or measured
     * directly.
     */
    private static <T> RegistryFriendlyByteBuf buffer(ServerLevel level, StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess(), ConnectionType.NEOFORGE);
        codec.encode(buf, value);
        return buf;
    }

    /**
     * Fails the test with the message only when the condition is false; otherwise it does nothing.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
