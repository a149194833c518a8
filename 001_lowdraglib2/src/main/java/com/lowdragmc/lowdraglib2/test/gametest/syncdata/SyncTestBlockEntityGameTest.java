/*
 * Two game tests check that the annotated fields of SyncTestBlockEntity come back intact. One test
 * goes through a full save and BlockEntity.loadStatic. The other loads the update tag into a fresh
 * instance. Both start from placeSeeded, which moves every field off its default, so a field that
 * is dropped shows up as a changed value. The tests compare describeSynced summaries and then
 * check by hand the fields that the summary leaves out: label, gated, lazyValue and serverOnly.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/** Game tests for persisting and syncing {@link SyncTestBlockEntity}. */
public final class SyncTestBlockEntityGameTest {
    /**
     * Each path string is used twice: as the function key in registerFunctions and as the test
     * name in register. Renaming it in one place alone breaks the link between the two.
     */
    private static final String SURVIVES_CHUNK_SAVE_PATH = "sync_test_block_entity_survives_chunk_save";
    private static final String UPDATE_TAG_CARRIES_EVERY_SYNCED_FIELD_PATH = "sync_test_block_entity_update_tag_carries_every_synced_field";

    private SyncTestBlockEntityGameTest() {
    }

    /**
     * Binds each path to its test method. register looks the methods up again through functionKey
     * applied to the same path.
     */
    static void registerFunctions() {
        SyncDataGameTests.registerFunction(SURVIVES_CHUNK_SAVE_PATH, SyncTestBlockEntityGameTest::survivesChunkSave);
        SyncDataGameTests.registerFunction(UPDATE_TAG_CARRIES_EVERY_SYNCED_FIELD_PATH, SyncTestBlockEntityGameTest::updateTagCarriesEverySyncedField);
    }

    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        // Both tests share this one test data.
        var testData = SyncDataGameTests.defaultTestData(environment, "empty");
        SyncDataGameTests.registerFunctionTest(event, SURVIVES_CHUNK_SAVE_PATH, SyncDataGameTests.functionKey(SURVIVES_CHUNK_SAVE_PATH), testData);
        SyncDataGameTests.registerFunctionTest(event, UPDATE_TAG_CARRIES_EVERY_SYNCED_FIELD_PATH, SyncDataGameTests.functionKey(UPDATE_TAG_CARRIES_EVERY_SYNCED_FIELD_PATH), testData);
    }

    /** Places the test block and fills every field with a non-default value. */
    private static SyncTestBlockEntity placeSeeded(GameTestHelper helper) {
        // setBlock and getBlockEntity on GameTestHelper take positions relative to the test area.
        var relative = new BlockPos(1, 1, 1);
        helper.setBlock(relative, SyncTestBlock.BLOCK);
        var be = helper.getBlockEntity(relative, SyncTestBlockEntity.class);
        // The negative y value checks that the long form written by anchorCodec (BlockPos::asLong)
        // also round-trips negative coordinates.
        be.anchor = new BlockPos(1, -2, 3);
        // The mixed case matters: labelStream upper-cases on read, so "Steve" only survives a path
        // that uses labelCodec.
        be.label = "Steve";
        be.codecTags.add("a");
        be.maybeAnchor = new BlockPos(4, 5, 6);
        be.counter = 1;
        be.stack = new ItemStack(Items.DIAMOND, 3);
        be.positions.add(new BlockPos(7, 8, 9));
        be.scores.put("a", 1);
        // gated is 5, which is positive, so shouldSyncGated lets it through. serverOnly is 99, a
        // value that can be told apart from the default 0 once loaded.
        be.gated = 5;
        be.lazyValue = 7;
        be.serverOnly = 99;
        return be;
    }

    /**
     * Every persisted field survives a save and load, and fields that are only
     * synced are not written.
     */
    public static void survivesChunkSave(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();
        var saved = placeSeeded(helper);
        var tag = saved.saveWithFullMetadata(registries);

        // The managed section carries exactly what is persisted: fields that
        // are only synced must not reach the chunk.
        var managed = tag.getCompoundOrEmpty("managed");
        // anchorCodec maps through Codec.LONG, so the saved tag must be a LongTag rather than a
        // compound.
        check(helper, managed.get("anchor") instanceof LongTag,
                "anchor saved with its codec: " + managed.get("anchor"));
        check(helper, managed.get("label") instanceof StringTag label && label.value().equals("Steve"),
                "label saved: " + managed.get("label"));
        // gated and lazyValue carry no @Persisted.
        check(helper, !managed.contains("gated") && !managed.contains("lazyValue"),
                "fields that are only synced were saved: " + managed);

        // Without a SyncTestBlockEntity there is nothing to compare. The return stops the checks
        // below from using a missing instance.
        var loaded = BlockEntity.loadStatic(saved.getBlockPos(), saved.getBlockState(), tag, registries);
        if (!(loaded instanceof SyncTestBlockEntity be)) {
            helper.fail("the block entity did not load back");
            return;
        }
        check(helper, be.describeSynced().equals(saved.describeSynced()),
                "loaded " + be.describeSynced() + ", saved " + saved.describeSynced());
        check(helper, be.label.equals("Steve"), "label loaded with the codec: " + be.label);
        check(helper, be.serverOnly == 99, "serverOnly loaded: " + be.serverOnly);
        // A freshly loaded instance holds the int default 0, so 0 means nothing was read for these
        // fields.
        check(helper, be.gated == 0 && be.lazyValue == 0,
                "fields that are only synced were loaded: " + be.gated + "/" + be.lazyValue);

        // A field saved as null must load back as null.
        saved.maybeAnchor = null;
        // The entity is saved again after maybeAnchor is cleared, so every other field still holds
        // its seeded value.
        var rewritten = BlockEntity.loadStatic(saved.getBlockPos(), saved.getBlockState(),
                saved.saveWithFullMetadata(registries), registries);
        check(helper, rewritten instanceof SyncTestBlockEntity b2 && b2.maybeAnchor == null,
                "a null field did not load back as null");
        helper.succeed();
    }

    /**
     * The update tag rebuilds a client copy holding every synced field.
     */
    public static void updateTagCarriesEverySyncedField(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();
        var server = placeSeeded(helper);

        // A fresh instance at the same position and state, never added to the level, receives the
        // server's update tag.
        var client = new SyncTestBlockEntity(server.getBlockPos(), server.getBlockState());
        client.loadWithComponents(server.getUpdateTag(registries), registries);
        check(helper, client.describeSynced().equals(server.describeSynced()),
                "client " + client.describeSynced() + ", server " + server.describeSynced());
        // The update tag is NBT, so label goes through labelCodec. labelStream would have turned
        // it into "STEVE".
        check(helper, client.label.equals("Steve"),
                "initial sync delivers the label through the codec: " + client.label);
        // The initial sync also carries the held-back fields.
        check(helper, client.gated == 5 && client.lazyValue == 7,
                "initial sync skips held-back fields: " + client.gated + "/" + client.lazyValue);
        // serverOnly has only @Persisted, so it must stay 0 here.
        check(helper, client.serverOnly == 0,
                "a field that is only persisted was synced: " + client.serverOnly);
        helper.succeed();
    }

    /**
     * Reports a failed condition through helper.fail with its message.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) helper.fail(message);
    }
}
