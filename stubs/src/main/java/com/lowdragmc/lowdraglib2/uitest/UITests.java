// Stand-in for LDLib2's scenario registries' lookup: the UI scenarios, recordings and multiplayer scenarios by name.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.uitest.mp.MPScenario;
import com.lowdragmc.lowdraglib2.uitest.mp.MPScenarioRunner;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class UITests {
    /** The registries the registration annotations fill with scenarios. */
    private static final List<Identifier> REGISTRIES = List.of(Identifier.parse("ldlib2:ui_scenario"),
            Identifier.parse("ldlib2:ui_recording"), Identifier.parse("ldlib2:mp_scenario"));

    private UITests() {
    }

    /**
     * The scenario registered as {@code name} ({@code ldlib2:} when no namespace is given) in one of the scenario
     * registries, or null; a multiplayer scenario plays through {@link MPScenarioRunner}.
     */
    @Nullable
    public static UIScenario find(String name) {
        Identifier id = name.contains(":") ? Identifier.tryParse(name) : Identifier.tryBuild("ldlib2", name);
        if (id == null) {
            return null;
        }
        for (Identifier registryId : REGISTRIES) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(registryId);
            Object value = registry == null ? null : registry.getValue(id);
            if (value instanceof UIScenario scenario) {
                return scenario;
            }
            if (value instanceof MPScenario scenario) {
                return new MPScenarioRunner(scenario);
            }
        }
        return null;
    }
}
