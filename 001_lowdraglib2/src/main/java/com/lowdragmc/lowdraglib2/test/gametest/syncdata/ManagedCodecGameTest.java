/*
 * Two game tests that register their functions and tests by path through SyncDataGameTests, each
 * on the "empty" structure. The first saves a SyncedHolder, checks the raw tags under "managed"
 * and loads them into a fresh holder. It then makes a first sync and one update to a client copy,
 * expecting upper-casing only on the update. The second uses a server holder that adds custom
 * data, captures the Payload that a sync builds, and round-trips it through the payload's stream
 * codec into the client's handleSyncPacket. Each test gathers its failures in a list and reports
 * them together.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.jetbrains.annotations.Nullable;

/**
 * Fields written through the codecs they name: the codec saves and makes the first sync, the stream codec carries
 * the updates, and a holder may send its updates in a payload of its own.
 */
public final class ManagedCodecGameTest {
    /**
     * Each path is both the function's registry path and the test's name, so registerFunctions and
     * register must use the same constant.
     */
    private static final String CODEC_SAVES_AND_STREAM_CODEC_SYNCS_PATH = "managed_codec_codec_saves_and_stream_codec_syncs";
    private static final String HOLDER_PAYLOAD_CARRIES_THE_UPDATE_PATH = "managed_codec_holder_payload_carries_the_update";

    private ManagedCodecGameTest() {
    }

    /**
     * The functions are registered under these paths, and register finds them again through
     * functionKey with the same path.
     */
    static void registerFunctions() {
        SyncDataGameTests.registerFunction(CODEC_SAVES_AND_STREAM_CODEC_SYNCS_PATH, ManagedCodecGameTest::codecSavesAndStreamCodecSyncs);
        SyncDataGameTests.registerFunction(HOLDER_PAYLOAD_CARRIES_THE_UPDATE_PATH, ManagedCodecGameTest::holderPayloadCarriesTheUpdate);
    }

    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        // Both tests share one TestData built on the "empty" structure.
        var testData = SyncDataGameTests.defaultTestData(environment, "empty");
        SyncDataGameTests.registerFunctionTest(event, CODEC_SAVES_AND_STREAM_CODEC_SYNCS_PATH, SyncDataGameTests.functionKey(CODEC_SAVES_AND_STREAM_CODEC_SYNCS_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, HOLDER_PAYLOAD_CARRIES_THE_UPDATE_PATH, SyncDataGameTests.functionKey(HOLDER_PAYLOAD_CARRIES_THE_UPDATE_PATH), testData);
    }

    /** The update a {@link SyncedHolder} sends, on a channel of its own. */
    public record Payload(BitSet changed, byte[] data, CompoundTag extra) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(LDLib2.id("managed_codec_test"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            // The fields go out as changed, data, extra, and the decoder reads them back in that
            // order; for example, bits 0 and 9 set give the bytes [0x01, 0x02], and BitSet.valueOf
            // restores them.
            ByteBufCodecs.BYTE_ARRAY.encode(buf, payload.changed().toByteArray());
            ByteBufCodecs.BYTE_ARRAY.encode(buf, payload.data());
            ByteBufCodecs.COMPOUND_TAG.encode(buf, payload.extra());
        }, buf -> new Payload(BitSet.valueOf(ByteBufCodecs.BYTE_ARRAY.decode(buf)), ByteBufCodecs.BYTE_ARRAY.decode(buf),
                ByteBufCodecs.COMPOUND_TAG.decode(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A holder with codec fields, whose updates go out in a {@link Payload}. */
    public static class SyncedHolder extends SyncProbeHolder {
        /** Saved in its case; the stream codec upper-cases it on arrival. */
        @Persisted
        @DescSynced
        @ManagedCodec(value = "labelCodec", streamCodec = "labelStream")
        public String label = "";

        /** Its codec comes from an instance method. */
        @Persisted
        @DescSynced
        @ManagedCodec("anchorCodec")
        public BlockPos anchor = BlockPos.ZERO;

        /**
         * Stays null until createSyncPacket runs; the second test treats null as "no payload was
         * made".
         */
        @Nullable
        public Payload lastPayload;

        public SyncedHolder(ServerLevel level) {
            super(level);
        }

        private static Codec<String> labelCodec() {
            return Codec.STRING;
        }

        private static StreamCodec<ByteBuf, String> labelStream() {
            // map applies its first function on decode, so "alex" is sent as written and arrives
            // as "ALEX".
            return ByteBufCodecs.STRING_UTF8.map(s -> s.toUpperCase(Locale.ROOT), s -> s);
        }

        private Codec<BlockPos> anchorCodec() {
            // BlockPos.asLong packs the position into one long, which is why the saved tag is
            // expected to be a LongTag.
            return Codec.LONG.xmap(BlockPos::of, BlockPos::asLong);
        }

        @Override
        public CustomPacketPayload createSyncPacket(BitSet changed, byte[] data, CompoundTag extra) {
            // The result of the super call is dropped, and this holder's own Payload is returned
            // in its place.
            super.createSyncPacket(changed, data, extra);
            lastPayload = new Payload(changed, data, extra);
            return lastPayload;
        }
    }

    static void codecSavesAndStreamCodecSyncs(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        var server = new SyncedHolder(level);
        server.label = "Steve";
        server.anchor = new BlockPos(1, -2, 3);

        var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        server.saveManagedPersistentData(output, false);
        var managed = output.buildResult().getCompoundOrEmpty("managed");
        // Both the tag type and the exact text are checked, so a label saved through the stream
        // codec as "STEVE" fails here.
        if (!(managed.get("label") instanceof StringTag label) || !label.value().equals("Steve")
                || !(managed.get("anchor") instanceof LongTag)) {
            failures.add("not saved through the codecs: " + managed);
        }
        // A fresh holder starts with its defaults, so matching values can only have come from the
        // loaded data.
        var loaded = new SyncedHolder(level);
        loaded.loadManagedPersistentData(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
        if (!loaded.label.equals("Steve") || !loaded.anchor.equals(server.anchor)) {
            failures.add("loaded " + loaded.label + " at " + loaded.anchor);
        }

        server.settle();
        var client = new SyncedHolder(level);
        server.initClient(client);
        // The first sync uses the codec, so the case is kept; "STEVE" here would mean the stream
        // codec was used.
        if (!client.label.equals("Steve")) {
            failures.add("the first sync went through the stream codec: " + client.label);
        }
        server.label = "alex";
        // syncTo must report a send, and "alex" must arrive upper-cased, which proves the update
        // went through labelStream.
        if (!server.syncTo(client) || !client.label.equals("ALEX")) {
            failures.add("an update did not go through the stream codec: " + client.label);
        }
        report(helper, failures);
    }

    static void holderPayloadCarriesTheUpdate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        // The anonymous subclass writes a "note" entry into the custom data so that the payload's
        // extra tag can be checked.
        var server = new SyncedHolder(level) {
            @Override
            public void writeCustomSyncData(HolderLookup.Provider provider, CompoundTag tag) {
                tag.putString("note", "sent");
            }
        };
        server.settle();
        var client = new SyncedHolder(level);
        server.initClient(client);
        // The anchor changes only after initClient, so the sync below has this change to carry,
        // and createSyncPacket captures it in lastPayload.
        server.anchor = new BlockPos(4, 5, 6);
        server.sync(false);

        if (server.lastPayload == null) {
            failures.add("no payload was made");
        } else {
            // Decoding copies the byte arrays and the tag out of the buffer, so the buffer can be
            // released before the received payload is used.
            var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess(), ConnectionType.NEOFORGE);
            Payload.STREAM_CODEC.encode(buf, server.lastPayload);
            var received = Payload.STREAM_CODEC.decode(buf);
            buf.release();
            client.handleSyncPacket(level.registryAccess(), received.changed(), received.data(), received.extra());
            if (!client.anchor.equals(server.anchor)) {
                failures.add("the payload's update gave " + client.anchor);
            }
            // getStringOr falls back to "", so a missing note also counts as a failure.
            if (!received.extra().getStringOr("note", "").equals("sent")) {
                failures.add("the custom data was lost: " + received.extra());
            }
        }
        report(helper, failures);
    }

    private static void report(GameTestHelper helper, List<String> failures) {
        if (failures.isEmpty()) {
            helper.succeed();
        } else {
            // Every failure is reported in one message: the count, then each failure on its own
            // line.
            helper.fail(failures.size() + " failed:\n" + String.join("\n", failures));
        }
    }
}
