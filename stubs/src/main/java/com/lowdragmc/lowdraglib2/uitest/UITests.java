// Stand-in for LDLib2's scenario registries' lookup: the UI scenarios and recordings by name.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public final class UITests {
    private UITests() {
    }

    /** Finds the scenario by its annotation until the registries of branch ldl land (PLACEHOLDER: read ldl's ldlib2:ui_scenario and ldlib2:ui_recording registries instead). */
    @Nullable
    public static UIScenario find(String name) {
        try {
            Path root = Path.of(UITests.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path dir = root.resolve("com/lowdragmc/lowdraglib2/test/uitest");
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.toList()) {
                    String cls = root.relativize(file).toString().replace('/', '.').replace(".class", "");
                    Class<?> type = Class.forName(cls);
                    var a = type.getAnnotation(LDLRegisterClient.class);
                    if (a != null && a.name().equals(name)) {
                        return (UIScenario) type.getDeclaredConstructor().newInstance();
                    }
                }
            }
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
