/*
 * Captures the sync packets that a managed holder on a server level would send, so tests can
 * inspect and replay them. createSyncPacket records the changed-field bitset and payload bytes,
 * and it keeps running totals of packets and bytes. syncTo runs a sync and replays the captured
 * bytes into another holder through handleSyncPacket, and initClient copies a full initial
 * snapshot the same way. settle clears the sync and persisted dirty flags, so the next sync
 * reports only later changes. Nested types add a managed Part with fixed fields, item and fluid
 * handlers that expose their stacks, a serialized lock flag or a content version, and helpers that
 * commit one insert or extract per root transaction.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.syncdata.IContentVersion;
import com.lowdragmc.lowdraglib2.syncdata.IManaged;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.syncdata.holder.IPersistManagedHolder;
import com.lowdragmc.lowdraglib2.syncdata.holder.ISyncMangedHolder;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.lowdragmc.lowdraglib2.syncdata.storage.FieldManagedStorage;
import com.lowdragmc.lowdraglib2.syncdata.storage.IManagedStorage;

import java.util.BitSet;
import java.util.stream.Stream;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jetbrains.annotations.Nullable;

public abstract class SyncProbeHolder implements IManaged, ISyncMangedHolder, IPersistManagedHolder {
    /**
     * Chunk 2,000,000 starts at block 32,000,000, which is past the vanilla world border of
     * 29,999,984.
     */
    private static final ChunkPos BEYOND_WORLD_BORDER = new ChunkPos(2_000_000, 2_000_000);

    /**
     * One storage is returned as both the sync storage and the root storage, so ref lookups,
     * syncing and persistence all work on the same field set.
     */
    private final FieldManagedStorage storage = new FieldManagedStorage(this);
    private final ServerLevel level;

    /**
     * Holds the changed bitset and payload from the latest captured packet; syncTo sets both to
     * null first, so null means no packet was built.
     */
    @Nullable
    public BitSet sentChanged;
    @Nullable
    public byte[] sentData;

    /**
     * These running totals are never reset in this class, so a test compares their values before
     * and after the step it measures.
     */
    public long packets;
    public long payloadBytes;
    public long persistenceNotices;

    protected SyncProbeHolder(ServerLevel level) {
        this.level = level;
    }

    @Override
    public IManagedStorage getSyncStorage() {
        return storage;
    }

    @Override
    public IManagedStorage getRootStorage() {
        return storage;
    }

    @Override
    public ServerLevel getServerLevel() {
        return level;
    }

    @Override
    public ChunkPos getTrackingPos() {
        return BEYOND_WORLD_BORDER;
    }

    @Override
    public void notifyPersistence() {
        persistenceNotices++;
    }

    @Override
    public CustomPacketPayload createSyncPacket(BitSet changed, byte[] data, CompoundTag extra) {
        sentChanged = changed;
        sentData = data;
        packets++;
        // Each packet adds the data length plus the bitset's byte length. For example, bits {0,3}
        // give one byte, so 12 data bytes add 13; an empty bitset adds 0.
        payloadBytes += data.length + changed.toByteArray().length;
        // The returned payload has no fields, so the captured state lives only in sentChanged and
        // sentData.
        return CapturedSync.INSTANCE;
    }

    /**
     * Call this after setup to mark the current values as already sent and saved, so a later
     * syncTo reflects only the mutations made afterwards.
     */
    public void settle() {
        for (var ref : storage.getSyncFields()) ref.clearSyncDirty();
        for (var ref : storage.getPersistedFields()) ref.clearPersistedDirty();
    }

    /**
     * Returns false when sync(false) built no packet, which means nothing was dirty. A null client
     * checks only whether a packet would be sent. Otherwise the client decodes the same bitset and
     * bytes, with an empty extra tag.
     */
    public boolean syncTo(@Nullable SyncProbeHolder client) {
        sentChanged = null;
        sentData = null;
        sync(false);
        if (sentData == null) return false;
        if (client != null) {
            client.handleSyncPacket(level.registryAccess(), sentChanged, sentData, new CompoundTag());
        }
        return true;
    }

    public void initClient(SyncProbeHolder client) {
        var access = level.registryAccess();
        // The snapshot is written and read with the server level's registry access.
        client.deserializeInitialData(access, serializeInitialData(access));
    }

    /**
     * Sync fields are searched before persisted fields and the first name match wins, so a field
     * in both arrays resolves to its sync ref. An unknown name throws IllegalArgumentException.
     */
    public IRef<?> ref(String name) {
        return Stream.concat(Stream.of(storage.getSyncFields()), Stream.of(storage.getPersistedFields()))
                .filter(ref -> ref.getKey().getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no managed field " + name));
    }

    /**
     * The index is the field's bit position in the changed bitsets, the same mapping that
     * syncFieldNames uses. Returns -1 when no sync field has that name.
     */
    public int syncIndex(String name) {
        var fields = storage.getSyncFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getKey().getName().equals(name)) return i;
        }
        return -1;
    }

    /**
     * Set bits map to names in ascending index order; for example, bits {1,4} give the names at
     * sync indices 1 and 4. A null bitset yields "[]", and a bit at or past the field count throws
     * ArrayIndexOutOfBoundsException.
     */
    public String syncFieldNames(@Nullable BitSet changed) {
        if (changed == null) return "[]";
        var fields = storage.getSyncFields();
        return changed.stream()
                .mapToObj(i -> fields[i].getKey().getName())
                .toList()
                .toString();
    }

    public Tag syncedValue(String name) {
        // Encodes the field's current value as initial-sync NBT, through an NBT serialization
        // context from the level's registries.
        return ref(name).readInitialSync(level.registryAccess().createSerializationContext(NbtOps.INSTANCE));
    }

    private record CapturedSync() implements CustomPacketPayload {
        /**
         * A single shared instance is enough, because the record has no components.
         */
        private static final CapturedSync INSTANCE = new CapturedSync();
        private static final Type<CapturedSync> TYPE = new Type<>(LDLib2.id("sync_probe"));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Managed part whose persistence notices are forwarded to the given callback. */
    public static class Part implements IManaged {
        private final FieldManagedStorage storage = new FieldManagedStorage(this);
        private final Runnable onPersist;

        /**
         * Eight fields are both persisted and desc-synced; duration starts at 200, parallel and
         * speed at 1, and the rest at zero or false.
         */
        @Persisted @DescSynced public int progress;
        @Persisted @DescSynced public int duration = 200;
        @Persisted @DescSynced public boolean working;
        @Persisted @DescSynced public long consumed;
        @Persisted @DescSynced public int parallel = 1;
        @Persisted @DescSynced public float speed = 1;
        @Persisted @DescSynced public boolean waiting;
        @Persisted @DescSynced public int tier;

        public Part(Runnable onPersist) {
            this.onPersist = onPersist;
        }

        @Override
        public IManagedStorage getSyncStorage() {
            return storage;
        }

        @Override
        public void notifyPersistence() {
            // Persistence notices go to the owner's callback, because the part has no level or
            // holder of its own.
            onPersist.run();
        }
    }

    /** Exposes the protected stack list for assertions. */
    public static class ExposedItems extends ItemStacksResourceHandler {
        public ExposedItems() {
            // Starts with zero slots; call resize before indexing.
            this(0);
        }

        public ExposedItems(int size) {
            super(size);
        }

        public ItemStack live(int index) {
            // Returns the list element itself, so edits to it bypass set.
            return stacks.get(index);
        }

        public void put(int index, ItemStack stack) {
            set(index, ItemResource.of(stack), stack.getCount());
        }

        public void resize(int size) {
            // Replaces every slot with an empty list of the new size, which discards the previous
            // contents.
            setStacks(NonNullList.withSize(size, ItemStack.EMPTY));
        }
    }

    public static class ExposedTank extends FluidStacksResourceHandler {
        public ExposedTank(int capacity) {
            // One tank slot with the given capacity.
            super(1, capacity);
        }

        public FluidStack live() {
            return stacks.get(0);
        }

        public int fill(Fluid fluid, int amount) {
            // Commits at once and returns the amount actually accepted, which can be less than
            // amount.
            return SyncProbeHolder.insert(this, FluidResource.of(fluid), amount);
        }

        public int drain(int amount) {
            // Drains whatever fluid is in slot 0; an empty tank gives an empty resource, so
            // extract returns 0.
            return SyncProbeHolder.extract(this, getResource(0), amount);
        }
    }

    public static <T extends Resource> int insert(ResourceHandler<T> handler, T resource, int amount) {
        // Opening a root transaction and committing it applies the insert immediately; the return
        // value is the amount actually moved.
        try (Transaction transaction = Transaction.openRoot()) {
            int inserted = handler.insert(resource, amount, transaction);
            transaction.commit();
            return inserted;
        }
    }

    public static <T extends Resource> int extract(ResourceHandler<T> handler, T resource, int amount) {
        // An empty resource returns 0 without opening a transaction.
        if (resource.isEmpty()) return 0;
        try (Transaction transaction = Transaction.openRoot()) {
            int extracted = handler.extract(resource, amount, transaction);
            transaction.commit();
            return extracted;
        }
    }

    // subclass field written and read alongside the base contents
    public static class LockableItems extends ExposedItems {
        public boolean locked;

        public LockableItems(int size) {
            super(size);
        }

        @Override
        public void serialize(ValueOutput output) {
            super.serialize(output);
            // The flag is written after the base slot data, under its own key.
            output.putBoolean("locked", locked);
        }

        @Override
        public void deserialize(ValueInput input) {
            super.deserialize(input);
            // Data saved without the key loads as unlocked.
            locked = input.getBooleanOr("locked", false);
        }
    }

    public static class LockableTank extends ExposedTank {
        public boolean locked;

        public LockableTank(int capacity) {
            super(capacity);
        }

        @Override
        public void serialize(ValueOutput output) {
            super.serialize(output);
            output.putBoolean("locked", locked);
        }

        @Override
        public void deserialize(ValueInput input) {
            super.deserialize(input);
            locked = input.getBooleanOr("locked", false);
        }
    }

    // content-changed hook bumps the version
    public static class VersionedItems extends LockableItems implements IContentVersion {
        /**
         * Starts at 0 and only increases; readers detect a change by comparing it with a value
         * they read earlier.
         */
        private volatile long version;

        public VersionedItems(int size) {
            super(size);
        }

        /**
         * Locking changes no slot, so onContentsChanged never fires; the version is bumped here by
         * hand so the serialized flag change is still detected.
         */
        public void setLocked(boolean locked) {
            this.locked = locked;
            version++;
        }

        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            // Every slot change bumps the version before the inherited handling runs.
            version++;
            super.onContentsChanged(index, previousContents);
        }

        @Override
        public long getContentVersion() {
            return version;
        }
    }

    /**
     * Has no setLocked, so writing locked directly leaves the version unchanged.
     */
    public static class VersionedTank extends LockableTank implements IContentVersion {
        private volatile long version;

        public VersionedTank(int capacity) {
            super(capacity);
        }

        @Override
        protected void onContentsChanged(int index, FluidStack previousContents) {
            version++;
            super.onContentsChanged(index, previousContents);
        }

        @Override
        public long getContentVersion() {
            return version;
        }
    }
}
