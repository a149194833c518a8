/*
 * Runs game tests that check that managed fields are sent to a client and reported to persistence
 * exactly when their values change, and not when they are reassigned to equal values. Most tests
 * build a server-side probe on which settle has run and a fresh client probe, give the client its
 * first state with initClient, change the server and call syncTo. They then read sentChanged,
 * persistenceNotices and packets to see what was sent and noticed. Other tests drive accessors
 * directly through obtainManagedMark, updateMark and areDifferent, or save and load tags. Every
 * test gathers failure messages and reports them once at the end, so one run lists every failing
 * case.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.syncdata.accessor.direct.CustomDirectAccessor;
import com.lowdragmc.lowdraglib2.syncdata.accessor.readonly.ValueIOSerializableReadOnlyAccessor;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ConditionalSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.LazyManaged;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Checks that each kind of managed field is synced and persisted exactly when it changes.
 */
public final class SyncChangeDetectionGameTest {
    /**
     * Each path string is both the function key and the test name. registerFunctions and register
     * must name the same set, or a registered test will have no function to run.
     */
    private static final String EVERY_FIELD_KIND_SYNCS_EXACTLY_ITS_CHANGES_PATH = "sync_change_detection_every_field_kind_syncs_exactly_its_changes";
    private static final String CONDITIONAL_FIELD_WAITS_FOR_ITS_CONDITION_PATH = "sync_change_detection_conditional_field_waits_for_its_condition";
    private static final String LAZY_FIELD_WAITS_FOR_MARK_DIRTY_PATH = "sync_change_detection_lazy_field_waits_for_mark_dirty";
    private static final String CHANGES_IN_ONE_PERIOD_SHARE_ONE_PACKET_PATH = "sync_change_detection_changes_in_one_period_share_one_packet";
    private static final String CODEC_MARK_WORKS_IN_ANY_BUILDER_ORDER_PATH = "sync_change_detection_codec_mark_works_in_any_builder_order";
    private static final String SUBCLASSED_ACCESSORS_KEEP_THEIR_OWN_COMPARISON_PATH = "sync_change_detection_subclassed_accessors_keep_their_own_comparison";
    private static final String CODEC_MARK_NOTICES_A_VALUE_ENCODED_AS_EMPTY_PATH = "sync_change_detection_codec_mark_notices_a_value_encoded_as_empty";
    private static final String NULL_ELEMENTS_SURVIVE_SAVING_AND_THE_FIRST_SYNC_PATH = "sync_change_detection_null_elements_survive_saving_and_the_first_sync";
    private static final String UNSENT_NESTED_CHANGES_NOTIFY_PERSISTENCE_ONCE_PER_CHANGE_PATH = "sync_change_detection_unsent_nested_changes_notify_persistence_once_per_change";

    /**
     * Binds each path to its test method, so the function key built from the path in register
     * resolves to that method.
     */
    static void registerFunctions() {
        SyncDataGameTests.registerFunction(EVERY_FIELD_KIND_SYNCS_EXACTLY_ITS_CHANGES_PATH, SyncChangeDetectionGameTest::everyFieldKindSyncsExactlyItsChanges);
        SyncDataGameTests.registerFunction(CONDITIONAL_FIELD_WAITS_FOR_ITS_CONDITION_PATH, SyncChangeDetectionGameTest::conditionalFieldWaitsForItsCondition);
        SyncDataGameTests.registerFunction(LAZY_FIELD_WAITS_FOR_MARK_DIRTY_PATH, SyncChangeDetectionGameTest::lazyFieldWaitsForMarkDirty);
        SyncDataGameTests.registerFunction(CHANGES_IN_ONE_PERIOD_SHARE_ONE_PACKET_PATH, SyncChangeDetectionGameTest::changesInOnePeriodShareOnePacket);
        SyncDataGameTests.registerFunction(CODEC_MARK_WORKS_IN_ANY_BUILDER_ORDER_PATH, SyncChangeDetectionGameTest::codecMarkWorksInAnyBuilderOrder);
        SyncDataGameTests.registerFunction(SUBCLASSED_ACCESSORS_KEEP_THEIR_OWN_COMPARISON_PATH, SyncChangeDetectionGameTest::subclassedAccessorsKeepTheirOwnComparison);
        SyncDataGameTests.registerFunction(CODEC_MARK_NOTICES_A_VALUE_ENCODED_AS_EMPTY_PATH, SyncChangeDetectionGameTest::codecMarkNoticesAValueEncodedAsEmpty);
        SyncDataGameTests.registerFunction(NULL_ELEMENTS_SURVIVE_SAVING_AND_THE_FIRST_SYNC_PATH, SyncChangeDetectionGameTest::nullElementsSurviveSavingAndTheFirstSync);
        SyncDataGameTests.registerFunction(UNSENT_NESTED_CHANGES_NOTIFY_PERSISTENCE_ONCE_PER_CHANGE_PATH, SyncChangeDetectionGameTest::unsentNestedChangesNotifyPersistenceOncePerChange);
    }

    /**
     * Adds one function-backed test for each of the nine paths. All of them share the same test
     * data object, built once from the environment and the "empty" name.
     */
    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        var testData = SyncDataGameTests.defaultTestData(environment, "empty");
        SyncDataGameTests.registerFunctionTest(event, EVERY_FIELD_KIND_SYNCS_EXACTLY_ITS_CHANGES_PATH, SyncDataGameTests.functionKey(EVERY_FIELD_KIND_SYNCS_EXACTLY_ITS_CHANGES_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, CONDITIONAL_FIELD_WAITS_FOR_ITS_CONDITION_PATH, SyncDataGameTests.functionKey(CONDITIONAL_FIELD_WAITS_FOR_ITS_CONDITION_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, LAZY_FIELD_WAITS_FOR_MARK_DIRTY_PATH, SyncDataGameTests.functionKey(LAZY_FIELD_WAITS_FOR_MARK_DIRTY_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, CHANGES_IN_ONE_PERIOD_SHARE_ONE_PACKET_PATH, SyncDataGameTests.functionKey(CHANGES_IN_ONE_PERIOD_SHARE_ONE_PACKET_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, CODEC_MARK_WORKS_IN_ANY_BUILDER_ORDER_PATH, SyncDataGameTests.functionKey(CODEC_MARK_WORKS_IN_ANY_BUILDER_ORDER_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, SUBCLASSED_ACCESSORS_KEEP_THEIR_OWN_COMPARISON_PATH, SyncDataGameTests.functionKey(SUBCLASSED_ACCESSORS_KEEP_THEIR_OWN_COMPARISON_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, CODEC_MARK_NOTICES_A_VALUE_ENCODED_AS_EMPTY_PATH, SyncDataGameTests.functionKey(CODEC_MARK_NOTICES_A_VALUE_ENCODED_AS_EMPTY_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, NULL_ELEMENTS_SURVIVE_SAVING_AND_THE_FIRST_SYNC_PATH, SyncDataGameTests.functionKey(NULL_ELEMENTS_SURVIVE_SAVING_AND_THE_FIRST_SYNC_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, UNSENT_NESTED_CHANGES_NOTIFY_PERSISTENCE_ONCE_PER_CHANGE_PATH, SyncDataGameTests.functionKey(UNSENT_NESTED_CHANGES_NOTIFY_PERSISTENCE_ONCE_PER_CHANGE_PATH), testData);
    }

    /** A container whose slots are read through an overriding getResource. */
    public static class PassThroughItems extends SyncProbeHolder.ExposedItems {
        public PassThroughItems(int size) {
            super(size);
        }

        @Override
        public ItemResource getResource(int slot) {
            // Delegates unchanged, so equal contents must still compare equal and changed contents
            // must still be detected.
            return super.getResource(slot);
        }
    }

    /** A holder with one field of every kind whose changes are detected. */
    public static class Probe extends SyncProbeHolder {
        /**
         * All fields marked Persisted and DescSynced are expected to sync and persist on a real
         * change. Only gated, lazy and persistOnly follow other rules.
         */
        @Persisted
        @DescSynced
        public int intValue;

        @Persisted
        @DescSynced
        public long longValue;

        @Persisted
        @DescSynced
        public float floatValue;

        @Persisted
        @DescSynced
        public double doubleValue;

        @Persisted
        @DescSynced
        public boolean boolValue;

        @Persisted
        @DescSynced
        public String text = "text";

        @Persisted
        @DescSynced
        public Direction facing = Direction.NORTH;

        @Persisted
        @DescSynced
        public Item item = Items.STONE;

        @Persisted
        @DescSynced
        public UUID owner = new UUID(1, 2);

        @Persisted
        @DescSynced
        public Identifier location = LDLib2.id("a");

        @Persisted
        @DescSynced
        public BlockState state = Blocks.STONE.defaultBlockState();

        @Persisted
        @DescSynced
        public ItemStack stack = new ItemStack(Items.APPLE, 2);

        @Persisted
        @DescSynced
        public FluidStack fluid = new FluidStack(Fluids.WATER, 100);

        /**
         * Declared as BlockPos but holding a MutableBlockPos, so one case can cast it and move it
         * in place, and another can replace it with an equal immutable copy.
         */
        @Persisted
        @DescSynced
        public BlockPos pos = new BlockPos.MutableBlockPos(1, 2, 3);

        @Persisted
        @DescSynced
        public Vector3f vector = new Vector3f(1, 2, 3);

        /**
         * Starts as three zeros, so setting element 1 to 7 is a real change of one element.
         */
        @Persisted
        @DescSynced
        public int[] ints = new int[3];

        /**
         * Index 1 holds the empty stack, so assigning a stick there changes an element. Index 0
         * holds one apple, so growing it in place makes a count of 2.
         */
        @Persisted
        @DescSynced
        public ItemStack[] stacks = new ItemStack[]{new ItemStack(Items.APPLE), ItemStack.EMPTY};

        @Persisted
        @DescSynced
        public List<String> strings = new ArrayList<>(List.of("a"));

        @Persisted
        @DescSynced
        public List<Integer> integers = new ArrayList<>(List.of(1000));

        @Persisted
        @DescSynced
        public List<BlockPos> positions = new ArrayList<>(List.of(BlockPos.ZERO));

        @Persisted
        @DescSynced
        public Map<String, Integer> scores = new HashMap<>(Map.of("a", 1));

        /**
         * The codec is named by method, and tagsCodec in this class supplies it. The field is used
         * to check that a list read through a custom codec still notices an added element.
         */
        @Persisted
        @DescSynced
        @ManagedCodec(value = "tagsCodec")
        public List<String> codecTags = new ArrayList<>(List.of("a"));

        @Persisted
        @DescSynced
        public final SyncProbeHolder.ExposedItems items = new SyncProbeHolder.ExposedItems(3);

        @Persisted
        @DescSynced
        public final SyncProbeHolder.ExposedTank tank = new SyncProbeHolder.ExposedTank(1000);

        @Persisted
        @DescSynced
        public final SyncProbeHolder.LockableItems lockableItems = new SyncProbeHolder.LockableItems(2);

        @Persisted
        @DescSynced
        public final PassThroughItems passThroughItems = new PassThroughItems(2);

        @Persisted
        @DescSynced
        public List<Direction> directions = new ArrayList<>(List.of(Direction.UP));

        @Persisted
        @DescSynced
        public Map<Direction, Item> itemsBySide = new HashMap<>(Map.of(Direction.NORTH, Items.STONE));

        @Persisted
        @DescSynced
        public final SyncProbeHolder.LockableTank lockableTank = new SyncProbeHolder.LockableTank(1000);

        @Persisted
        @DescSynced
        public final List<SyncProbeHolder.ExposedItems> itemList = new ArrayList<>(List.of(new SyncProbeHolder.ExposedItems(2)));

        @Persisted
        @DescSynced
        public final Map<String, MapSerializationGameTest.NestedReadOnly> nestedMap = new HashMap<>(Map.of("a", new MapSerializationGameTest.NestedReadOnly(1, "x")));

        /**
         * The part is given the holder's notifyPersistence, so changes inside the nested part
         * count toward this probe's persistenceNotices.
         */
        @Persisted
        @DescSynced
        public final SyncProbeHolder.Part part = new SyncProbeHolder.Part(this::notifyPersistence);

        /**
         * Sent only while isPositive holds for the current value. It has no Persisted, so changing
         * it must never notify persistence.
         */
        @DescSynced
        @ConditionalSynced(methodName = "isPositive")
        public int gated;

        /**
         * A change alone is not sent; the lazy test needs markDirty("lazy") before syncTo sends
         * it.
         */
        @DescSynced
        @LazyManaged
        public int lazy;

        /** Non-synced, yet saved with the tag. */
        @Persisted
        public int persistOnly;

        /**
         * Fills the containers and tanks so the in-place cases have something to change. For
         * example, live(1) returns the four gold ingots, so growing it in place makes 5. The tank
         * holds 200 of its 1000 capacity, so filling 100 more gives 300, and draining 1000 empties
         * it.
         */
        public Probe(ServerLevel level) {
            super(level);
            items.put(0, new ItemStack(Items.IRON_INGOT, 4));
            items.put(1, new ItemStack(Items.GOLD_INGOT, 4));
            tank.fill(Fluids.WATER, 200);
            lockableItems.put(0, new ItemStack(Items.IRON_INGOT, 4));
            passThroughItems.put(0, new ItemStack(Items.IRON_INGOT, 4));
            lockableTank.fill(Fluids.WATER, 200);
            itemList.getFirst().put(0, new ItemStack(Items.IRON_INGOT, 4));
        }

        /**
         * Found through the methodName in ConditionalSynced. A zero value counts as not positive,
         * so 0 and every negative value hold the field back.
         */
        private boolean isPositive(int value) {
            return value > 0;
        }

        /**
         * Found through the name given in ManagedCodec. Decoded lists are passed to the ArrayList
         * constructor, so the field receives an ArrayList, while encoding passes the list through
         * unchanged.
         */
        private static Codec<List<String>> tagsCodec() {
            return Codec.STRING.listOf().xmap(ArrayList::new, list -> list);
        }
    }

    /**
     * One row of the main test. The field name is used with syncIndex and syncedValue, so it must
     * match the field's sync name. expectSync and expectPersist say whether the change should be
     * sent and whether it should notify persistence.
     */
    private record Case(String name, String field, Consumer<Probe> change, boolean expectSync, boolean expectPersist) {
        /**
         * For a real change of a field that is both synced and persisted: it must be sent and must
         * notify persistence.
         */
        static Case synced(String name, String field, Consumer<Probe> change) {
            return new Case(name, field, change, true, true);
        }

        /**
         * For a write that leaves the value equal: it must be neither sent nor persisted. This
         * shows that comparison goes by value, not by object identity.
         */
        static Case unchanged(String name, String field, Consumer<Probe> change) {
            return new Case(name, field, change, false, false);
        }
    }

    /**
     * Each case runs on its own fresh probe, so its change starts from the constructor values and
     * never stacks on an earlier case. For example, "tank drained empty" starts from 200 units and
     * ends with none. The one persist-only row uses the record constructor directly, expecting
     * persistence without sync.
     */
    private static final List<Case> CASES = List.of(
            Case.synced("int assigned", "intValue", p -> p.intValue = 5),
            Case.synced("long assigned", "longValue", p -> p.longValue = 1L << 40),
            Case.synced("float assigned", "floatValue", p -> p.floatValue = 0.5F),
            Case.synced("double assigned", "doubleValue", p -> p.doubleValue = 0.25D),
            Case.synced("boolean assigned", "boolValue", p -> p.boolValue = true),
            Case.synced("String assigned", "text", p -> p.text = "changed"),
            Case.synced("enum assigned", "facing", p -> p.facing = Direction.SOUTH),
            Case.synced("registry entry assigned", "item", p -> p.item = Items.DIAMOND),
            Case.synced("UUID assigned", "owner", p -> p.owner = new UUID(3, 4)),
            Case.synced("Identifier assigned", "location", p -> p.location = LDLib2.id("b")),
            Case.synced("BlockState assigned", "state", p -> p.state = Blocks.DIRT.defaultBlockState()),
            Case.synced("ItemStack assigned", "stack", p -> p.stack = new ItemStack(Items.DIAMOND)),
            Case.synced("ItemStack grown in place", "stack", p -> p.stack.grow(1)),
            Case.synced("ItemStack renamed in place", "stack", p -> p.stack.set(DataComponents.CUSTOM_NAME, Component.literal("renamed"))),
            Case.synced("FluidStack grown in place", "fluid", p -> p.fluid.grow(10)),
            Case.synced("mutable BlockPos moved in place", "pos", p -> ((BlockPos.MutableBlockPos) p.pos).move(Direction.UP)),
            Case.synced("Vector3f changed in place", "vector", p -> p.vector.x = 5),
            Case.synced("int[] element assigned", "ints", p -> p.ints[1] = 7),
            Case.synced("ItemStack[] element assigned", "stacks", p -> p.stacks[1] = new ItemStack(Items.STICK)),
            Case.synced("ItemStack[] element grown in place", "stacks", p -> p.stacks[0].grow(1)),
            Case.synced("List<String> added to", "strings", p -> p.strings.add("b")),
            Case.synced("List<String> element set", "strings", p -> p.strings.set(0, "z")),
            Case.synced("List<String> element set to null", "strings", p -> p.strings.set(0, null)),
            Case.synced("List<Direction> element set", "directions", p -> p.directions.set(0, Direction.DOWN)),
            Case.synced("Map<Direction, Item> value replaced", "itemsBySide", p -> p.itemsBySide.put(Direction.NORTH, Items.DIAMOND)),
            Case.synced("Map<Direction, Item> key added", "itemsBySide", p -> p.itemsBySide.put(Direction.SOUTH, Items.APPLE)),
            Case.synced("List<Integer> element set", "integers", p -> p.integers.set(0, 2000)),
            Case.synced("List<BlockPos> added to", "positions", p -> p.positions.add(new BlockPos(4, 5, 6))),
            Case.synced("Map key added", "scores", p -> p.scores.put("b", 2)),
            Case.synced("Map value replaced", "scores", p -> p.scores.put("a", 5)),
            Case.synced("@ManagedCodec list added to", "codecTags", p -> p.codecTags.add("b")),
            Case.synced("container slot set", "items", p -> p.items.put(2, new ItemStack(Items.DIAMOND, 3))),
            Case.synced("container stack grown in place", "items", p -> p.items.live(1).grow(1)),
            Case.synced("container stack renamed in place", "items", p -> p.items.live(1).set(DataComponents.CUSTOM_NAME, Component.literal("renamed"))),
            Case.synced("container slot emptied", "items", p -> p.items.put(0, ItemStack.EMPTY)),
            Case.synced("container resized", "items", p -> p.items.resize(5)),
            Case.synced("tank filled", "tank", p -> p.tank.fill(Fluids.WATER, 100)),
            Case.synced("tank fluid grown in place", "tank", p -> p.tank.live().grow(10)),
            Case.synced("tank fluid renamed in place", "tank", p -> p.tank.live().set(DataComponents.CUSTOM_NAME, Component.literal("renamed"))),
            Case.synced("container reading slots through an override: slot set", "passThroughItems", p -> p.passThroughItems.put(1, new ItemStack(Items.DIAMOND))),
            Case.synced("container reading slots through an override: grown in place", "passThroughItems", p -> p.passThroughItems.live(0).grow(1)),
            Case.synced("tank drained empty", "tank", p -> p.tank.drain(1000)),
            Case.synced("custom container slot set", "lockableItems", p -> p.lockableItems.put(1, new ItemStack(Items.DIAMOND))),
            Case.synced("custom container stack grown in place", "lockableItems", p -> p.lockableItems.live(0).grow(1)),
            Case.synced("custom container's own state changed", "lockableItems", p -> p.lockableItems.locked = true),
            Case.synced("custom tank filled", "lockableTank", p -> p.lockableTank.fill(Fluids.WATER, 100)),
            Case.synced("custom tank's own state changed", "lockableTank", p -> p.lockableTank.locked = true),
            Case.synced("container in a List: slot set", "itemList", p -> p.itemList.getFirst().put(1, new ItemStack(Items.DIAMOND))),
            Case.synced("container in a List: stack grown in place", "itemList", p -> p.itemList.getFirst().live(0).grow(1)),
            Case.synced("container added to a List", "itemList", p -> p.itemList.add(new SyncProbeHolder.ExposedItems(1))),
            Case.synced("ValueIOSerializable in a Map changed in place", "nestedMap", p -> p.nestedMap.get("a").counter = 5),
            Case.synced("nested managed field assigned", "part", p -> p.part.progress = 9),
            Case.synced("nested managed boolean assigned", "part", p -> p.part.working = true),
            new Case("persist-only field assigned", "persistOnly", p -> p.persistOnly = 3, false, true),
            Case.unchanged("int assigned the same value", "intValue", p -> p.intValue = p.intValue),
            Case.unchanged("String replaced by an equal copy", "text", p -> p.text = new String(p.text)),
            Case.unchanged("ItemStack replaced by an equal copy", "stack", p -> p.stack = p.stack.copy()),
            Case.unchanged("BlockPos replaced by an equal copy", "pos", p -> p.pos = p.pos.immutable()),
            Case.unchanged("Vector3f replaced by an equal copy", "vector", p -> p.vector = new Vector3f(p.vector)),
            Case.unchanged("List<String> element set to an equal copy", "strings", p -> p.strings.set(0, new String(p.strings.get(0)))),
            Case.unchanged("List<Direction> element set to the same value", "directions", p -> p.directions.set(0, Direction.UP)),
            Case.unchanged("container slot set to an equal stack", "items", p -> p.items.put(0, p.items.live(0).copy())),
            Case.unchanged("container in a List: slot set to an equal stack", "itemList", p -> p.itemList.getFirst().put(0, p.itemList.getFirst().live(0).copy())),
            Case.unchanged("ValueIOSerializable in a Map given an equal value", "nestedMap", p -> p.nestedMap.get("a").label = new String(p.nestedMap.get("a").label)),
            Case.unchanged("tank refilled with an equal copy", "tank", p -> p.tank.set(0, p.tank.getResource(0), p.tank.getAmountAsInt(0))),
            Case.unchanged("custom container slot set to an equal stack", "lockableItems", p -> p.lockableItems.put(0, p.lockableItems.live(0).copy())),
            Case.unchanged("nested managed field assigned the same value", "part", p -> p.part.progress = p.part.progress));

    /**
     * For each case: sync once to confirm that nothing is pending, apply the change, sync, and
     * check what was sent and stored. Then sync again to confirm that the change was absorbed and
     * will not be sent twice.
     */
    static void everyFieldKindSyncsExactlyItsChanges(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        for (var c : CASES) {
            // A new server and client for every case keeps one case's change or mark from leaking
            // into the next.
            var server = settled(level);
            var client = new Probe(level);

            server.initClient(client);
            // A sync straight after initClient must send nothing. If it does, the baseline is
            // wrong and the rest of the case would mean nothing, so the case is recorded and
            // skipped.
            if (server.syncTo(client)) {
                failures.add(c.name + ": sent " + server.syncFieldNames(server.sentChanged) + " before anything changed");
                continue;
            }

            c.change.accept(server);
            var sent = server.syncTo(client);
            if (c.expectSync) {
                // The position of the case's field among the synced fields, used to check the bits
                // of sentChanged.
                var index = server.syncIndex(c.field);
                if (!sent) {
                    failures.add(c.name + ": not synced");
                } else if (server.sentChanged.cardinality() != 1 || !server.sentChanged.get(index)) {
                    failures.add(c.name + ": sent " + server.syncFieldNames(server.sentChanged) + ", expected [" + c.field + "]");
                } else if (!client.syncedValue(c.field).equals(server.syncedValue(c.field))) {
                    failures.add(c.name + ": client has " + client.syncedValue(c.field) + ", server " + server.syncedValue(c.field));
                }
            } else if (sent) {
                failures.add(c.name + ": sent " + server.syncFieldNames(server.sentChanged) + ", expected nothing");
            }
            // Counts notices from creation, settle, initClient and the change. The unchanged cases
            // require zero, and the persist-only case requires at least one even though nothing is
            // sent.
            if (c.expectPersist != server.persistenceNotices > 0) {
                failures.add(c.name + ": " + server.persistenceNotices + " persistence notices, expected " + (c.expectPersist ? "some" : "none"));
            }
            // Only notices caused from here on count.
            server.persistenceNotices = 0;

            // The first syncTo must have updated the field's mark, so a repeat with no new change
            // sends nothing.
            if (server.syncTo(client)) {
                failures.add(c.name + ": sent " + server.syncFieldNames(server.sentChanged) + " again with nothing changed");
            }
            if (server.persistenceNotices > 0) {
                failures.add(c.name + ": notified persistence again with nothing changed");
            }
        }
        report(helper, failures);
    }

    /**
     * Tracks one field through false, true and false again. It checks that sending follows the
     * condition on each sync and that the client keeps the last value sent.
     */
    static void conditionalFieldWaitsForItsCondition(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        var server = settled(level);
        var client = new Probe(level);
        server.initClient(client);

        // -1 is not positive, so the change must stay unsent.
        server.gated = -1;
        if (server.syncTo(client)) {
            failures.add("synced while the condition is false: " + server.syncFieldNames(server.sentChanged));
        }

        // 4 is positive, so this sync must carry the value and the client must read 4.
        server.gated = 4;
        if (!server.syncTo(client) || client.gated != 4) {
            failures.add("not synced once the condition holds, client has " + client.gated);
        }

        // -2 fails the condition again, so nothing is sent and the client must still hold 4, not
        // -2.
        server.gated = -2;
        if (server.syncTo(client) || client.gated != 4) {
            failures.add("synced after the condition failed again, client has " + client.gated);
        }
        // gated is synced but not persisted, so none of these changes may count as a persistence
        // notice.
        if (server.persistenceNotices > 0) {
            failures.add("a field that is only synced notified persistence");
        }
        report(helper, failures);
    }

    /**
     * Checks that a lazy field is sent only after it is marked dirty by name, and only once for
     * each mark.
     */
    static void lazyFieldWaitsForMarkDirty(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        var server = settled(level);
        var client = new Probe(level);
        server.initClient(client);

        server.lazy = 3;
        if (server.syncTo(client)) {
            failures.add("synced without markDirty: " + server.syncFieldNames(server.sentChanged));
        }

        // The field name passed here must match the sync name of the lazy field.
        server.markDirty("lazy");
        if (!server.syncTo(client) || client.lazy != 3) {
            failures.add("not synced after markDirty, client has " + client.lazy);
        }
        // The mark is consumed by the update that it caused.
        if (server.syncTo(client)) {
            failures.add("synced again after markDirty was consumed");
        }
        report(helper, failures);
    }

    /**
     * Makes four changes of different kinds before one sync: a plain assignment, an in-place stack
     * change, a container slot set and a nested part field. All four must arrive in a single
     * packet.
     */
    static void changesInOnePeriodShareOnePacket(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        var server = settled(level);
        var client = new Probe(level);
        server.initClient(client);

        server.intValue = 1;
        server.stack.grow(1);
        server.items.put(2, new ItemStack(Items.DIAMOND));
        server.part.progress = 3;

        // Resets the packet counter so only the packets of the next syncTo are counted.
        server.packets = 0;
        server.syncTo(client);

        var expected = List.of("intValue", "stack", "items", "part");
        if (server.packets != 1) {
            failures.add(server.packets + " packets for one period");
        }
        for (var field : expected) {
            // The null check guards the case where syncTo sent nothing and left sentChanged unset.
            // Each expected field is then reported as missing.
            if (server.sentChanged == null || !server.sentChanged.get(server.syncIndex(field))) {
                failures.add(field + " missing from " + server.syncFieldNames(server.sentChanged));
            } else if (!client.syncedValue(field).equals(server.syncedValue(field))) {
                failures.add(field + ": client has " + client.syncedValue(field) + ", server " + server.syncedValue(field));
            }
        }
        // Exactly the four expected fields may be sent, so the set must have a cardinality of 4.
        if (server.sentChanged != null && server.sentChanged.cardinality() != expected.size()) {
            failures.add("sent " + server.syncFieldNames(server.sentChanged) + ", expected " + expected);
        }
        if (server.persistenceNotices == 0) {
            failures.add("persistence was not notified");
        }
        report(helper, failures);
    }

    /**
     * Builds two accessors that differ only in whether codecMark comes before or after codec, and
     * runs the same checks on both. It then checks that a later copyMark replaces the codec mark.
     */
    static void codecMarkWorksInAnyBuilderOrder(GameTestHelper helper) {
        var failures = new ArrayList<String>();

        // codecMark has to work whether it is called before or after codec.
        var codecFirst = CustomDirectAccessor.builder((Class<List<String>>) (Class) List.class)
                .codec(Codec.STRING.listOf())
                .streamCodec(ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()))
                .codecMark()
                .build();
        var markFirst = CustomDirectAccessor.builder((Class<List<String>>) (Class) List.class)
                .codecMark()
                .codec(Codec.STRING.listOf())
                .streamCodec(ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()))
                .build();
        for (var accessor : List.of(codecFirst, markFirst)) {
            var list = new ArrayList<>(List.of("a"));
            // A mark is taken from the one-element list ["a"]. Updating with the same unchanged
            // list must return null, the signal used here for no change.
            var mark = accessor.obtainManagedMark(list);
            if (accessor.updateMark(mark, list) != null) {
                failures.add("an unchanged list got a new mark");
            }
            list.add("b");
            // After adding "b", updateMark must return a new mark and areDifferent must report the
            // old mark as different from ["a","b"].
            if (accessor.updateMark(mark, list) == null || !accessor.areDifferent(mark, list)) {
                failures.add("adding to the list went unnoticed");
            }
        }

        var overridden = CustomDirectAccessor.builder((Class<List<String>>) (Class) List.class)
                .codec(Codec.STRING.listOf())
                .streamCodec(ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()))
                .codecMark()
                .copyMark(ArrayList::new)
                .build();
        // With copyMark(ArrayList::new) given last, the mark must be a copied ArrayList and not
        // the codec-based mark set earlier.
        if (!(overridden.obtainManagedMark(new ArrayList<>(List.of("a"))) instanceof ArrayList)) {
            failures.add("copyMark after codecMark did not replace it");
        }
        report(helper, failures);
    }

    /**
     * Checks that updateMark uses methods overridden in accessor subclasses instead of a built-in
     * comparison. One override is areDifferent on a CustomDirectAccessor; the other is
     * readReadOnlyValue on a read-only accessor.
     */
    static void subclassedAccessorsKeepTheirOwnComparison(GameTestHelper helper) {
        var failures = new ArrayList<String>();

        // areDifferent always returns true, so updateMark must return a new mark even for an
        // unchanged list if it really consults the override.
        var alwaysChanged = new CustomDirectAccessor<List<String>>(
                (Class<List<String>>) (Class) List.class, false,
                Codec.STRING.listOf(), ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), null) {
            @Override
            public boolean areDifferent(@NotNull Object managedMark, @NotNull List<String> value) {
                return true;
            }
        };
        var list = List.of("a");
        if (alwaysChanged.updateMark(alwaysChanged.obtainManagedMark(list), list) == null) {
            failures.add("the areDifferent of a subclass was passed over");
        }

        // A one-element array lets the anonymous class see later changes to the version, since
        // captured locals must be effectively final.
        var version = new int[]{0};
        // Reads every value as the current version number, ignoring the item handler. The mark
        // changes only when the version changes.
        var versioned = new ValueIOSerializableReadOnlyAccessor() {
            @Override
            public <T> T readReadOnlyValue(DynamicOps<T> op, @NotNull ValueIOSerializable value) {
                return op.createInt(version[0]);
            }
        };
        var items = new ItemStacksResourceHandler(1);
        var mark = versioned.obtainManagedMark(items);
        // Version 0 is read both times, so no new mark may be made.
        if (versioned.updateMark(mark, items) != null) {
            failures.add("an unchanged value got a new mark");
        }
        // Raising the version to 1 changes what readReadOnlyValue returns, so updateMark must now
        // produce a new mark although the handler itself is untouched.
        version[0] = 1;
        if (versioned.updateMark(mark, items) == null) {
            failures.add("the readReadOnlyValue of a subclass was passed over");
        }
        report(helper, failures);
    }

    /**
     * Checks that a codec-based mark treats a value encoded as the ops' empty value as a real
     * value. Moving from "a" to "" must count as a change, and "" to "" must not.
     */
    static void codecMarkNoticesAValueEncodedAsEmpty(GameTestHelper helper) {
        var failures = new ArrayList<String>();
        // Encodes the empty string as the empty value of the ops.
        var blankIsEmpty = new Codec<String>() {
            @Override
            public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
                // "" becomes ops.empty(); any other string becomes a normal string value.
                return DataResult.success(input.isEmpty() ? ops.empty() : ops.createString(input));
            }

            @Override
            public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
                // Input that is not a string decodes to "", so the empty encoding reads back as
                // the empty string.
                return DataResult.success(Pair.of(ops.getStringValue(input).result().orElse(""), input));
            }
        };
        var accessor = CustomDirectAccessor.builder(String.class)
                .codec(blankIsEmpty)
                .streamCodec(ByteBufCodecs.STRING_UTF8)
                .codecMark()
                .build();

        // The mark for "a" is an encoded string. The update to "" must not be mistaken for no
        // value and skipped.
        var mark = accessor.obtainManagedMark("a");
        var emptyMark = accessor.updateMark(mark, "");
        if (emptyMark == null || !accessor.areDifferent(mark, "")) {
            failures.add("a value encoded as empty looked unchanged");
        }
        // Only checked when the first update produced a mark. Updating that mark with the same
        // empty value must return null.
        if (emptyMark != null && accessor.updateMark(emptyMark, "") != null) {
            failures.add("an unchanged empty value got a new mark");
        }
        report(helper, failures);
    }

    /** Collections that start out holding a null element. */
    public static class NullableElements extends SyncProbeHolder {
        /**
         * Each collection holds one null element from the start, so saving, loading and the first
         * sync all meet a null.
         */
        @Persisted
        @DescSynced
        public List<String> strings = new ArrayList<>(Arrays.asList("a", null));

        @Persisted
        @DescSynced
        public List<Integer> numbers = new ArrayList<>(Arrays.asList(1, null));

        @Persisted
        @DescSynced
        public Set<String> names = new HashSet<>(Arrays.asList("x", null));

        public NullableElements(ServerLevel level) {
            super(level);
        }
    }

    /**
     * Checks that null elements come through a save and load and through initClient unchanged. It
     * also checks that an element that fails to decode loads as null in its own place.
     */
    static void nullElementsSurviveSavingAndTheFirstSync(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegistryAccess access = level.registryAccess();
        var failures = new ArrayList<String>();

        var source = new NullableElements(level);
        var tag = save(access, source);

        var loaded = new NullableElements(level);
        // The fresh holder is cleared so that any matching contents after load can only have come
        // from the tag, not from the constructor defaults.
        loaded.strings.clear();
        loaded.numbers.clear();
        loaded.names.clear();
        // Failures while loading are recorded, not thrown, so the sync checks below still run.
        try {
            load(access, loaded, tag);
            if (!source.strings.equals(loaded.strings)) {
                failures.add("saved strings " + source.strings + " loaded as " + loaded.strings);
            }
            if (!source.numbers.equals(loaded.numbers)) {
                failures.add("saved numbers " + source.numbers + " loaded as " + loaded.numbers);
            }
            if (!source.names.equals(loaded.names)) {
                failures.add("saved names " + source.names + " loaded as " + loaded.names);
            }
        } catch (Exception e) {
            failures.add("loading failed: " + e);
        }

        // The first sync has to carry the null elements as well.
        var client = new NullableElements(level);
        // Cleared for the same reason as the loaded holder: after initClient the contents must
        // come from the server.
        client.strings.clear();
        client.numbers.clear();
        client.names.clear();
        try {
            source.initClient(client);
            if (!source.strings.equals(client.strings)) {
                failures.add("first sync gave strings " + client.strings);
            }
            if (!source.numbers.equals(client.numbers)) {
                failures.add("first sync gave numbers " + client.numbers);
            }
            if (!source.names.equals(client.names)) {
                failures.add("first sync gave names " + client.names);
            }
        } catch (Exception e) {
            failures.add("first sync failed: " + e);
        }

        // An element that fails to load has to become null without shifting the ones after it.
        var corrupt = save(access, source);
        // Replaces the saved numbers with [1, "not a number", 3]. This assumes the saved tag holds
        // its managed fields in a "managed" compound; otherwise getCompoundOrEmpty would return a
        // detached compound and the put would not reach the tag.
        corrupt.getCompoundOrEmpty("managed").put("numbers", NbtOps.INSTANCE.createList(
                Stream.of(IntTag.valueOf(1), StringTag.valueOf("not a number"), IntTag.valueOf(3))));
        var damaged = new NullableElements(level);
        load(access, damaged, corrupt);
        // Expects [1, null, 3]. The middle element must become null while 3 stays at index 2, not
        // shifting to index 1.
        if (!Arrays.asList(1, null, 3).equals(damaged.numbers)) {
            failures.add("an element that fails to load became " + damaged.numbers);
        }
        report(helper, failures);
    }

    /**
     * Writes the holder's persisted fields into a new CompoundTag. DISCARDING drops any problems
     * that are reported while writing.
     */
    private static CompoundTag save(HolderLookup.Provider access, SyncProbeHolder holder) {
        var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, access);
        holder.saveManagedPersistentData(output, false);
        return output.buildResult();
    }

    private static void load(HolderLookup.Provider access, SyncProbeHolder holder, CompoundTag tag) {
        // Reads persisted fields from the tag into an existing holder, which is why the callers
        // clear the collections first.
        holder.loadManagedPersistentData(TagValueInput.create(ProblemReporter.DISCARDING, access, tag));
    }

    /** A holder with a single nested managed part. */
    public static class Nesting extends SyncProbeHolder {
        @Persisted
        @DescSynced
        public final SyncProbeHolder.Part part = new SyncProbeHolder.Part(this::notifyPersistence);

        public Nesting(ServerLevel level) {
            super(level);
        }

        /** Updates every non-lazy field without sending anything. */
        private void pollWithoutSending() {
            // Calls update on each non-lazy field reference from the root storage. This runs
            // change detection, and any persistence notices it causes, without building or sending
            // a sync.
            for (IRef<?> field : getRootStorage().getNonLazyFields()) {
                field.update();
            }
        }
    }

    /**
     * Checks that detection without sending notifies persistence once for each real change, not on
     * every poll, and that an unsent change is still delivered by a later syncTo.
     */
    static void unsentNestedChangesNotifyPersistenceOncePerChange(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        var server = new Nesting(level);
        server.settle();
        var client = new Nesting(level);
        server.initClient(client);

        // Polling alone has to notice a nested change.
        server.part.progress = 1;
        server.pollWithoutSending();
        long afterChange = server.persistenceNotices;
        if (afterChange == 0) {
            failures.add("a nested change was not persisted");
        }

        // Polling again without a new change must not notify persistence again.
        for (int i = 0; i < 5; i++) {
            server.pollWithoutSending();
        }
        if (server.persistenceNotices != afterChange) {
            failures.add("an unsent nested change notified persistence again on every look: "
                    + afterChange + " -> " + server.persistenceNotices);
        }

        // A second change has to be noticed although the first was never sent.
        server.part.progress = 2;
        server.pollWithoutSending();
        if (server.persistenceNotices == afterChange) {
            failures.add("a second change while the first was unsent was not persisted");
        }

        // The single sync must carry the latest progress, 2, not the unsent 1.
        if (!server.syncTo(client) || client.part.progress != 2) {
            failures.add("the client got progress " + client.part.progress + " once it was sent");
        }
        if (server.syncTo(client)) {
            failures.add("sent again with nothing changed: " + server.syncFieldNames(server.sentChanged));
        }
        report(helper, failures);
    }

    /**
     * Creates a probe and runs settle on it before returning. The main test then requires that a
     * sync straight after initClient sends nothing.
     */
    private static Probe settled(ServerLevel level) {
        var probe = new Probe(level);
        probe.settle();
        return probe;
    }

    /**
     * Passes the test when no failures were gathered. Otherwise it fails once, with a count and
     * every message on its own line; for example, two failures give "2 failed:" followed by both
     * messages.
     */
    private static void report(GameTestHelper helper, List<String> failures) {
        if (failures.isEmpty()) {
            helper.succeed();
        } else {
            helper.fail(failures.size() + " failed:\n" + String.join("\n", failures));
        }
    }

}
