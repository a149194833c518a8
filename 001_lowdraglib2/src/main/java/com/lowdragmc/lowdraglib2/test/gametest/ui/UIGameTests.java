/*
 * Registers the UI game tests with NeoForge. init first has the UI element tree test add its
 * functions to a deferred register bound to the test-function registry, then attaches that
 * register to the mod event bus, so the functions are in place before registration runs. It then
 * listens for RegisterGameTestsEvent, where one shared UI environment is made and the tests are
 * added against it.
 */
package com.lowdragmc.lowdraglib2.test.gametest.ui;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncDataGameTests;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Wires every UI game test: functions go into the test-function registry, tests are added on
 * RegisterGameTestsEvent. Keys, test data and tests are made as {@link SyncDataGameTests} makes them.
 */
public final class UIGameTests {
    private static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, LDLib2.MOD_ID);
    /**
     * Guards init, so a second call neither attaches the register again nor adds a second
     * listener.
     */
    private static boolean initialized = false;

    private UIGameTests() {
    }

    public static void init(IEventBus eventBus) {
        if (initialized) {
            return;
        }
        initialized = true;
        UIElementTreeGameTest.registerFunctions();
        TEST_FUNCTIONS.register(eventBus);
        eventBus.addListener(UIGameTests::registerGameTests);
    }

    /**
     * The supplier hands back the same function object each time; the returned holder resolves
     * once the registry event has run.
     */
    public static DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> registerFunction(String path, Consumer<GameTestHelper> function) {
        return TEST_FUNCTIONS.register(path, () -> function);
    }

    /**
     * The UI key, test data and test helpers pass straight through, so UI tests get the same
     * namespace and defaults as the sync-data tests.
     */
    public static ResourceKey<Consumer<GameTestHelper>> functionKey(String path) {
        return SyncDataGameTests.functionKey(path);
    }

    public static TestData<Holder<TestEnvironmentDefinition<?>>> defaultTestData(Holder<TestEnvironmentDefinition<?>> environment, String structurePath) {
        return SyncDataGameTests.defaultTestData(environment, structurePath);
    }

    private static void registerGameTests(RegisterGameTestsEvent event) {
        // The UI tests share one environment of their own; an AllOf with no entries applies nothing.
        var environment = event.registerEnvironment(LDLib2.id("ui"), new TestEnvironmentDefinition.AllOf());
        UIElementTreeGameTest.register(event, environment);
    }

    public static void registerFunctionTest(RegisterGameTestsEvent event, String path, ResourceKey<Consumer<GameTestHelper>> functionKey, TestData<Holder<TestEnvironmentDefinition<?>>> testData) {
        SyncDataGameTests.registerFunctionTest(event, path, functionKey, testData);
    }
}
