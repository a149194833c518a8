/*
 * Wires every syncdata game test class into NeoForge. init first has each class register its test
 * functions into one deferred register for the built-in test function registry, then attaches that
 * register to the bus and listens for RegisterGameTestsEvent. When the event fires,
 * registerGameTests registers one "syncdata" environment and passes it to each class's register,
 * which creates the tests that point at those functions by key. The same classes are listed in
 * both methods, since a test whose function was never registered has nothing to run.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench.SyncBenchmarkGameTest;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SyncDataGameTests {
    /**
     * Holds every test function as a Consumer<GameTestHelper> under the "ldlib2" namespace until
     * the register is attached to the bus in init.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "ldlib2");
    /**
     * Makes any init call after the first a no-op, so no function or listener is registered twice.
     */
    private static boolean initialized = false;

    private SyncDataGameTests() {
    }

    public static void init(IEventBus eventBus) {
        if (initialized) {
            return;
        }
        initialized = true;
        MapSerializationGameTest.registerFunctions();
        ManagedCodecGameTest.registerFunctions();
        SyncTestBlockEntityGameTest.registerFunctions();
        PersistedCustomDataGameTest.registerFunctions();
        MarkStrategyGameTest.registerFunctions();
        SyncChangeDetectionGameTest.registerFunctions();
        SyncPacketBatchGameTest.registerFunctions();
        AsyncThreadDataGameTest.registerFunctions();
        AsyncPersistenceGameTest.registerFunctions();
        SyncBenchmarkGameTest.registerFunctions();
        TEST_FUNCTIONS.register(eventBus);
        eventBus.addListener(SyncDataGameTests::registerGameTests);
    }

    /**
     * The supplier hands back the same function instance each time the registry asks for it.
     */
    public static DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> registerFunction(String path, Consumer<GameTestHelper> function) {
        return TEST_FUNCTIONS.register(path, () -> function);
    }

    /**
     * For a test to find its function, this key has to name the entry registerFunction created for
     * the same path.
     */
    public static ResourceKey<Consumer<GameTestHelper>> functionKey(String path) {
        return ResourceKey.create(Registries.TEST_FUNCTION, LDLib2.id(path));
    }

    /**
     * Uses a limit of 20 ticks for every test that doesn't need a longer one.
     */
    public static TestData<Holder<TestEnvironmentDefinition<?>>> defaultTestData(Holder<TestEnvironmentDefinition<?>> environment, String structurePath) {
        return testData(environment, structurePath, 20);
    }

    public static TestData<Holder<TestEnvironmentDefinition<?>>> testData(Holder<TestEnvironmentDefinition<?>> environment, String structurePath, int maxTicks) {
        // The other arguments are 0 setup ticks, required set to true and no rotation of the
        // structure.
        return new TestData<>(environment, LDLib2.id(structurePath), maxTicks, 0, true, Rotation.NONE);
    }

    private static void registerGameTests(RegisterGameTestsEvent event) {
        // The environment is registered once under "syncdata" with an AllOf listing no
        // definitions, and is shared by every test class.
        var environment = event.registerEnvironment(LDLib2.id("syncdata"), new TestEnvironmentDefinition.AllOf());
        MapSerializationGameTest.register(event, environment);
        ManagedCodecGameTest.register(event, environment);
        SyncTestBlockEntityGameTest.register(event, environment);
        PersistedCustomDataGameTest.register(event, environment);
        MarkStrategyGameTest.register(event, environment);
        SyncChangeDetectionGameTest.register(event, environment);
        SyncPacketBatchGameTest.register(event, environment);
        AsyncThreadDataGameTest.register(event, environment);
        AsyncPersistenceGameTest.register(event, environment);
        SyncBenchmarkGameTest.register(event, environment);
    }

    public static void registerFunctionTest(RegisterGameTestsEvent event, String path, ResourceKey<Consumer<GameTestHelper>> functionKey, TestData<Holder<TestEnvironmentDefinition<?>>> testData) {
        // Each test is a FunctionGameTestInstance that looks up its function by key and runs it
        // with the given TestData.
        event.registerTest(LDLib2.id(path), new FunctionGameTestInstance(functionKey, testData));
    }
}
