package com.lowdragmc.lowdraglib2.networking.s2c;

import com.lowdragmc.lowdraglib2.LDLib2;

import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One block entity's sync update sent to a client: the changed fields' bits, their data, and the holder's custom
 * data. Holders may send a subclass; only this exact class is bundled into {@link SPacketAutoSyncBlockEntities}.
 */
public class SPacketAutoSyncBlockEntity implements CustomPacketPayload {
    public static final Identifier ID = LDLib2.id("auto_sync_block_entity");
    public static final Type<SPacketAutoSyncBlockEntity> TYPE = new Type<>(ID);
    /** The same fields, in the same form, as a bundled entry. */
    public static final StreamCodec<RegistryFriendlyByteBuf, SPacketAutoSyncBlockEntity> CODEC =
            SPacketAutoSyncBlockEntities.Entry.CODEC.map(
                    entry -> new SPacketAutoSyncBlockEntity(entry.pos(), entry.type(), entry.changed(), entry.data(), entry.extra()),
                    SPacketAutoSyncBlockEntities.Entry::of);

    private final BlockPos pos;
    private final BlockEntityType<?> blockEntityType;
    private final BitSet changed;
    private final byte[] data;
    private final CompoundTag extra;

    public SPacketAutoSyncBlockEntity(BlockPos pos, BlockEntityType<?> blockEntityType, BitSet changed, byte[] data, CompoundTag extra) {
        this.pos = pos;
        this.blockEntityType = blockEntityType;
        this.changed = changed;
        this.data = data;
        this.extra = extra;
    }

    public BlockPos pos() {
        return pos;
    }

    public BlockEntityType<?> blockEntityType() {
        return blockEntityType;
    }

    public BitSet changed() {
        return changed;
    }

    public byte[] data() {
        return data;
    }

    public CompoundTag extra() {
        return extra;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Applies the update on the receiving side, as a bundle of one. */
    public static void execute(SPacketAutoSyncBlockEntity packet, IPayloadContext context) {
        SPacketAutoSyncBlockEntities.apply(SPacketAutoSyncBlockEntities.Entry.of(packet), context.player().level());
    }
}
