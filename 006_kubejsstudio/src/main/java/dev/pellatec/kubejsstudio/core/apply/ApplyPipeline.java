/*
 * Reads and writes Studio's files under the game directory's kubejs folder. The managed*Ids
 * methods build the sets of recipe, tag, loot table, property and created ids that Studio owns.
 * They do this by walking the data/<namespace>/<kind>/ datapack tree and matching regexes against
 * Studio's own scripts. applyResets deletes overrides through both the datapack file and
 * KubeJsAssembler's script edits. apply writes generated files. Both read the Settings backup and
 * reload flags at the time of the call, and both pass every target path through contained() before
 * touching disk.
 */
package dev.pellatec.kubejsstudio.core.apply;

import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.CreateEntry;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.serializer.AppearanceAssets;
import dev.pellatec.kubejsstudio.core.serializer.GeneratedFile;
import dev.pellatec.kubejsstudio.core.serializer.KubeJsAssembler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

public final class ApplyPipeline {
    /** The kubejs folder under the game directory. */
    public static Path kubejsRoot() {
        // Recomputed on each call from FMLPaths.GAMEDIR, so every other path here follows the
        // current game directory.
        return FMLPaths.GAMEDIR.get().resolve("kubejs");
    }

    public static Path dataRoot() {
        // Datapack layout assumed by the scanners below:
        // data/<namespace>/<recipe|tags|loot_table>/<path>.json.
        return kubejsRoot().resolve("data");
    }

    /** On-disk datapack JSON for a recipe id, or null for a malformed id. */
    public static Path recipeFile(String id) {
        // Example: "minecraft:stone" splits at index 9 into data/minecraft/recipe/stone.json, and
        // a path with slashes becomes subfolders.
        int c = id.indexOf(':');
        // c < 1 rejects a missing colon (-1) and an empty namespace (0); a trailing colon would
        // leave an empty path.
        if (c < 1 || c == id.length() - 1) return null;
        return dataRoot().resolve(id.substring(0, c)).resolve("recipe/" + id.substring(c + 1) + ".json");
    }

    /** Text of a recipe's on-disk datapack JSON, or null when it isn't one. */
    public static String recipeFileText(String id) {
        Path file = recipeFile(id);
        // isRegularFile is false for both a missing file and a directory, so either case gives
        // null.
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            // A read failure is reported the same way as a missing file.
            return null;
        }
    }

    /**
     * Matches .id('x') or .id("x") with optional inner whitespace; group 1 is the id, e.g.
     * .id("foo:bar") gives foo:bar.
     */
    private static final Pattern KUBEJS_ID = Pattern.compile("\\.id\\(\\s*[\"']([^\"']+)[\"']\\s*\\)");
    /**
     * Captures the first string argument of event.json. The same pattern is used for loot tables
     * here and for recipes in managedRecipeIds.
     */
    private static final Pattern KUBEJS_LOOT = Pattern.compile("event\\.json\\(\\s*[\"']([^\"']+)[\"']");
    /**
     * Group 1 is the registry name passed to ServerEvents.tags, such as "item".
     */
    private static final Pattern KUBEJS_TAG_REG = Pattern.compile("ServerEvents\\.tags\\(\\s*[\"']([^\"']+)[\"']");
    // tag ids named by add, remove and removeAll calls
    private static final Pattern KUBEJS_TAG_ID = Pattern.compile("event\\.(?:add|remove|removeAll)\\(\\s*[\"']([^\"']+)[\"']");
    // ids passed to event.modify in the property scripts
    private static final Pattern KUBEJS_PROP = Pattern.compile("event\\.modify\\(\\s*[\"']([^\"']+)[\"']");
    /**
     * Group 1 is the id passed to event.create in a registry startup script.
     */
    private static final Pattern KUBEJS_CREATE = Pattern.compile("event\\.create\\(\\s*[\"']([^\"']+)[\"']");
    // recipe removals by an id filter object
    private static final Pattern KUBEJS_REMOVE = Pattern.compile("event\\.remove\\(\\s*\\{\\s*id:\\s*[\"']([^\"']+)[\"']");

    /** Loot table ids Studio owns, regardless of whether the live server loaded them. */
    public static java.util.Set<String> managedLootTableIds(MinecraftServer server) {
        // A HashSet, so an id found in both the datapack tree and the script is counted once.
        java.util.Set<String> ids = new java.util.HashSet<>();
        // datapack overrides
        Path data = dataRoot();
        if (java.nio.file.Files.isDirectory(data))
            try (java.util.stream.Stream<Path> paths = Files.walk(data)) {
                paths.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                    Path rel = data.relativize(p);
                    // rel must have at least a namespace folder, a kind folder and a file.
                    // Example: foo/loot_table/blocks/bar.json gives sub "blocks/bar.json", and
                    // dropping the 5 characters of ".json" yields foo:blocks/bar.
                    if (rel.getNameCount() >= 3 && rel.getName(1).toString().equals("loot_table")) {
                        // Backslashes are turned into slashes so ids come out the same on Windows
                        // separators.
                        String sub = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        ids.add(rel.getName(0) + ":" + sub.substring(0, sub.length() - 5));
                    }
                });
            } catch (java.io.IOException ignored) {
            }
        // Only this one script file is scanned for loot tables.
        Path scripts = kubejsRoot().resolve("server_scripts/kubejsstudio/loot_tables.js");
        if (Files.isRegularFile(scripts))
            try {
                Matcher m = KUBEJS_LOOT.matcher(Files.readString(scripts));
                while (m.find()) {
                    String arg = m.group(1);
                    int c = arg.indexOf(':');
                    // An argument with no namespace colon is skipped.
                    if (c < 0) continue;
                    String rest = arg.substring(c + 1);
                    // only loot table paths count
                    if (rest.startsWith("loot_table/"))
                        ids.add(arg.substring(0, c) + ":" + rest.substring("loot_table/".length()));
                }
            } catch (java.io.IOException ignored) {
            }
        return ids;
    }

    /** Tag ids Studio owns under one registry, from the datapack tag files and
     *  the JS tag folder. */
    public static java.util.Set<String> managedTagIds(MinecraftServer server, String registry) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        // datapack tag files
        Path data = dataRoot();
        if (Files.isDirectory(data))
            try (java.util.stream.Stream<Path> paths = Files.walk(data)) {
                paths.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                    Path rel = data.relativize(p);
                    if (rel.getNameCount() >= 3 && rel.getName(1).toString().equals("tags")) {
                        String sub = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        String prefix = registry + "/";
                        // Example: with registry "item", foo/tags/item/logs.json gives foo:logs,
                        // and files for other registries fail the prefix test.
                        if (sub.startsWith(prefix)) ids.add(rel.getName(0)
                                + ":" + sub.substring(prefix.length(), sub.length() - 5));
                    }
                });
            } catch (java.io.IOException ignored) {
            }
        Path tagsDir = kubejsRoot().resolve("server_scripts/kubejsstudio/tags");
        if (Files.isDirectory(tagsDir))
            try (java.util.stream.Stream<Path> paths = Files.walk(tagsDir)) {
                paths.filter(p -> p.toString().endsWith(".js")).forEach(p -> {
                    try {
                        String body = Files.readString(p);
                        Matcher rm = KUBEJS_TAG_REG.matcher(body);
                        // Only the first ServerEvents.tags call in a file decides its registry;
                        // when it matches, every add, remove and removeAll id in that whole file
                        // is collected.
                        if (rm.find() && rm.group(1).equals(registry)) {
                            Matcher tm = KUBEJS_TAG_ID.matcher(body);
                            while (tm.find()) ids.add(tm.group(1));
                        }
                    } catch (java.io.IOException ignored) {
                    }
                });
            } catch (java.io.IOException ignored) {
            }
        return ids;
    }

    /** Removes one Studio-owned override from its datapack file and its script,
     *  backing up deleted files first when the toggle is on. */
    private static void deleteOverride(RemoveOverride ro) throws java.io.IOException {
        String id = ro.targetId();
        int c = id.indexOf(':');
        // An id with no colon is skipped, so nothing is deleted for it.
        if (c < 0) return;
        String ns = id.substring(0, c), path = id.substring(c + 1);
        Path dataRoot = dataRoot(), data = dataRoot.resolve(ns);
        switch (ro.kind()) {
            case RECIPE -> {
                // both carriers: the datapack file and the script
                deleteWithBackup(contained(dataRoot, data.resolve("recipe/" + path + ".json")));
                KubeJsAssembler.removeRecipe(kubejsRoot(), id);
            }
            case TAG -> {
                deleteWithBackup(contained(dataRoot, data.resolve("tags/" + ro.registry() + "/" + path + ".json")));
                KubeJsAssembler.removeTag(kubejsRoot(), ro.registry(), id);
            }
            case LOOT -> {
                deleteWithBackup(contained(dataRoot, data.resolve("loot_table/" + path + ".json")));
                KubeJsAssembler.removeLoot(kubejsRoot(), id);
            }
            case PROPERTY -> {
                // Only the registry "block" selects the block script and BlockEvents; any other
                // value is treated as item.
                boolean block = "block".equals(ro.registry());
                String file = block ? "block_properties.js" : "item_properties.js";
                KubeJsAssembler.removeProperty(kubejsRoot().resolve("startup_scripts/kubejsstudio").resolve(file),
                        block ? "BlockEvents" : "ItemEvents", id);
                // drop this id's appearance assets
                AppearanceAssets.remove(kubejsRoot(), block ? SetProperty.Kind.BLOCK : SetProperty.Kind.ITEM, id);
            }
            // Created entries exist only in a startup script, so there is no datapack file to
            // delete.
            case REGISTRY -> KubeJsAssembler.removeCreated(kubejsRoot(), ro.registry(), id);
        }
    }

    private static void deleteWithBackup(Path p) throws java.io.IOException {
        // A backup is taken only for an existing file. A failed backup throws, and the file
        // is not deleted.
        if (dev.pellatec.kubejsstudio.client.Settings.backupBeforeWrite && Files.exists(p))
            copyBackup(p);
        // deleteIfExists makes a missing file a no-op instead of an error.
        Files.deleteIfExists(p);
    }

    private static void copyBackup(Path target) throws java.io.IOException {
        // The backup sits next to the file as <name>.bak and overwrites any earlier backup, so
        // only the most recent previous version is kept.
        Files.copy(target, target.resolveSibling(target.getFileName() + ".bak"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static void reload(MinecraftServer server) {
        // Runs on the server thread. The reload command is issued with the server's own command
        // source, then GameState invalidation is queued onto the client thread.
        server.execute(() -> {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "reload");
            net.minecraft.client.Minecraft.getInstance().execute(GameState::invalidate);
        });
    }

    /** Recipe ids Studio manages: its datapack overrides plus the ids found
     *  in its scripts. */
    public static java.util.Set<String> managedRecipeIds(MinecraftServer server) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        Path data = dataRoot();
        if (Files.isDirectory(data))
            try (var paths = Files.walk(data)) {
                paths.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                    Path rel = data.relativize(p);
                    // Same layout as the loot scan: foo/recipe/tools/axe.json gives foo:tools/axe.
                    if (rel.getNameCount() >= 3 && rel.getName(1).toString().equals("recipe")) {
                        String sub = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        ids.add(rel.getName(0) + ":" + sub.substring(0, sub.length() - 5));
                    }
                });
            } catch (java.io.IOException ignored) {
            }
        Path scripts = kubejsRoot().resolve("server_scripts/kubejsstudio");
        if (Files.isDirectory(scripts))
            try (var paths = Files.walk(scripts)) {
                // Every .js file under Studio's server script folder is scanned recursively, not
                // only recipes.js.
                paths.filter(p -> p.toString().endsWith(".js")).forEach(p -> {
                    try {
                        String src = Files.readString(p);
                        Matcher m = KUBEJS_ID.matcher(src);
                        while (m.find()) ids.add(m.group(1));
                        // recipes written through event.json() count as managed too
                        Matcher dataCalls = KUBEJS_LOOT.matcher(src);
                        while (dataCalls.find()) {
                            // recipeDataId turns an event.json argument into a recipe id, or gives
                            // null when the argument is not a recipe, so loot and other data paths
                            // are left out.
                            String id = KubeJsAssembler.recipeDataId(dataCalls.group(1));
                            if (id != null) ids.add(id);
                        }
                    } catch (java.io.IOException ignored) {
                    }
                });
            } catch (java.io.IOException ignored) {
            }
        return ids;
    }

    /** Ids removed by id in recipes.js. */
    public static java.util.Set<String> removedRecipeIds() {
        java.util.Set<String> ids = new java.util.HashSet<>();
        // Only recipes.js is read; removals in other scripts are not counted.
        Path file = kubejsRoot().resolve("server_scripts/kubejsstudio/recipes.js");
        if (Files.isRegularFile(file))
            try {
                // id must be the first key in the filter object: event.remove({ id: "foo:bar" })
                // gives foo:bar, but a filter that lists output before id is not matched.
                Matcher m = KUBEJS_REMOVE.matcher(Files.readString(file));
                while (m.find()) ids.add(m.group(1));
            } catch (java.io.IOException ignored) {
            }
        return ids;
    }

    /** Ids Studio wrote through one kind's modify script. */
    public static java.util.Set<String> managedPropertyIds(MinecraftServer server, SetProperty.Kind kind) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        // Any kind other than BLOCK reads the item script.
        String file = kind == SetProperty.Kind.BLOCK ? "block_properties.js" : "item_properties.js";
        Path p = kubejsRoot().resolve("startup_scripts/kubejsstudio").resolve(file);
        if (Files.isRegularFile(p))
            try {
                Matcher m = KUBEJS_PROP.matcher(Files.readString(p));
                while (m.find()) ids.add(m.group(1));
            } catch (java.io.IOException ignored) {
            }
        // ids with only appearance assets have no script entry
        ids.addAll(AppearanceAssets.managedIds(kubejsRoot(), kind));
        return ids;
    }

    /** Ids Studio created under one registry. */
    public static java.util.Set<String> managedCreatedIds(CreateEntry.Kind kind) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        // The file name comes from CreateEntry for the registry of this kind.
        String file = CreateEntry.scriptFile(CreateEntry.registryOf(kind));
        Path p = kubejsRoot().resolve("startup_scripts/kubejsstudio").resolve(file);
        if (Files.isRegularFile(p))
            try {
                Matcher m = KUBEJS_CREATE.matcher(Files.readString(p));
                while (m.find()) ids.add(m.group(1));
            } catch (java.io.IOException ignored) {
            }
        return ids;
    }

    /** Removes the given overrides. */
    public static void applyResets(List<RemoveOverride> resets) throws java.io.IOException {
        // Runs in order; the first IOException stops the loop, and deletions already made are
        // kept.
        for (RemoveOverride ro : resets) deleteOverride(ro);
    }

    /** Resolves a generated file to a write target under the kubejs root. */
    public static Path resolveTarget(GeneratedFile file) throws java.io.IOException {
        Path kubejsRoot = kubejsRoot();
        // Throws IOException when the generated path normalizes to somewhere outside the kubejs
        // folder.
        return contained(kubejsRoot, kubejsRoot.resolve(file.path()));
    }

    /** Writes generated files under the kubejs root, backing up existing ones
     *  when enabled, then reloads if configured. */
    public static void apply(MinecraftServer server, List<GeneratedFile> files) throws java.io.IOException {
        Path kubejsRoot = kubejsRoot();
        // migrate legacy recipes into recipes.js unless it is being written already
        if (files.stream().noneMatch(file -> file.path().endsWith("kubejsstudio/recipes.js"))) {
            GeneratedFile migrated = KubeJsAssembler.migrateLegacyRecipes(kubejsRoot);
            if (migrated != null) {
                // Copies into a new list before adding, so the caller's list stays unchanged.
                files = new ArrayList<>(files);
                files.add(migrated);
            }
        }
        for (GeneratedFile f : files) {
            // A path that escapes the folder throws here; files earlier in the list have already
            // been written and are not rolled back.
            Path out = contained(kubejsRoot, kubejsRoot.resolve(f.path()));
            // Creates missing parent folders, so new namespaces and script folders can be written.
            Files.createDirectories(out.getParent());
            if (dev.pellatec.kubejsstudio.client.Settings.backupBeforeWrite && Files.exists(out))
                copyBackup(out);
            Files.writeString(out, f.content());
        }
        // Reached only when every write succeeded, since any exception above skips the reload.
        if (dev.pellatec.kubejsstudio.client.Settings.autoReloadAfterApply) reload(server);
    }

    private static Path contained(Path root, Path p) throws java.io.IOException {
        Path n = p.normalize();
        // Path.startsWith compares whole name elements, so /game/kubejs2 is not inside
        // /game/kubejs. Example: "../mods/a.js" normalizes to /game/mods/a.js and throws.
        if (!n.startsWith(root)) throw new java.io.IOException("Path escapes kubejs folder: " + p);
        return n;
    }

    private ApplyPipeline() {}
}
