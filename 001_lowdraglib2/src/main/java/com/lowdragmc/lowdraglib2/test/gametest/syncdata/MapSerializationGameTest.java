/*
 * Game tests for map fields. Maps holds five maps seeded with non-default data, including a null
 * value put in by the constructor and a final map of values that are changed in place. The first
 * test saves and reloads into a cleared copy, and also makes a first sync into another cleared
 * copy; both results are compared through describe(). The second test syncs a series of edits: a
 * label replaced by an equal copy, a counter change, and then a key added and another removed. It
 * checks what syncTo reports and that the client's existing value object is read into rather than
 * replaced.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Maps as managed fields: keys of any type and null values survive saving and the first sync, and values that
 * change in place are sent when, and only when, what they save changes.
 */
public final class MapSerializationGameTest {
    /**
     * These constants name both the registered functions and the tests, so each must be used in
     * both registerFunctions and register.
     */
    private static final String MAPS_SURVIVE_SAVING_AND_THE_FIRST_SYNC_PATH = "map_serialization_maps_survive_saving_and_the_first_sync";
    private static final String VALUES_CHANGED_IN_PLACE_SYNC_INTO_THE_CLIENTS_VALUES_PATH = "map_serialization_values_changed_in_place_sync_into_the_clients_values";

    private MapSerializationGameTest() {
    }

    static void registerFunctions() {
        SyncDataGameTests.registerFunction(MAPS_SURVIVE_SAVING_AND_THE_FIRST_SYNC_PATH, MapSerializationGameTest::mapsSurviveSavingAndTheFirstSync);
        SyncDataGameTests.registerFunction(VALUES_CHANGED_IN_PLACE_SYNC_INTO_THE_CLIENTS_VALUES_PATH, MapSerializationGameTest::valuesChangedInPlaceSyncIntoTheClientsValues);
    }

    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        var testData = SyncDataGameTests.defaultTestData(environment, "empty");
        SyncDataGameTests.registerFunctionTest(event, MAPS_SURVIVE_SAVING_AND_THE_FIRST_SYNC_PATH, SyncDataGameTests.functionKey(MAPS_SURVIVE_SAVING_AND_THE_FIRST_SYNC_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, VALUES_CHANGED_IN_PLACE_SYNC_INTO_THE_CLIENTS_VALUES_PATH, SyncDataGameTests.functionKey(VALUES_CHANGED_IN_PLACE_SYNC_INTO_THE_CLIENTS_VALUES_PATH), testData);
    }

    /** A value changed in place: only its counter and label are saved. */
    public static class NestedReadOnly implements ValueIOSerializable {
        public int counter;
        public String label;

        /** A map value received for a new key is made this way, then read into. */
        public NestedReadOnly() {
            this(0, "");
        }

        public NestedReadOnly(int counter, String label) {
            this.counter = counter;
            this.label = label;
        }

        @Override
        public void serialize(ValueOutput output) {
            // Only these two keys are written; deserialize falls back to 0 and "" when a key is
            // absent.
            output.putInt("counter", counter);
            output.putString("label", label);
        }

        @Override
        public void deserialize(ValueInput input) {
            counter = input.getIntOr("counter", 0);
            label = input.getStringOr("label", "");
        }

        @Override
        public String toString() {
            // describe() compares maps through this text, so two values count as equal when their
            // counter and label print the same, for example "1/x".
            return counter + "/" + label;
        }
    }

    /** One map of each key and value kind. */
    public static class Maps extends SyncProbeHolder {
        @Persisted
        @DescSynced
        public Map<String, Integer> scores = new HashMap<>(Map.of("a", 1, "b", 2));

        @Persisted
        @DescSynced
        public Map<Direction, Item> itemsBySide = new HashMap<>(Map.of(Direction.UP, Items.STONE));

        /** Keys that do not encode as strings. */
        @Persisted
        @DescSynced
        public Map<BlockPos, String> labels = new HashMap<>(Map.of(new BlockPos(1, -2, 3), "here"));

        @Persisted
        @DescSynced
        public Map<String, Integer> withNull = new HashMap<>();

        @Persisted
        @DescSynced
        public final Map<String, NestedReadOnly> nested = new LinkedHashMap<>(Map.of("a", new NestedReadOnly(1, "x")));

        public Maps(ServerLevel level) {
            super(level);
            // Map.of rejects null values, so the null entry is added here instead.
            withNull.put("gap", null);
        }

        /** Empties every map, so only loading or syncing can fill them again. */
        private void clear() {
            scores.clear();
            itemsBySide.clear();
            labels.clear();
            withNull.clear();
            nested.clear();
        }

        private String describe() {
            return List.of(scores, itemsBySide, labels, withNull, nested).toString();
        }
    }

    static void mapsSurviveSavingAndTheFirstSync(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        var source = new Maps(level);

        var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        source.saveManagedPersistentData(output, false);
        var loaded = new Maps(level);
        // Clearing first means a match can only come from the loaded data, not from the
        // constructor's seeds.
        loaded.clear();
        loaded.loadManagedPersistentData(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
        if (!loaded.describe().equals(source.describe())) {
            failures.add("saved " + source.describe() + ", loaded " + loaded.describe());
        }

        var client = new Maps(level);
        // As with loading, the client starts empty, so a match proves the first sync filled every
        // map.
        client.clear();
        source.initClient(client);
        if (!client.describe().equals(source.describe())) {
            failures.add("the first sync gave " + client.describe() + " for " + source.describe());
        }
        report(helper, failures);
    }

    static void valuesChangedInPlaceSyncIntoTheClientsValues(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var failures = new ArrayList<String>();
        var server = new Maps(level);
        server.settle();
        var client = new Maps(level);
        server.initClient(client);
        // The client's value object is kept so that its identity can be checked after the update.
        var clientValue = client.nested.get("a");

        // new String makes a distinct object that holds the same text, so the saved form does not
        // change and any send counts as a failure.
        server.nested.get("a").label = new String(server.nested.get("a").label);
        if (server.syncTo(client)) {
            failures.add("a label replaced by an equal copy sent " + server.syncFieldNames(server.sentChanged));
        }
        // Raising the counter from 1 to 5 changes what the value saves, so only the "nested" field
        // should be listed as sent.
        server.nested.get("a").counter = 5;
        if (!server.syncTo(client) || !server.syncFieldNames(server.sentChanged).equals("[nested]")) {
            failures.add("a counter changed in place sent " + server.syncFieldNames(server.sentChanged));
        }
        // The client must still hold the same object, now with counter 5.
        if (client.nested.get("a") != clientValue || clientValue.counter != 5) {
            failures.add("the client's value was not read into: " + client.nested);
        }
        server.nested.put("b", new NestedReadOnly(7, "y"));
        server.nested.remove("a");
        // The result of syncTo is not checked here; only the client's final keys and its new value
        // under "b" are checked.
        server.syncTo(client);
        if (!client.nested.keySet().equals(server.nested.keySet()) || client.nested.get("b").counter != 7) {
            failures.add("after adding b and removing a the client has " + client.nested);
        }
        report(helper, failures);
    }

    private static void report(GameTestHelper helper, List<String> failures) {
        if (failures.isEmpty()) {
            helper.succeed();
        } else {
            // The count comes first, then each failure on its own line.
            helper.fail(failures.size() + " failed:\n" + String.join("\n", failures));
        }
    }
}
