package com.lowdragmc.lowdraglib2.networking.s2c;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.syncdata.holder.ISyncMangedHolder;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Many block entities' sync updates in one packet, in the order they were made.
 */
public record SPacketAutoSyncBlockEntities(List<Entry> entries) implements CustomPacketPayload {
    public static final Identifier ID = LDLib2.id("auto_sync_block_entities");
    public static final Type<SPacketAutoSyncBlockEntities> TYPE = new Type<>(ID);
    /** A var-int count, then each entry. */
    public static final StreamCodec<RegistryFriendlyByteBuf, SPacketAutoSyncBlockEntities> CODEC =
            Entry.CODEC.apply(ByteBufCodecs.list()).map(SPacketAutoSyncBlockEntities::new, SPacketAutoSyncBlockEntities::entries);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Packs entries into packets of at most {@code maxBytes} by their size bounds, keeping their order. An entry
     * larger than that alone travels in a packet of its own; no entries make no packets.
     */
    public static List<SPacketAutoSyncBlockEntities> pack(List<Entry> entries, int maxBytes) {
        List<SPacketAutoSyncBlockEntities> packets = new ArrayList<>();
        List<Entry> current = new ArrayList<>();
        int size = 0;
        for (Entry entry : entries) {
            int bound = entry.sizeBound();
            if (!current.isEmpty() && size + bound > maxBytes) {
                packets.add(new SPacketAutoSyncBlockEntities(List.copyOf(current)));
                current.clear();
                size = 0;
            }
            current.add(entry);
            size += bound;
        }
        if (!current.isEmpty()) {
            packets.add(new SPacketAutoSyncBlockEntities(List.copyOf(current)));
        }
        return packets;
    }

    /** Applies each entry to its block entity in the receiver's level. */
    public static void execute(SPacketAutoSyncBlockEntities packet, IPayloadContext context) {
        Level level = context.player().level();
        for (Entry entry : packet.entries()) {
            apply(entry, level);
        }
    }

    /**
     * Applies one entry when the block entity at its position is of its type and syncs; an entry that does not
     * match or does not read is skipped with a warning, and does not stop the others.
     */
    static void apply(Entry entry, Level level) {
        try {
            var blockEntity = level.getBlockEntity(entry.pos());
            if (blockEntity != null && blockEntity.getType() == entry.type() && blockEntity instanceof ISyncMangedHolder holder) {
                holder.handleSyncPacket(level.registryAccess(), entry.changed(), entry.data(), entry.extra());
            }
        } catch (RuntimeException e) {
            LDLib2.LOGGER.warn("Skipped the sync update of {} at {}: {}", entry.type(), entry.pos().toShortString(), e.toString());
        }
    }

    /**
     * One block entity's update: its position and type, the changed fields' bits and data, and its custom data.
     */
    public record Entry(BlockPos pos, BlockEntityType<?> type, BitSet changed, byte[] data, CompoundTag extra) {
        private static final StreamCodec<RegistryFriendlyByteBuf, BlockEntityType<?>> TYPE_CODEC =
                ByteBufCodecs.registry(Registries.BLOCK_ENTITY_TYPE);
        /** The position as a long, the type's registry number, the bits' words, the data and the custom data. */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.of((buf, entry) -> {
            BlockPos.STREAM_CODEC.encode(buf, entry.pos());
            TYPE_CODEC.encode(buf, entry.type());
            long[] words = entry.changed().toLongArray();
            buf.writeVarInt(words.length);
            for (long word : words) {
                buf.writeLong(word);
            }
            ByteBufCodecs.BYTE_ARRAY.encode(buf, entry.data());
            buf.writeNbt(entry.extra());
        }, buf -> {
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            BlockEntityType<?> type = TYPE_CODEC.decode(buf);
            long[] words = new long[buf.readVarInt()];
            for (int i = 0; i < words.length; i++) {
                words[i] = buf.readLong();
            }
            byte[] data = ByteBufCodecs.BYTE_ARRAY.decode(buf);
            CompoundTag extra = buf.readNbt();
            return new Entry(pos, type, BitSet.valueOf(words), data, extra == null ? new CompoundTag() : extra);
        });
        /** An empty compound is its type byte and its end byte. */
        private static final int EMPTY_NBT_BYTES = 2;

        public static Entry of(SPacketAutoSyncBlockEntity packet) {
            return new Entry(packet.pos(), packet.blockEntityType(), packet.changed(), packet.data(), packet.extra());
        }

        /** The most bytes this entry encodes to: var-ints counted at their longest, the custom data measured. */
        public int sizeBound() {
            int words = changed.toLongArray().length;
            return Long.BYTES + VarInt.MAX_VARINT_SIZE + VarInt.MAX_VARINT_SIZE + words * Long.BYTES
                    + VarInt.MAX_VARINT_SIZE + data.length + nbtBytes();
        }

        private int nbtBytes() {
            if (extra.isEmpty()) {
                return EMPTY_NBT_BYTES;
            }
            var buf = new FriendlyByteBuf(Unpooled.buffer());
            try {
                return buf.writeNbt(extra).readableBytes();
            } finally {
                buf.release();
            }
        }
    }
}
