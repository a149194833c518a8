package com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncProbeHolder;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.joml.Vector3f;

/**
 * The test subjects of the sync benchmark. Each profile is a little holder covering one
 * dimension of the serializers: the fields it holds and what its per-period work mutates.
 * <p>
 * Active work is deterministic in the {@code period}: the same period changes the same
 * fields to the same values.
 */
public final class SyncBenchProfiles {
    /**
     * The class holds only constants and nested types and is never instantiated.
     */
    private SyncBenchProfiles() {}

    /**
     * One test subject: a display name, a fields summary, a factory and the per-period work.
     */
    public record Profile<H extends SyncProbeHolder>(String name, String fields,
                                                     Function<ServerLevel, H> factory,
                                                     Work<H> work) {
        /**
         * Each call builds a fresh holder on the given level, so separate runs share no holder
         * state.
         */
        public H create(ServerLevel level) {
            return factory.apply(level);
        }
    }

    /** Mutates a holder for sync period {@code period}. */
    @FunctionalInterface
    public interface Work<H> {
        void apply(H holder, int period);
    }

    /** Operating mode; synced as an enum field by {@link Mixed}. */
    public enum Mode {
        IDLE,
        AUTO,
        MANUAL
    }

    // --- Shared sample data --------------------------------------------------

    private static final Item[] ITEMS = {Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT,
            Items.COAL, Items.REDSTONE, Items.DIAMOND, Items.EMERALD, Items.LAPIS_LAZULI,
            Items.QUARTZ};

    /** Fills every slot with an item from {@link #ITEMS}, cycling through them. */
    private static void fill(ItemStacksResourceHandler handler) {
        for (int i = 0; i < handler.size(); i++) {
            // Slot i gets ITEMS[i % 9] with a count of 16 + i. In a 9-slot handler, slot 0 holds
            // 16 iron ingots and slot 8 holds 24 quartz. Larger handlers wrap back to iron ingots.
            handler.set(i, ItemResource.of(ITEMS[i % ITEMS.length]), 16 + i);
        }
    }

    // --- Small profiles: one dimension each -----------------------------------

    /** Primitives only: 4 booleans, 3 ints, a long, a float, an enum. */
    public static class Primitives extends SyncProbeHolder {
        /**
         * The four booleans (working, active, wasActive, allowOutput) match "4 boolean" in the
         * PRIMITIVES summary string. That string is written by hand, so update it when fields
         * change.
         */
        @DescSynced @Persisted
        public boolean working, active, wasActive;
        @DescSynced @Persisted
        public boolean allowOutput = true;
        @DescSynced @Persisted
        public int progress, maxProgress = 200, tier = 1;
        @DescSynced @Persisted
        public long energy = 100_000;
        @DescSynced @Persisted
        public float speed = 1.0f;
        @DescSynced @Persisted
        public Direction facing = Direction.NORTH;

        public Primitives(ServerLevel level) {
            super(level);
        }
    }

    /** Immutable values: a String, a UUID, an Identifier, a BlockState, an Item. */
    public static class Values extends SyncProbeHolder {
        @DescSynced @Persisted
        public String status = "idle";
        @DescSynced @Persisted
        public UUID owner = new UUID(42, 7);
        @DescSynced @Persisted
        public Identifier recipe = LDLib2.id("recipe");
        @DescSynced @Persisted
        public BlockState casing = Blocks.IRON_BLOCK.defaultBlockState();
        @DescSynced @Persisted
        public Item filter = Items.IRON_INGOT;

        public Values(ServerLevel level) {
            super(level);
        }
    }

    /** Mutable values: an ItemStack, a FluidStack, a BlockPos, a Vector3f. */
    public static class MutableValues extends SyncProbeHolder {
        @DescSynced @Persisted
        public ItemStack stack = new ItemStack(Items.IRON_INGOT, 16);
        @DescSynced @Persisted
        public FluidStack fluid = new FluidStack(Fluids.WATER, 1000);
        @DescSynced @Persisted
        public BlockPos target = new BlockPos(10, 64, -10);
        @DescSynced @Persisted
        public Vector3f offset = new Vector3f(0.5f, 1.0f, 0.5f);

        public MutableValues(ServerLevel level) {
            super(level);
        }
    }

    /** Custom codecs: a List<String> and a BlockPos behind @ManagedCodec. */
    public static class Codecs extends SyncProbeHolder {
        @DescSynced @Persisted @ManagedCodec("tagsCodec")
        public List<String> tags = new ArrayList<>(List.of("ore", "ingot", "dust", "plate"));
        @DescSynced @Persisted @ManagedCodec("posCodec")
        public BlockPos anchor = new BlockPos(10, 64, -10);

        public Codecs(ServerLevel level) {
            super(level);
        }

        // Referenced above only by name through the @ManagedCodec strings.
        @SuppressWarnings("unused")
        private static Codec<List<String>> tagsCodec() {
            // Decoded lists are copied into an ArrayList so the field stays mutable after a load.
            // The CODECS work calls tags.set(0, ...) on it.
            return Codec.STRING.listOf().xmap(ArrayList::new, list -> list);
        }

        @SuppressWarnings("unused")
        private static Codec<BlockPos> posCodec() {
            // The position is packed into a single long with BlockPos.asLong and restored with
            // BlockPos.of.
            return Codec.LONG.xmap(BlockPos::of, BlockPos::asLong);
        }
    }

    /** Container handlers: a full ItemStacksResourceHandler and a FluidStacksResourceHandler. */
    public static class Containers extends SyncProbeHolder {
        @DescSynced @Persisted
        public final ItemStacksResourceHandler items = new ItemStacksResourceHandler(9);
        @DescSynced @Persisted
        public final FluidStacksResourceHandler tank = new FluidStacksResourceHandler(1, 16000);

        public Containers(ServerLevel level) {
            super(level);
            SyncBenchProfiles.fill(items);
            // The tank has one slot with a capacity of 16000 and is filled to 8000, half its
            // capacity.
            tank.set(0, FluidResource.of(Fluids.WATER), 8000);
        }
    }

    /** Handler subclasses overriding serialize hooks: extra state the base format lacks. */
    public static class CustomContainers extends SyncProbeHolder {
        @DescSynced @Persisted
        public final LockableItems items = new LockableItems(9);
        @DescSynced @Persisted
        public final LockableTank tank = new LockableTank(16000);

        public CustomContainers(ServerLevel level) {
            super(level);
            SyncBenchProfiles.fill(items);
            tank.set(0, FluidResource.of(Fluids.WATER), 8000);
        }
    }

    /** The same subclasses, but counting their changes through {@code IContentVersion}. */
    public static class VersionedContainers extends SyncProbeHolder {
        @DescSynced @Persisted
        public final VersionedItems items = new VersionedItems(9);
        @DescSynced @Persisted
        public final VersionedTank tank = new VersionedTank(16000);

        public VersionedContainers(ServerLevel level) {
            super(level);
            SyncBenchProfiles.fill(items);
            tank.set(0, FluidResource.of(Fluids.WATER), 8000);
        }
    }

    /** Host collections: List<String>, List<Integer>, Map<String,Integer>, List<BlockPos>. */
    public static class CollectionFields extends SyncProbeHolder {
        @DescSynced @Persisted
        public List<String> names = new ArrayList<>();
        @DescSynced @Persisted
        public List<Integer> amounts = new ArrayList<>();
        @DescSynced @Persisted
        public Map<String, Integer> counts = new HashMap<>();
        @DescSynced @Persisted
        public List<BlockPos> links = new ArrayList<>();

        public CollectionFields(ServerLevel level) {
            super(level);
            // Each collection gets eight entries, matching the "(8)" in the COLLECTIONS summary.
            // Names run from entry0 to entry7, amounts and map values from 1000 to 1007, and links
            // are (i, 64, -i).
            for (int i = 0; i < 8; i++) {
                names.add("entry" + i);
                amounts.add(1000 + i);
                counts.put("key" + i, 1000 + i);
                links.add(new BlockPos(i, 64, -i));
            }
        }
    }

    /** Host arrays: int[16] and a 9-slot ItemStack array. */
    public static class ArrayFields extends SyncProbeHolder {
        @DescSynced @Persisted
        public int[] levels = new int[16];
        @DescSynced @Persisted
        public ItemStack[] slots = new ItemStack[9];

        public ArrayFields(ServerLevel level) {
            super(level);
            for (int i = 0; i < slots.length; i++) {
                // ITEMS is indexed directly, not modulo, so slots.length must stay at most
                // ITEMS.length (9). A longer array throws ArrayIndexOutOfBoundsException here.
                slots[i] = new ItemStack(ITEMS[i], 16 + i);
            }
        }
    }

    /** A nested {@code IManaged} sub-object. */
    public static class Nested extends SyncProbeHolder {
        // Sub-objects receive persistence notices through an explicit dirty callback.
        @DescSynced @Persisted
        public final Part logic = new Part(this::notifyPersistence);

        public Nested(ServerLevel level) {
            super(level);
        }
    }

    // --- The mixed profile: a GTCEu-like machine -------------------------------

    /**
     * Modelled on a GTCEu machine: booleans, numbers, directions, a mode enum, two 9-slot
     * item buffers, a 16 buckets fluid tank and a nested part with its own progress fields.
     */
    public static class Mixed extends SyncProbeHolder {
        @DescSynced @Persisted
        public boolean working, active;
        @DescSynced @Persisted
        public boolean allowOutput = true;
        @DescSynced @Persisted
        public int tier = 1;
        @DescSynced @Persisted
        public long energy = 100_000;
        @DescSynced @Persisted
        public Direction facing = Direction.NORTH;
        @DescSynced @Persisted
        public Direction outputFacing = Direction.SOUTH;
        @DescSynced @Persisted
        public Mode mode = Mode.AUTO;
        @DescSynced @Persisted
        public final ItemStacksResourceHandler importItems = new ItemStacksResourceHandler(9);
        @DescSynced @Persisted
        public final ItemStacksResourceHandler exportItems = new ItemStacksResourceHandler(9);
        @DescSynced @Persisted
        public final FluidStacksResourceHandler tank = new FluidStacksResourceHandler(1, 16000);
        @DescSynced @Persisted
        public final Part logic = new Part(this::notifyPersistence);

        public Mixed(ServerLevel level) {
            super(level);
            SyncBenchProfiles.fill(importItems);
            tank.set(0, FluidResource.of(Fluids.WATER), 8000);
        }

        /**
         * One period of work: the part's progress, the working flag and the energy change;
         * every 20th period also writes an export slot. Values are deterministic in the period.
         */
        public void work(int period) {
            // Progress cycles from 0 to duration - 1. A duration of 0 throws ArithmeticException.
            logic.progress = period % logic.duration;
            working = true;
            // Starting from 100000, energy reaches 0 after 3125 periods and keeps falling. There
            // is no floor.
            energy -= 32;
            if (period % 20 == 0) {
                // The count is (period / 20) % 64 + 1, so it stays between 1 and 64 for
                // non-negative periods. Period 0 writes 1, period 40 writes 3, and period 1280
                // wraps back to 1.
                exportItems.set(0, ItemResource.of(Items.IRON_INGOT), (period / 20) % 64 + 1);
            }
        }
    }

    // --- Catalogue ------------------------------------------------------------

    public static final Profile<Primitives> PRIMITIVES =
            new Profile<>("primitives", "4 boolean, 3 int, long, float, enum",
                    Primitives::new, (h, p) -> h.progress = p);

    /**
     * Even periods write "busy" and odd periods write "idle". The field starts as "idle", so
     * period 0 already changes it.
     */
    public static final Profile<Values> VALUES =
            new Profile<>("immutable values", "String, UUID, Identifier, BlockState, Item",
                    Values::new, (h, p) -> h.status = (p & 1) == 0 ? "busy" : "idle");

    /**
     * The count toggles between 16 and 17 on the same stack object, which is edited in place
     * rather than replaced. Period 0 writes the constructed count of 16.
     */
    public static final Profile<MutableValues> MUTABLE_VALUES = new Profile<>("mutable values",
            "ItemStack, FluidStack, BlockPos, Vector3f", MutableValues::new,
            (h, p) -> h.stack.setCount(16 + (p & 1)));

    /**
     * Period 0 writes "ore", the constructed value. Later periods alternate between "ore" and
     * "raw".
     */
    public static final Profile<Codecs> CODECS = new Profile<>("@ManagedCodec", "List<String>(4), BlockPos",
            Codecs::new, (h, p) -> h.tags.set(0, (p & 1) == 0 ? "ore" : "raw"));

    /**
     * Slot 0 toggles between 16 and 17 iron ingots. The initial fill already holds 16, so period 0
     * writes the value set at construction. From then on, consecutive periods always differ.
     */
    public static final Profile<Containers> CONTAINERS = new Profile<>("containers",
            "ItemStacksResourceHandler(9 full), FluidStacksResourceHandler",
            Containers::new,
            (h, p) -> h.items.set(0, ItemResource.of(ITEMS[0]), 16 + (p & 1)));

    /**
     * The work is identical to CONTAINERS, so the three container rows differ only in the handler
     * classes.
     */
    public static final Profile<CustomContainers> CUSTOM_CONTAINERS = new Profile<>("containers overriding serialize",
            "ItemStacksResourceHandler(9 full) and FluidStacksResourceHandler subclasses that save extra state",
            CustomContainers::new,
            (h, p) -> h.items.set(0, ItemResource.of(ITEMS[0]), 16 + (p & 1)));

    public static final Profile<VersionedContainers> VERSIONED_CONTAINERS = new Profile<>("containers with a content version",
            "the same subclasses, counting their changes through IContentVersion",
            VersionedContainers::new,
            (h, p) -> h.items.set(0, ItemResource.of(ITEMS[0]), 16 + (p & 1)));

    /**
     * Period 0 writes 1000, the constructed value. Later periods alternate between 1000 and 1001.
     */
    public static final Profile<CollectionFields> COLLECTIONS = new Profile<>("collections",
            "List<String>(8), List<Integer>(8), Map<String,Integer>(8), List<BlockPos>(8)",
            CollectionFields::new,
            (h, p) -> h.amounts.set(0, 1000 + (p & 1)));

    /**
     * levels[0] starts at 0, so period 0 writes the existing value. Every later period writes a
     * new one.
     */
    public static final Profile<ArrayFields> ARRAYS = new Profile<>("arrays", "int[16], ItemStack[9]",
            ArrayFields::new, (h, p) -> h.levels[0] = p);

    public static final Profile<Nested> NESTED = new Profile<>("nested IManaged", "1 sub-object with 8 primitives",
            Nested::new, (h, p) -> h.logic.progress = p);

    public static final Profile<Mixed> MIXED = new Profile<>("GTCEu-like machine",
            "3 boolean, int, long, 2 Direction, enum, 2 ItemStacksResourceHandler(9), " +
                    "FluidStacksResourceHandler, nested logic(8)", Mixed::new, Mixed::work);

    public static final List<Profile<?>> ALL = List.of(
            PRIMITIVES, VALUES, MUTABLE_VALUES, CODECS, CONTAINERS, CUSTOM_CONTAINERS,
            VERSIONED_CONTAINERS, COLLECTIONS, ARRAYS, NESTED, MIXED);
}
