/*
 * Game tests for the custom part of managed persistent data: a holder's saveCustomPersistedData
 * and loadCustomPersistedData must round-trip through saveManagedPersistentData and
 * loadManagedPersistentData both beside @Persisted fields and with none at all. save writes a
 * holder into a TagValueOutput built with the level's registry access and returns the resulting
 * CompoundTag; load reads that tag into a fresh holder of the same class, after which the test
 * compares fields. Problems met while writing or reading are discarded.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/// Writes the custom part into the managed persistent data, whether or not any fields are managed.
public final class PersistedCustomDataGameTest {
    /**
     * Each path names both the registered function and its test.
     */
    private static final String CUSTOM_DATA_SURVIVES_SAVE_AND_LOAD_PATH = "persisted_custom_data_custom_data_survives_save_and_load";
    private static final String CUSTOM_DATA_SURVIVES_WITHOUT_MANAGED_FIELDS_PATH = "persisted_custom_data_custom_data_survives_without_managed_fields";

    static void registerFunctions() {
        SyncDataGameTests.registerFunction(CUSTOM_DATA_SURVIVES_SAVE_AND_LOAD_PATH, PersistedCustomDataGameTest::customDataSurvivesSaveAndLoad);
        SyncDataGameTests.registerFunction(CUSTOM_DATA_SURVIVES_WITHOUT_MANAGED_FIELDS_PATH, PersistedCustomDataGameTest::customDataSurvivesWithoutManagedFields);
    }

    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        var testData = SyncDataGameTests.defaultTestData(environment, "empty");
        SyncDataGameTests.registerFunctionTest(event, CUSTOM_DATA_SURVIVES_SAVE_AND_LOAD_PATH, SyncDataGameTests.functionKey(CUSTOM_DATA_SURVIVES_SAVE_AND_LOAD_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, CUSTOM_DATA_SURVIVES_WITHOUT_MANAGED_FIELDS_PATH, SyncDataGameTests.functionKey(CUSTOM_DATA_SURVIVES_WITHOUT_MANAGED_FIELDS_PATH), testData);
    }

    /// Has no managed fields, only custom data.
    public static class CustomOnly extends SyncProbeHolder {
        /**
         * Not annotated, so it reaches the saved data only through the custom save and load
         * overrides below.
         */
        public String note = "";

        public CustomOnly(ServerLevel level) {
            super(level);
        }

        /**
         * An empty note writes nothing, so a holder with its default note saves no "note" key at
         * all; the cases set "hello" to make sure there is something to write.
         */
        @Override
        public void saveCustomPersistedData(ValueOutput output, boolean forDrop) {
            if (!note.isEmpty()) {
                output.putString("note", note);
            }
        }

        @Override
        public void loadCustomPersistedData(ValueInput input) {
            // A missing key reads back as an empty string, the same as the default.
            note = input.getStringOr("note", "");
        }
    }

    /// Has both.
    public static class WithFields extends CustomOnly {
        /**
         * The only managed field, so this class exercises custom data written next to managed
         * data.
         */
        @Persisted
        public int value;

        public WithFields(ServerLevel level) {
            super(level);
        }
    }

    static void customDataSurvivesSaveAndLoad(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var wrote = new WithFields(level);
        wrote.value = 3;
        wrote.note = "hello";
        CompoundTag tag = save(level, wrote);

        var read = new WithFields(level);
        load(level, read, tag);

        // check calls helper.fail with the saved tag in the message, so a failure shows what was
        // actually written.
        check(helper, read.value == 3, "managed field lost: " + tag);
        check(helper, read.note.equals("hello"), "custom data lost: " + tag);
        helper.succeed();
    }

    static void customDataSurvivesWithoutManagedFields(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var wrote = new CustomOnly(level);
        wrote.note = "hello";
        CompoundTag tag = save(level, wrote);
        // A non-empty tag shows the custom note was written even though the holder has no managed
        // fields.
        check(helper, !tag.isEmpty(), "custom data was not saved");

        var read = new CustomOnly(level);
        load(level, read, tag);

        check(helper, read.note.equals("hello"), "custom data lost: " + tag);
        helper.succeed();
    }

    /**
     * Saves with forDrop set to false.
     */
    private static CompoundTag save(ServerLevel level, SyncProbeHolder holder) {
        var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        holder.saveManagedPersistentData(output, false);
        return output.buildResult();
    }

    /**
     * Wraps the tag in a TagValueInput with the same registry access used by save.
     */
    private static void load(ServerLevel level, SyncProbeHolder holder, CompoundTag tag) {
        holder.loadManagedPersistentData(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
