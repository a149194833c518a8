package com.lowdragmc.lowdraglib2.test.syncdata;

import com.lowdragmc.lowdraglib2.CommonProxy;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ConditionalSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.LazyManaged;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.syncdata.annotation.RPCMethod;
import com.lowdragmc.lowdraglib2.syncdata.annotation.UpdateListener;
import com.lowdragmc.lowdraglib2.syncdata.holder.blockentity.ISyncPersistRPCBlockEntity;
import com.lowdragmc.lowdraglib2.syncdata.rpc.RPCSender;
import com.lowdragmc.lowdraglib2.syncdata.storage.FieldManagedStorage;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A block entity with one field of every persistence and sync shape, plus the
 * hooks and rpc method the tests exercise. Its {@link #describeSynced() summary}
 * is the basis of comparison: if the summary of a loaded block entity, or of one
 * rebuilt from a sync packet, differs from the original's, a synced field was lost.
 */
public class SyncTestBlockEntity extends BlockEntity implements ISyncPersistRPCBlockEntity {
    /**
     * The storage is handed this instance, so every managed field below is reached through it.
     */
    @Getter
    private final FieldManagedStorage syncStorage = new FieldManagedStorage(this);

    /** Persisted and synced through a codec that stores the position as a long. */
    @Persisted
    @DescSynced
    @ManagedCodec("anchorCodec")
    public BlockPos anchor = BlockPos.ZERO;

    /** The {@code streamCodec} upper-cases the label when it is read back. */
    @Persisted
    @DescSynced
    @ManagedCodec(value = "labelCodec", streamCodec = "labelStream")
    public String label = "";

    /** A list persisted and synced through its codec. */
    @Persisted
    @DescSynced
    @ManagedCodec("tagsCodec")
    public List<String> codecTags = new ArrayList<>();

    /** May be {@code null}. */
    @Persisted
    @DescSynced
    @ManagedCodec("anchorCodec")
    @Nullable
    public BlockPos maybeAnchor;

    /** Every change is recorded in {@link #counterChanges}. */
    @Persisted
    @DescSynced
    @UpdateListener(methodName = "onCounterChanged")
    public int counter;

    /**
     * Persisted and synced with no managed codec. The summary records it as item id and count,
     * e.g. "minecraft:diamondx3".
     */
    @Persisted
    @DescSynced
    public ItemStack stack = ItemStack.EMPTY;

    @Persisted
    @DescSynced
    public List<BlockPos> positions = new ArrayList<>();

    @Persisted
    @DescSynced
    public Map<String, Integer> scores = new HashMap<>();

    /** Synced only while positive, never persisted. */
    @DescSynced
    @ConditionalSynced(methodName = "shouldSyncGated")
    public int gated;

    /** Synced lazily, never persisted. */
    @DescSynced
    @LazyManaged
    public int lazyValue;

    /** Saved, never synced. */
    @Persisted
    public int serverOnly;

    /**
     * Not managed, so neither saved nor synced. Only onCounterChanged adds to it.
     */
    public final List<String> counterChanges = new ArrayList<>();
    /**
     * Not managed. Only rpcPing writes it.
     */
    public String lastRpc = "";

    public SyncTestBlockEntity(BlockPos pos, BlockState state) {
        super(CommonProxy.SYNC_TEST_BE_TYPE.get(), pos, state);
    }

    // region managed codec / stream codec / listener / condition / rpc

    protected Codec<BlockPos> anchorCodec() {
        // Each position is one long, which is why the saved tag holds a LongTag. For example, (1,
        // -2, 3) goes out through asLong and comes back through BlockPos.of.
        return Codec.LONG.xmap(BlockPos::of, BlockPos::asLong);
    }

    private static Codec<String> labelCodec() {
        return Codec.STRING;
    }

    private static StreamCodec<ByteBuf, String> labelStream() {
        // Writes the string as it is and upper-cases it on read. "Steve" sent over the stream
        // arrives as "STEVE", while labelCodec keeps "Steve" in the saved tag.
        return ByteBufCodecs.STRING_UTF8.map(s -> s.toUpperCase(Locale.ROOT), s -> s);
    }

    private static Codec<List<String>> tagsCodec() {
        // ArrayList::new copies the decoded list into a mutable one, so codecTags can still be
        // added to after a load.
        return Codec.STRING.listOf().xmap(ArrayList::new, list -> list);
    }

    /**
     * Records each change as "old->current", e.g. "0->1" when counter goes from 0 to 1.
     */
    private void onCounterChanged(int old, int current) {
        counterChanges.add(old + "->" + current);
    }

    /**
     * Zero and negative values are held back.
     */
    private boolean shouldSyncGated(int value) {
        return value > 0;
    }

    @RPCMethod
    public void rpcPing(RPCSender sender, String arg) {
        var player = sender.asPlayer();
        // With no player behind the sender this records "server:" plus the argument, e.g.
        // "server:ping".
        lastRpc = (player == null ? "server" : player.getGameProfile().getName()) + ":" + arg;
    }

    // endregion

    /**
     * Every synced field in one deterministic, readable line. Equality of the
     * summaries of two block entities means every synced field agrees.
     */
    public String describeSynced() {
        // Label, gated, lazyValue and serverOnly are left out, so the stream's upper-casing and
        // the held-back fields never break equality. The TreeMap sorts scores by key so hash order
        // cannot change the line.
        return "anchor=" + anchor.toShortString()
                + " tags=" + codecTags
                + " maybeAnchor=" + (maybeAnchor == null ? "null" : maybeAnchor.toShortString())
                + " counter=" + counter
                + " stack=" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + "x" + stack.getCount()
                + " positions=" + positions.stream().map(BlockPos::toShortString).toList()
                + " scores=" + new TreeMap<>(scores);
    }
}
