package com.lowdragmc.lowdraglib2.syncdata.holder;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.async.AsyncThreadData;
import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntities;
import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jetbrains.annotations.ApiStatus;

/// Period task that collects sync updates per level and chunk and, when run,
/// sends them to the players watching each chunk. Auto-sync payloads are
/// bundled into [SPacketAutoSyncBlockEntities] packets for clients that have
/// that channel.
public final class SyncPacketBatch implements AsyncThreadData.PeriodTask {
    /**
     * 256 KiB byte budget passed to pack for each bulk packet.
     */
    private static final int MAX_PACKET_BYTES = 262144;
    /// Per level, the packed [ChunkPos] of chunks that had no (non-fake)
    /// watchers when they were last flushed. Shared across batches.
    private static final Map<ServerLevel, LongSet> UNWATCHED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Insertion-ordered at every level, so chunks flush in first-offer order and a chunk's updates
     * flush in offer order. Repeated offers for one holder are all kept.
     */
    private final Map<ServerLevel, Long2ObjectMap<List<Update>>> updates = new LinkedHashMap<>();
    /**
     * Caches this batch's view of the shared per-level sets, so UNWATCHED is looked up once per
     * level.
     */
    private final Map<ServerLevel, LongSet> unwatched = new HashMap<>();

    /**
     * Queues the update under the holder's packed chunk position. Returns false, queuing nothing,
     * when there is no tracking position or no batch.
     */
    public static boolean offer(ISyncMangedHolder holder, BitSet changed, byte[] data) {
        var pos = holder.getTrackingPos();
        if (pos == null) return false;
        var batch = AsyncThreadData.periodTask(SyncPacketBatch.class, SyncPacketBatch::new);
        if (batch == null) return false;
        batch.chunks(holder.getServerLevel())
                .computeIfAbsent(pos.pack(), ignored -> new ArrayList<>())
                .add(new Update(holder, changed, data));
        return true;
    }

    /// If the holder's chunk was unwatched at its last flush, queues the chunk
    /// with no updates so its watchers are checked again on the next run.
    /// Returns `false` when there is no tracking position, no batch, or the
    /// chunk isn't known to be unwatched.
    public static boolean deferUnwatched(ISyncMangedHolder holder) {
        var pos = holder.getTrackingPos();
        if (pos == null) return false;
        var batch = AsyncThreadData.periodTask(SyncPacketBatch.class, SyncPacketBatch::new);
        if (batch == null) return false;
        var level = holder.getServerLevel();
        if (!batch.unwatched(level).contains(pos.pack())) return false;
        // An empty entry makes the run re-check the chunk's watchers.
        batch.chunks(level).computeIfAbsent(pos.pack(), ignored -> new ArrayList<>());
        return true;
    }

    private Long2ObjectMap<List<Update>> chunks(ServerLevel level) {
        return updates.computeIfAbsent(level, ignored -> new Long2ObjectLinkedOpenHashMap<>());
    }

    private LongSet unwatched(ServerLevel level) {
        // The per-level set comes from the shared UNWATCHED map.
        return unwatched.computeIfAbsent(level, key -> UNWATCHED.computeIfAbsent(
                key, ignored -> LongSets.synchronize(new LongOpenHashSet())));
    }

    @Override
    public void run(MinecraftServer server) {
        updates.forEach((level, chunks) -> {
            var unwatched = unwatched(level);
            var iterator = chunks.long2ObjectEntrySet().iterator();
            while (iterator.hasNext()) {
                var chunk = iterator.next();
                var players = level.getChunkSource().chunkMap
                        .getPlayers(ChunkPos.unpack(chunk.getLongKey()), false);
                var receivers = new ArrayList<Receiver>(players.size());
                for (var player : players) {
                    // Fake players don't count as watchers, so a chunk seen only by them is
                    // treated as unwatched.
                    if (player instanceof FakePlayer) continue;
                    receivers.add(new PlayerReceiver(player));
                }
                // With no real watchers the chunk's updates are dropped, and the chunk is recorded
                // so deferUnwatched can queue it again.
                if (receivers.isEmpty()) {
                    unwatched.add(chunk.getLongKey());
                } else {
                    // A re-check queued by deferUnwatched carries no updates, so it only clears
                    // the chunk from the unwatched set.
                    unwatched.remove(chunk.getLongKey());
                    // Payloads are built once per chunk and shared by all of its receivers.
                    send(receivers, build(level, chunk.getValue()));
                }
            }
        });
    }

    /// One holder's queued update.
    @ApiStatus.Internal
    public record Update(ISyncMangedHolder holder, BitSet changed, byte[] data) {}

    /// One chunk's updates bundled into ready-to-send payloads:
    /// `entries` pack into bulk batches, `singles` ship loose
    /// when the bulk channel is unusable, and `custom` always ship
    /// on their own channel.
    @ApiStatus.Internal
    public record ChunkPackets(List<SPacketAutoSyncBlockEntities.Entry> entries,
                               List<ClientboundCustomPayloadPacket> singles,
                               List<ClientboundCustomPayloadPacket> custom) {}

    /// The packet target used by {@link #send}.
    @ApiStatus.Internal
    public interface Receiver {
        boolean hasChannel(CustomPacketPayload.Type<?> type);

        void send(Packet<?> packet);
    }

    /// Builds a chunk's ready-to-send payloads, skipping removed block entities.
    /// A holder whose packet fails to build is logged and skipped.
    @ApiStatus.Internal
    public static ChunkPackets build(ServerLevel level, List<Update> updates) {
        var built = new ChunkPackets(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (var update : updates) {
            if (update.holder() instanceof BlockEntity be && be.isRemoved()) continue;
            try {
                // Custom data is written now, at flush time, while changed and data were captured
                // at offer time.
                var extra = new CompoundTag();
                update.holder().writeCustomSyncData(level.registryAccess(), extra);
                var payload = update.holder().createSyncPacket(update.changed(), update.data(), extra);
                // Exact class match: subclasses of SPacketAutoSyncBlockEntity go to the custom
                // list. Each auto payload is kept both as a bulk entry and as a single, so entries
                // and singles always grow together.
                if (payload.getClass() == SPacketAutoSyncBlockEntity.class) {
                    var auto = (SPacketAutoSyncBlockEntity) payload;
                    built.entries.add(SPacketAutoSyncBlockEntities.Entry.of(auto));
                    built.singles.add(new ClientboundCustomPayloadPacket(payload));
                } else {
                    built.custom.add(new ClientboundCustomPayloadPacket(payload));
                }
            } catch (Throwable e) {
                LDLib2.LOGGER.error("Failed to build the sync packet of {}", update.holder(), e);
            }
        }
        return built;
    }

    private record PlayerReceiver(ServerPlayer player) implements Receiver {
        @Override
        public boolean hasChannel(CustomPacketPayload.Type<?> type) {
            return player.connection.hasChannel(type);
        }

        @Override
        public void send(Packet<?> packet) {
            player.connection.send(packet);
        }
    }

    /// Ships {@code packets} to each receiver: bulked when the receiver has the
    /// bulk channel, as `singles` otherwise; `custom` packets are sent in both
    /// cases. Only packets whose channel the receiver has are sent loose, and
    /// failures are logged per receiver.
    @ApiStatus.Internal
    public static void send(List<? extends Receiver> receivers, ChunkPackets packets) {
        // Packed lazily on the first receiver with the bulk channel, then reused for the rest.
        List<ClientboundCustomPayloadPacket> bulked = null;
        for (var receiver : receivers) {
            try {
                // Empty entries means empty singles too, so the fallback branch then sends
                // nothing.
                if (!packets.entries.isEmpty()
                        && receiver.hasChannel(SPacketAutoSyncBlockEntities.TYPE)) {
                    if (bulked == null) {
                        bulked = SPacketAutoSyncBlockEntities
                                .pack(packets.entries, MAX_PACKET_BYTES).stream()
                                .map(ClientboundCustomPayloadPacket::new).toList();
                    }
                    bulked.forEach(receiver::send);
                } else {
                    sendSupported(receiver, packets.singles);
                }
                sendSupported(receiver, packets.custom);
            } catch (Throwable e) {
                LDLib2.LOGGER.error("Failed to send sync packets to {}", receiver, e);
            }
        }
    }

    private static void sendSupported(Receiver receiver,
                                      List<ClientboundCustomPayloadPacket> packets) {
        for (var packet : packets) {
            // Packets on a channel the receiver lacks are dropped silently.
            if (receiver.hasChannel(packet.payload().type())) receiver.send(packet);
        }
    }
}
