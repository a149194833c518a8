package com.lowdragmc.lowdraglib2.syncdata.holder;

import com.lowdragmc.lowdraglib2.syncdata.IManaged;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.lowdragmc.lowdraglib2.utils.ByteBufUtil;

import io.netty.buffer.Unpooled;

import java.util.BitSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.jetbrains.annotations.Nullable;

/**
 * A managed object on the server whose synced fields reach the clients watching its chunk: whole at first, through
 * {@link #serializeInitialData}, then as updates holding only the fields that changed.
 */
public interface ISyncMangedHolder extends IManaged {
    /** The chunk whose watchers get the updates; null when there is none. */
    @Nullable
    ChunkPos getTrackingPos();

    ServerLevel getServerLevel();

    /** Adds data of the holder's own to an update, at the time it is sent. */
    default void writeCustomSyncData(HolderLookup.Provider provider, CompoundTag tag) {
    }

    /** Reads on the receiving side what {@link #writeCustomSyncData} added. */
    default void readCustomSyncData(HolderLookup.Provider provider, CompoundTag tag) {
    }

    /** The payload that carries an update: the changed fields' bits and data, and the custom data. */
    CustomPacketPayload createSyncPacket(BitSet changed, byte[] data, CompoundTag extra);

    /** Whether the async thread may sync the holder now. */
    default boolean isAsyncValid() {
        return true;
    }

    /**
     * Looks at the fields for changes and sends the synced ones that are dirty and allowed, or with {@code force} all
     * that are allowed. During an async period the update joins the period's batch, and waits, dirty, while its chunk
     * is known to be unwatched; otherwise it goes out now to the chunk's watchers.
     */
    default void sync(boolean force) {
        var storage = getSyncStorage();
        for (IRef<?> ref : storage.getNonLazyFields()) {
            ref.update();
        }
        IRef<?>[] fields = storage.getSyncFields();
        BitSet changed = new BitSet();
        for (int i = 0; i < fields.length; i++) {
            if ((force || fields[i].isSyncDirty()) && fields[i].shouldSync()) {
                changed.set(i);
            }
        }
        if (changed.isEmpty() || SyncPacketBatch.deferUnwatched(this)) {
            return;
        }
        var level = getServerLevel();
        byte[] data = ByteBufUtil.writeCustomData(buf -> changed.stream().forEach(i -> {
            fields[i].readSyncToStream(buf);
            fields[i].clearSyncDirty();
        }), level.registryAccess());
        if (SyncPacketBatch.offer(this, changed, data)) {
            return;
        }
        var extra = new CompoundTag();
        writeCustomSyncData(level.registryAccess(), extra);
        var payload = createSyncPacket(changed, data, extra);
        var pos = getTrackingPos();
        if (pos == null) {
            return;
        }
        for (var player : level.getChunkSource().chunkMap.getPlayers(pos, false)) {
            if (!(player instanceof FakePlayer) && player.connection.hasChannel(payload.type())) {
                player.connection.send(new ClientboundCustomPayloadPacket(payload));
            }
        }
    }

    /** Applies an update on the receiving side: the changed fields in the order of their bits, then the custom data. */
    default void handleSyncPacket(RegistryAccess registryAccess, BitSet changed, byte[] data, CompoundTag extra) {
        IRef<?>[] fields = getSyncStorage().getSyncFields();
        var buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), registryAccess, ConnectionType.NEOFORGE);
        try {
            changed.stream().forEach(i -> fields[i].writeSyncFromStream(buf));
        } finally {
            buf.release();
        }
        readCustomSyncData(registryAccess, extra);
    }

    /** Every synced field, by name, as the first sync sends it; a null field is left out. */
    default CompoundTag serializeInitialData(HolderLookup.Provider provider) {
        var ops = provider.createSerializationContext(NbtOps.INSTANCE);
        var tag = new CompoundTag();
        for (IRef<?> ref : getSyncStorage().getSyncFields()) {
            Tag data = ref.readInitialSync(ops);
            if (data != EndTag.INSTANCE) {
                tag.put(ref.getKey().getName(), data);
            }
        }
        return tag;
    }

    /** Sets every synced field from the first sync's data; a field left out of it is null. */
    default void deserializeInitialData(HolderLookup.Provider provider, CompoundTag tag) {
        var ops = provider.createSerializationContext(NbtOps.INSTANCE);
        for (IRef<?> ref : getSyncStorage().getSyncFields()) {
            Tag data = tag.get(ref.getKey().getName());
            ref.writeInitialSync(ops, data == null ? EndTag.INSTANCE : data);
        }
    }
}
