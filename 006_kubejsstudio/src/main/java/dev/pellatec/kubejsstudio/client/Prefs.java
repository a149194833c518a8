/*
 * Keeps the client's UI preferences in mutable static fields and round-trips them through one
 * pretty-printed JSON object in the platform config directory. load reads the file at most once
 * per run and assigns only the keys that are present, so absent keys keep their field
 * initializers. save rebuilds the whole object from the current field values and overwrites the
 * file. String collections pass through readStrings and toArray, which keep iteration order. Both
 * methods swallow every exception, so a malformed value stops loading at that key and keeps the
 * assignments made before it, and a failed write is silent.
 */
package dev.pellatec.kubejsstudio.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Tiny UI preferences (wrap / collapsed panels / active tab) persisted as JSON. */
public final class Prefs {

    public static boolean wrap;
    public static boolean browserCollapsed;
    public static boolean pendingCollapsed;
    public static boolean sideListCollapsed;
    /**
     * Stored as a plain int; load assigns whatever number the file holds without a range check.
     */
    public static int tab;
    public static boolean propsBlocks;
    /**
     * Only the last three flags here start true; the rest start false until a file value replaces
     * them.
     */
    public static boolean filesExplorerCollapsed, apiBrowserCollapsed, previewCollapsed, filesFavoritesCollapsed = true, filesConsoleCollapsed = true, filesFilterFolders = true;
    /** Resizable panel sizes (px). */
    public static int filesExplorerW = 220, filesConsoleH = 120, recipesBrowserW = 200, previewH = 150, sideListW = 200, pendingHeight = 120;
    /** Resizable dialog sizes (px); 0 = not yet persisted. */
    public static int pickerW, pickerH, jsonEditW, jsonEditH, compEditW, compEditH,
            diffW, diffH, apiBrowserW, apiBrowserH, settingsW, settingsH,
            lootEditW, lootEditH, tooltipEditW, tooltipEditH;
    /** Tooltip editor split in percent (65 = 65/35 split). */
    public static int tooltipSplit = 65;
    /** Dropdown height (px). */
    public static int dropdownH = 180;
    /**
     * The set is final, so load clears and refills this same instance rather than replacing it.
     * Being a LinkedHashSet, it keeps first-insertion order and drops repeats.
     */
    public static final Set<String> pinnedFiles = new LinkedHashSet<>();
    public static final Set<String> pinnedFolders = new LinkedHashSet<>();
    public static final Set<String> favorites = new LinkedHashSet<>();
    /** Last-selected/searched entries per registry browser, so reopening restores them. */
    public static String recipesSelected = "", recipesSearch = "";
    /**
     * These strings start empty and are written back verbatim on save.
     */
    public static String tagsRegistry = "", tagsSelected = "", tagsSearch = "";
    public static String lootSelected = "", lootSearch = "";
    public static String propsSelected = "", propsSearch = "";
    /**
     * createRegistry is the only browser string with a non-empty default, "item".
     */
    public static String createRegistry = "item", createSelected = "", createSearch = "";
    /** Multi-file editor: open tab paths + the active tab. */
    public static final List<String> filesOpen = new ArrayList<>();
    /**
     * Index into filesOpen, starting at -1. load does not check it against filesOpen, so a file
     * with two open paths and filesActive 5 keeps 5.
     */
    public static int filesActive = -1;

    /**
     * Pretty printing writes one key per line, so the file stays readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Guards load so that the file is parsed only on the first call; later calls keep in-memory
     * changes.
     */
    private static boolean loaded;

    public static void load() {
        // Called before the guard, so it runs on every load call, even after prefs have been read.
        Settings.load();
        if (loaded) return;
        // Set before any reading, so a parse failure is not retried on later calls and the fields
        // keep their defaults or partial values.
        loaded = true;
        try {
            Path f = file();
            // A missing file is the first-run case; every field keeps its initializer.
            if (!Files.isRegularFile(f)) return;
            // getAsJsonObject throws if the top level is not an object; the catch below absorbs it
            // and nothing is assigned.
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // Every key is optional, so a file written before a field existed still loads and
            // leaves that field at its default.
            if (o.has("wrap")) wrap = o.get("wrap").getAsBoolean();
            if (o.has("browserCollapsed")) browserCollapsed = o.get("browserCollapsed").getAsBoolean();
            if (o.has("pendingCollapsed")) pendingCollapsed = o.get("pendingCollapsed").getAsBoolean();
            if (o.has("sideListCollapsed")) sideListCollapsed = o.get("sideListCollapsed").getAsBoolean();
            if (o.has("tab")) tab = o.get("tab").getAsInt();
            if (o.has("propsBlocks")) propsBlocks = o.get("propsBlocks").getAsBoolean();
            if (o.has("filesExplorerCollapsed")) filesExplorerCollapsed = o.get("filesExplorerCollapsed").getAsBoolean();
            if (o.has("apiBrowserCollapsed")) apiBrowserCollapsed = o.get("apiBrowserCollapsed").getAsBoolean();
            if (o.has("previewCollapsed")) previewCollapsed = o.get("previewCollapsed").getAsBoolean();
            if (o.has("filesFavoritesCollapsed")) filesFavoritesCollapsed = o.get("filesFavoritesCollapsed").getAsBoolean();
            if (o.has("filesConsoleCollapsed")) filesConsoleCollapsed = o.get("filesConsoleCollapsed").getAsBoolean();
            if (o.has("filesFilterFolders")) filesFilterFolders = o.get("filesFilterFolders").getAsBoolean();
            if (o.has("filesExplorerW")) filesExplorerW = o.get("filesExplorerW").getAsInt();
            if (o.has("filesConsoleH")) filesConsoleH = o.get("filesConsoleH").getAsInt();
            if (o.has("recipesBrowserW")) recipesBrowserW = o.get("recipesBrowserW").getAsInt();
            if (o.has("previewH")) previewH = o.get("previewH").getAsInt();
            if (o.has("sideListW")) sideListW = o.get("sideListW").getAsInt();
            if (o.has("pendingHeight")) pendingHeight = o.get("pendingHeight").getAsInt();
            if (o.has("pickerW")) pickerW = o.get("pickerW").getAsInt();
            if (o.has("pickerH")) pickerH = o.get("pickerH").getAsInt();
            if (o.has("jsonEditW")) jsonEditW = o.get("jsonEditW").getAsInt();
            if (o.has("jsonEditH")) jsonEditH = o.get("jsonEditH").getAsInt();
            if (o.has("compEditW")) compEditW = o.get("compEditW").getAsInt();
            if (o.has("compEditH")) compEditH = o.get("compEditH").getAsInt();
            if (o.has("diffW")) diffW = o.get("diffW").getAsInt();
            if (o.has("diffH")) diffH = o.get("diffH").getAsInt();
            if (o.has("apiBrowserW")) apiBrowserW = o.get("apiBrowserW").getAsInt();
            if (o.has("apiBrowserH")) apiBrowserH = o.get("apiBrowserH").getAsInt();
            if (o.has("settingsW")) settingsW = o.get("settingsW").getAsInt();
            if (o.has("settingsH")) settingsH = o.get("settingsH").getAsInt();
            if (o.has("lootEditW")) lootEditW = o.get("lootEditW").getAsInt();
            if (o.has("lootEditH")) lootEditH = o.get("lootEditH").getAsInt();
            if (o.has("tooltipEditW")) tooltipEditW = o.get("tooltipEditW").getAsInt();
            if (o.has("tooltipEditH")) tooltipEditH = o.get("tooltipEditH").getAsInt();
            if (o.has("tooltipSplit")) tooltipSplit = o.get("tooltipSplit").getAsInt();
            if (o.has("dropdownH")) dropdownH = o.get("dropdownH").getAsInt();
            // Unlike the scalar keys, readStrings clears the target even when the key is absent,
            // so a file without "pinnedFiles" leaves the set empty.
            readStrings(o, "pinnedFiles", pinnedFiles);
            readStrings(o, "pinnedFolders", pinnedFolders);
            readStrings(o, "favorites", favorites);
            if (o.has("recipesSelected")) recipesSelected = o.get("recipesSelected").getAsString();
            if (o.has("recipesSearch")) recipesSearch = o.get("recipesSearch").getAsString();
            if (o.has("tagsRegistry")) tagsRegistry = o.get("tagsRegistry").getAsString();
            if (o.has("tagsSelected")) tagsSelected = o.get("tagsSelected").getAsString();
            if (o.has("tagsSearch")) tagsSearch = o.get("tagsSearch").getAsString();
            if (o.has("lootSelected")) lootSelected = o.get("lootSelected").getAsString();
            if (o.has("lootSearch")) lootSearch = o.get("lootSearch").getAsString();
            if (o.has("propsSelected")) propsSelected = o.get("propsSelected").getAsString();
            if (o.has("propsSearch")) propsSearch = o.get("propsSearch").getAsString();
            if (o.has("createRegistry")) createRegistry = o.get("createRegistry").getAsString();
            if (o.has("createSelected")) createSelected = o.get("createSelected").getAsString();
            if (o.has("createSearch")) createSearch = o.get("createSearch").getAsString();
            // filesOpen is a List, so repeated paths are kept; ["a","a","b"] loads as three
            // entries here, while the same array into a set gives two.
            readStrings(o, "filesOpen", filesOpen);
            // Read after filesOpen, but the two are not reconciled with each other.
            if (o.has("filesActive")) filesActive = o.get("filesActive").getAsInt();
        } catch (Exception ignored) {}
    }

    /**
     * Writes every field unconditionally and does not consult loaded; if called before load, the
     * file receives the defaults.
     */
    public static void save() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("wrap", wrap);
            o.addProperty("browserCollapsed", browserCollapsed);
            o.addProperty("pendingCollapsed", pendingCollapsed);
            o.addProperty("sideListCollapsed", sideListCollapsed);
            o.addProperty("tab", tab);
            o.addProperty("propsBlocks", propsBlocks);
            o.addProperty("filesExplorerCollapsed", filesExplorerCollapsed);
            o.addProperty("apiBrowserCollapsed", apiBrowserCollapsed);
            o.addProperty("previewCollapsed", previewCollapsed);
            o.addProperty("filesFavoritesCollapsed", filesFavoritesCollapsed);
            o.addProperty("filesConsoleCollapsed", filesConsoleCollapsed);
            o.addProperty("filesFilterFolders", filesFilterFolders);
            o.addProperty("filesExplorerW", filesExplorerW);
            o.addProperty("filesConsoleH", filesConsoleH);
            o.addProperty("recipesBrowserW", recipesBrowserW);
            o.addProperty("previewH", previewH);
            o.addProperty("sideListW", sideListW);
            o.addProperty("pendingHeight", pendingHeight);
            o.addProperty("pickerW", pickerW);
            o.addProperty("pickerH", pickerH);
            o.addProperty("jsonEditW", jsonEditW);
            o.addProperty("jsonEditH", jsonEditH);
            o.addProperty("compEditW", compEditW);
            o.addProperty("compEditH", compEditH);
            o.addProperty("diffW", diffW);
            o.addProperty("diffH", diffH);
            o.addProperty("apiBrowserW", apiBrowserW);
            o.addProperty("apiBrowserH", apiBrowserH);
            o.addProperty("settingsW", settingsW);
            o.addProperty("settingsH", settingsH);
            o.addProperty("lootEditW", lootEditW);
            o.addProperty("lootEditH", lootEditH);
            o.addProperty("tooltipEditW", tooltipEditW);
            o.addProperty("tooltipEditH", tooltipEditH);
            o.addProperty("tooltipSplit", tooltipSplit);
            o.addProperty("dropdownH", dropdownH);
            // The arrays keep the collections' iteration order, so pin order survives a save and
            // load round trip.
            o.add("pinnedFiles", toArray(pinnedFiles));
            o.add("pinnedFolders", toArray(pinnedFolders));
            o.add("favorites", toArray(favorites));
            o.addProperty("recipesSelected", recipesSelected);
            o.addProperty("recipesSearch", recipesSearch);
            o.addProperty("tagsRegistry", tagsRegistry);
            o.addProperty("tagsSelected", tagsSelected);
            o.addProperty("tagsSearch", tagsSearch);
            o.addProperty("lootSelected", lootSelected);
            o.addProperty("lootSearch", lootSearch);
            o.addProperty("propsSelected", propsSelected);
            o.addProperty("propsSearch", propsSearch);
            o.addProperty("createRegistry", createRegistry);
            o.addProperty("createSelected", createSelected);
            o.addProperty("createSearch", createSearch);
            o.add("filesOpen", toArray(filesOpen));
            o.addProperty("filesActive", filesActive);
            // Creates the config directory first so the write can succeed on a first run where it
            // does not exist yet.
            Files.createDirectories(file().getParent());
            // Files.writeString with no options creates or truncates the file, so the previous
            // contents are replaced entirely.
            Files.writeString(file(), GSON.toJson(o));
        } catch (Exception ignored) {}
    }

    /**
     * Clears first, so the result reflects only the file. A missing key or a non-array value
     * leaves the collection empty. A non-string element makes getAsString throw, which leaves the
     * collection partly filled and ends load through its catch.
     */
    private static void readStrings(JsonObject o, String key, Collection<String> into) {
        into.clear();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) into.add(e.getAsString());
        }
    }

    /**
     * Adds each value as a JSON string in the collection's iteration order; an empty collection
     * gives [].
     */
    private static JsonArray toArray(Collection<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    /**
     * Resolved again on each call rather than cached, so save uses whatever configDir returns at
     * that moment.
     */
    private static Path file() {
        return Platform.configDir().resolve("kubejsstudio.json");
    }

    /**
     * Private constructor, since every member is static.
     */
    private Prefs() {}
}
