package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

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
 * Carrier exercising every backing a managed field can have.
 */
public class SyncTestBlockEntity extends BlockEntity implements ISyncPersistRPCBlockEntity {

    /**
     * The storage is bound to this block entity and reads the annotated fields from it.
     */
    @Getter
    private final FieldManagedStorage syncStorage = new FieldManagedStorage(this);

    // The codec path for state stored as a long must round-trip.
    @Persisted @DescSynced @ManagedCodec("anchorCodec")
    public BlockPos anchor = BlockPos.ZERO;

    // Codec on both paths. The stream coder uppercases, keeping the two coders apart.
    @Persisted @DescSynced @ManagedCodec(value = "labelCodec", streamCodec = "labelStream")
    public String label = "";

    // A codec for the whole list.
    @Persisted @DescSynced @ManagedCodec("tagsCodec")
    public List<String> codecTags = new ArrayList<>();

    // Nullable persisted state must round-trip through save data.
    @Persisted @DescSynced @ManagedCodec("anchorCodec")
    @Nullable
    public BlockPos maybeAnchor;

    // Changes are recorded through the UpdateListener.
    @Persisted @DescSynced @UpdateListener(methodName = "onCounterChanged")
    public int counter;

    // ItemStack covers a non-primitive value.
    @Persisted @DescSynced
    public ItemStack stack = ItemStack.EMPTY;

    // Collections of managed values.
    @Persisted @DescSynced
    public List<BlockPos> positions = new ArrayList<>();
    @Persisted @DescSynced
    public Map<String, Integer> scores = new HashMap<>();

    // Only synced while shouldSyncGated holds, i.e. while the value is positive.
    @DescSynced @ConditionalSynced(methodName = "shouldSyncGated")
    public int gated;

    // Lazily managed synced value.
    @DescSynced @LazyManaged
    public int lazyValue;

    // Saved, never synced.
    @Persisted
    public int serverOnly;

    /**
     * These are not managed fields. Each side fills its own copy, and neither is saved.
     */
    public final List<String> counterChanges = new ArrayList<>();
    public String lastRpc = "";

    public SyncTestBlockEntity(BlockPos pos, BlockState blockState) {
        super(CommonProxy.SYNC_TEST_BE_TYPE.get(), pos, blockState);
    }

    protected Codec<BlockPos> anchorCodec() {
        // The position is stored as the single long from asLong, and BlockPos.of unpacks it, so x,
        // y and z must come back unchanged.
        return Codec.LONG.xmap(BlockPos::of, BlockPos::asLong);
    }

    private static Codec<String> labelCodec() {
        return Codec.STRING;
    }

    private static StreamCodec<ByteBuf, String> labelStream() {
        // Reading uppercases and writing sends the string as is. A server label "abc" therefore
        // arrives on the client as "ABC", while the save codec keeps "abc".
        return ByteBufCodecs.STRING_UTF8.map(s -> s.toUpperCase(Locale.ROOT), s -> s);
    }

    private static Codec<List<String>> tagsCodec() {
        // Decoded lists are copied into an ArrayList so the field stays mutable after loading.
        // Encoding passes the list through.
        return Codec.STRING.listOf().xmap(ArrayList::new, list -> list);
    }

    private void onCounterChanged(int oldValue, int newValue) {
        // Records one entry per notified change, for example "0->5" when the counter goes from 0
        // to 5.
        counterChanges.add(oldValue + "->" + newValue);
    }

    private boolean shouldSyncGated(int value) {
        // Zero and negative values are never synced, so the client keeps the last positive value
        // it received.
        return value > 0;
    }

    @RPCMethod
    public void rpcPing(RPCSender sender, String message) {
        // No player means the call came from the server.
        var player = sender.asPlayer();
        // Gives "server:hi" for a server call, or the player's profile name, a colon, then the
        // message.
        this.lastRpc = (player == null ? "server" : player.getGameProfile().name()) + ":" + message;
    }

    /**
     * A single string of the synced state, for comparing server and client.
     */
    public String describeSynced() {
        // Copying into a TreeMap sorts the scores by key, so HashMap order can't make the two
        // sides' strings differ. The string leaves out label, gated, lazyValue and serverOnly.
        return "anchor=" + anchor.toShortString()
                + " tags=" + codecTags
                + " maybeAnchor=" + (maybeAnchor == null ? "null" : maybeAnchor.toShortString())
                + " counter=" + counter
                + " stack=" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + "x" + stack.getCount()
                + " positions=" + positions.stream().map(BlockPos::toShortString).toList()
                + " scores=" + new TreeMap<>(scores);
    }
}
