// Stand-in for Minecraft's game test runner: runs registered tests one after another in the level, ticking the server for each.
package net.minecraft.gametest.framework;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class GameTestRunner {
    /** Where the first test's structure goes: far from the player at the spawn, so no player watches a test. */
    private static final BlockPos FIRST = new BlockPos(1024, -60, 1024);
    /** Tests are laid out in a row along x, this far apart, so their blocks never meet. */
    private static final int SPACING = 64;

    private GameTestRunner() {
    }

    /** Runs every test, printing each result and then the count; returns the number that failed. */
    public static int runAll(ServerLevel level, Map<Identifier, GameTestInstance> tests) {
        int index = 0;
        int failed = 0;
        for (Map.Entry<Identifier, GameTestInstance> test : tests.entrySet()) {
            BlockPos origin = FIRST.offset(SPACING * index++, 0, 0);
            String failure = run(level, origin, test.getValue());
            if (failure == null) {
                System.out.println("[gametest] " + test.getKey() + ": passed");
            } else {
                failed++;
                System.out.println("[gametest] " + test.getKey() + ": FAILED " + failure);
            }
        }
        System.out.println("[gametest] " + tests.size() + " game tests: " + (tests.size() - failed) + " passed, " + failed + " failed");
        return failed;
    }

    /** Runs one test in its structure and environment; the failure message, or null when it passed. */
    private static String run(ServerLevel level, BlockPos origin, GameTestInstance test) {
        TestData<?> info = test.info();
        BlockPos size;
        try {
            size = structureSize(info.structure());
        } catch (IOException | CommandSyntaxException | IllegalStateException e) {
            return "structure " + info.structure() + ": " + e.getMessage();
        }
        clear(level, origin, size);
        TestEnvironmentDefinition<Object> environment = environment(test);
        Object saved = environment.setup(level);
        GameTestHelper helper = new GameTestHelper(level, origin);
        try {
            // Each tick is a whole server tick (queued tasks, the levels with their entities and chunk maps, NeoForge's
            // tick events), as the game ticks its server while game tests run.
            for (int tick = 0; tick < info.setupTicks(); tick++) {
                level.getServer().tickServer();
            }
            test.run(helper);
            for (int tick = 0; !helper.hasSucceeded(); tick++) {
                if (tick >= info.maxTicks()) {
                    return "timed out after " + info.maxTicks() + " ticks";
                }
                level.getServer().tickServer();
                helper.tick();
            }
            return null;
        } catch (GameTestAssertException e) {
            return e.getMessage();
        } catch (RuntimeException e) {
            return e.toString();
        } finally {
            environment.teardown(level, saved);
            clear(level, origin, size);
        }
    }

    @SuppressWarnings("unchecked")
    private static TestEnvironmentDefinition<Object> environment(GameTestInstance test) {
        return (TestEnvironmentDefinition<Object>) test.info().environment().value();
    }

    /** The size a structure file gives: {@code data/<namespace>/structure/<path>.snbt} on the classpath. */
    private static BlockPos structureSize(Identifier structure) throws IOException, CommandSyntaxException {
        String path = "data/" + structure.getNamespace() + "/structure/" + structure.getPath() + ".snbt";
        try (InputStream in = GameTestRunner.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("missing " + path);
            }
            CompoundTag tag = TagParser.parseCompoundFully(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!(tag.get("size") instanceof ListTag list) || list.size() != 3) {
                throw new IllegalStateException("no size [x, y, z] in " + path);
            }
            return new BlockPos(((NumericTag) list.get(0)).box().intValue(), ((NumericTag) list.get(1)).box().intValue(),
                    ((NumericTag) list.get(2)).box().intValue());
        }
    }

    /** Fills the structure's space with air, as placing the empty structure does. */
    private static void clear(ServerLevel level, BlockPos origin, BlockPos size) {
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }
}
