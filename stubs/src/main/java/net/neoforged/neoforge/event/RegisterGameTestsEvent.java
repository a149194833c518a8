// Stand-in for NeoForge's mod-bus event where mods register game test environments and tests.
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?> definition) {
        // The environment is only wrapped in a holder, not registered, unlike NeoForge's event.
        return new Holder.Reference<>(ResourceKey.create(Registries.TEST_ENVIRONMENT, id), definition);
    }

    public void registerTest(Identifier id, GameTestInstance test) {
        if (tests.putIfAbsent(id, test) != null) {
            throw new IllegalStateException("Duplicate game test " + id);
        }
    }

    /** The tests registered, in order. */
    public Map<Identifier, GameTestInstance> getTests() {
        return Collections.unmodifiableMap(tests);
    }
}
