package dev.pellatec.embersquesting.client.tools;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.image.PackFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** What the screen and theme tools share: the player's resource pack folders, names, files and timing. */
public final class ScreenTools {
    /** A name that can be a pack folder, a namespace and a resource path at once. */
    public static final Pattern ID = Pattern.compile("[a-z][a-z0-9_]{0,31}");
    /** Names taken by the game and this mod's own namespaces. */
    public static final Set<String> RESERVED = Set.of("minecraft", "realms", "embersquesting", PackFolder.NAMESPACE);

    private ScreenTools() {
    }

    /** Whether the game's resources are loaded, so templates can be read from them for a check. */
    public record GameAssets(boolean loaded) {
    }

    /** The folders of the selected folder resource packs, the highest priority first. */
    public static List<Path> packs() {
        Minecraft minecraft = Minecraft.getInstance();
        Path root = minecraft.getResourcePackDirectory();
        List<Path> packs = new ArrayList<>();
        for (String id : minecraft.getResourcePackRepository().getSelectedIds()) {
            if (id.startsWith("file/")) {
                Path folder = root.resolve(id.substring("file/".length()));
                if (Files.isDirectory(folder)) packs.addFirst(folder);
            }
        }
        return packs;
    }

    /** Deletes a folder and all it holds, as far as it can; what cannot be deleted is logged. */
    public static void delete(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> all = Files.walk(path)) {
            for (Path file : all.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not delete {}: {}", path, e.getMessage());
        }
    }

    /** Runs {@code task} once the command that asked for it is done and its chat screen closed: on the next tick. */
    public static void after(Runnable task) {
        Minecraft.getInstance().schedule(task);
    }

    /** A line for each missing screen feature. */
    public static List<Component> features(Collection<String> missing) {
        return missing.stream()
                .<Component>map(id -> Component.literal(" - ").append(
                        Component.translatableWithFallback("embersquesting.screen.feature." + id, id))
                        .withStyle(ChatFormatting.YELLOW))
                .toList();
    }
}
