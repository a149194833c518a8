// Stand-in for LDLib2's scenario context: the game, a key-value store, checks, element queries, input and output.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.editor.ui.EditorOsWindow;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.uitest.input.InputDriver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class TestContext {
    private final UITestRunner runner;
    private final String scenario;
    private final Map<String, Object> values = new HashMap<>();
    private final InputDriver input;
    private int passed;
    private final List<String> failures = new ArrayList<>();
    @Nullable
    private LocalPlayer client;

    TestContext(UITestRunner runner, String scenario) {
        this.runner = runner;
        this.scenario = scenario;
        this.input = new InputDriver(this::currentUI);
    }

    // --- the game ---

    public Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** The player of the client the context looks at: the game's own, unless a multiplayer run chose another. */
    @Nullable
    public LocalPlayer player() {
        return client != null ? client : mc().player;
    }

    /** Looks at the client whose player is {@code client}; null goes back to the game's own. */
    public void onClient(@Nullable LocalPlayer client) {
        this.client = client;
    }

    /** The block entity of type {@code type} at {@code pos} in the client's level, or null. */
    @Nullable
    public <T> T clientBlockEntity(BlockPos pos, Class<T> type) {
        LocalPlayer player = player();
        BlockEntity blockEntity = player == null ? null : player.level().getBlockEntity(pos);
        return type.isInstance(blockEntity) ? type.cast(blockEntity) : null;
    }

    public LocalPlayer requirePlayer() {
        LocalPlayer player = player();
        require("a player is in the world", player != null);
        return player;
    }

    public MinecraftServer requireServer() {
        MinecraftServer server = mc().getSingleplayerServer();
        require("an integrated server runs", server != null);
        return server;
    }

    public ModularUI requireUI() {
        ModularUI ui = currentUI();
        require("a modular UI is open", ui != null);
        return ui;
    }

    /** The modular UI of the open screen, or null. */
    @Nullable
    ModularUI currentUI() {
        return ModularUIClientAccess.of(mc().gui.screen());
    }

    // --- values ---

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    // --- checks ---

    public void check(String name, boolean ok) {
        record(name, ok, "");
    }

    public void check(String name, boolean ok, Object expected, Object actual) {
        record(name, ok, ok ? "" : " (expected " + expected + ", got " + actual + ")");
    }

    /** Fails the step, and so the scenario, when {@code ok} is false. */
    public void require(String name, boolean ok) {
        if (!ok) {
            throw new RequirementFailed(name);
        }
    }

    private void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failures.add(name);
        }
        runner.report(ok, "check: " + name + detail);
    }

    int passed() {
        return passed;
    }

    List<String> failures() {
        return failures;
    }

    public void log(String message) {
        runner.report(null, message);
    }

    /** Writes {@code text} beside the scenario's outputs as {@code <name>.txt}. */
    public void attach(String name, String text) {
        try {
            Path file = outDir().resolve(scenario).resolve(name + ".txt");
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
            runner.report(null, "attached " + file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // --- elements ---

    public ElementRef el(String css) {
        var found = all(css).iterator();
        if (!found.hasNext()) {
            throw new IllegalStateException("no element matches '" + css + "'");
        }
        return found.next();
    }

    public Iterable<ElementRef> all(String css) {
        ModularUI ui = currentUI();
        if (ui == null) {
            return List.of();
        }
        return Selector.parse(css).select(ui.getRoot()).stream().map(ElementRef::new).toList();
    }

    public int count(String css) {
        int count = 0;
        for (ElementRef ignored : all(css)) {
            count++;
        }
        return count;
    }

    public boolean exists(String css) {
        return all(css).iterator().hasNext();
    }

    // --- input and output ---

    public InputDriver input() {
        return input;
    }

    /** A driver for the pointer and keys over an editor's own OS window. */
    public InputDriver input(EditorOsWindow window) {
        return new InputDriver(window::getModularUI);
    }

    public Path outDir() {
        return runner.outDir();
    }

    public UITestRunner runner() {
        return runner;
    }

    String scenario() {
        return scenario;
    }

    /** A requirement that did not hold: the scenario stops. */
    static final class RequirementFailed extends RuntimeException {
        RequirementFailed(String name) {
            super("required: " + name);
        }
    }

    /** The elements under a root that match a selector of {@code #id}, {@code .class} and type names, descendants by spaces. */
    record Selector(List<String> parts) {
        static Selector parse(String css) {
            return new Selector(List.of(css.trim().split("\\s+")));
        }

        List<UIElement> select(UIElement root) {
            List<UIElement> found = new ArrayList<>();
            collect(root, 0, found);
            return found.stream().distinct().toList();
        }

        private void collect(UIElement element, int part, List<UIElement> found) {
            if (!element.isDisplayed()) {
                return;
            }
            int next = part;
            if (matches(element, parts.get(part))) {
                if (part == parts.size() - 1) {
                    found.add(element);
                } else {
                    next = part + 1;
                }
            }
            for (UIElement child : element.getChildren()) {
                collect(child, next, found);
                if (next != part) {
                    // The element may also match with a deeper element for the same part.
                    collect(child, part, found);
                }
            }
        }

        private static boolean matches(UIElement element, String compound) {
            for (String token : compound.split("(?=[#.])")) {
                if (token.isEmpty()) {
                    continue;
                }
                boolean ok = switch (token.charAt(0)) {
                    case '#' -> Objects.equals(element.getId(), token.substring(1));
                    case '.' -> element.hasClass(token.substring(1));
                    default -> element.getClass().getSimpleName().equals(token);
                };
                if (!ok) {
                    return false;
                }
            }
            return true;
        }
    }
}
