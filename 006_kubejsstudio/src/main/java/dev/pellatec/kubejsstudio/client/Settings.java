/*
 * Holds the player's look and editor preferences as public static fields, seeded from the DEF_
 * constants, and persists them as pretty-printed JSON in kubejsstudio/settings.json under the
 * config directory. load() runs its body at most once per session: it reads the file key by key,
 * passes numeric and mode values through the clamp helpers, and replaces the keybind map. If no
 * file exists, it first pulls a few values from a legacy file and then writes the new file. save()
 * and reset() write the current state back, and every read or write failure is swallowed so
 * callers never see an exception. font() and boldFont() turn the stored font strings into
 * identifiers, with the emberstextapi: namespace usable only when that compat flag is set.
 */
package dev.pellatec.kubejsstudio.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.Platform;
import dev.pellatec.kubejsstudio.client.ui.UiScale;
import dev.pellatec.kubejsstudio.client.ui.theme.Palettes;
import dev.pellatec.kubejsstudio.compat.Compat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Player settings for the look and UI behavior, saved to
 * {@code kubejsstudio/settings.json} in the config directory. Works without Embers Text API; with
 * it, the UI and code editor fonts can be set to an {@code emberstextapi:} font id.
 */
public final class Settings {
    /**
     * Namespace prefix that marks a font as coming from Embers Text API; font() and vanillaText()
     * test strings against it with startsWith.
     */
    private static final String ETA_NS = "emberstextapi:";

    /**
     * These defaults serve both as the fields' starting values and as what reset() restores, so
     * editing one changes fresh installs and resets alike.
     */
    public static final String DEF_THEME = "dark";
    public static final String DEF_GUI_SCALE_MODE = "sync";
    public static final int DEF_GUI_SCALE_FIXED = 2;
    public static final float DEF_GUI_SCALE_CUSTOM = 1f;
    public static final String DEF_UI_FONT = "kubejsstudio:jetbrains_mono";
    public static final String DEF_EDITOR_FONT = "kubejsstudio:jetbrains_mono";
    public static final int DEF_UI_FONT_SIZE = 9;
    public static final int DEF_EDITOR_FONT_SIZE = 9;
    public static final boolean DEF_TEXT_SHADOW = false;
    /**
     * Only these two split values survive clampSplitMode, which maps any other string, null
     * included, to SPLIT_SNAP.
     */
    public static final String SPLIT_SNAP = "snap";
    public static final String SPLIT_OVERLAY = "overlay";
    public static final String DEF_SPLIT_MODE = SPLIT_SNAP;
    public static final boolean DEF_EDITOR_TEXT_SHADOW = false;
    public static final boolean DEF_LINE_NUMBERS = true;
    public static final boolean DEF_WORD_WRAP = true;
    public static final boolean DEF_INLINE_ICONS = true;
    public static final boolean DEF_AUTO_CLOSE_BRACKETS = true;
    public static final boolean DEF_AUTO_INDENT = true;
    public static final boolean DEF_CURRENT_LINE_HIGHLIGHT = true;
    public static final int DEF_TAB_SIZE = 2;
    public static final boolean DEF_AUTOCOMPLETE = true;
    public static final int DEF_COMPLETION_ROWS = 8;
    public static final boolean DEF_HOVER_DOCS = true;
    public static final boolean DEF_SIGNATURE_HELP = true;
    public static final int DEF_HOVER_DELAY_MS = 400;
    /**
     * The three accepted etaPreview modes; clampEtaPreview keeps off and inline as given and turns
     * anything else into hover.
     */
    public static final String ETA_OFF = "off";
    public static final String ETA_HOVER = "hover";
    public static final String ETA_INLINE = "inline";
    public static final String DEF_ETA_PREVIEW = ETA_HOVER;
    public static final boolean DEF_DIAGNOSTICS = true;
    public static final boolean DEF_ID_WARNINGS = true;
    public static final boolean DEF_STRICT_ANALYSIS = true;
    public static final int DEF_DIAG_DELAY_MS = 250;
    public static final boolean DEF_KUBEJS = true;
    public static final boolean DEF_REVIEW_BEFORE_APPLY = true;
    public static final boolean DEF_AUTO_RELOAD_AFTER_APPLY = true;
    public static final boolean DEF_BACKUP_BEFORE_WRITE = true;
    public static final boolean DEF_FORMAT_ON_SAVE = false;
    public static final boolean DEF_PREVIEW_TABS = true;
    public static final boolean DEF_RESTORE_SESSION = true;
    public static final boolean DEF_KEEP_WORKSPACE = true;
    public static final boolean DEF_CONFIRM_DISCARD = true;

    /**
     * Assigning these fields only changes memory; the file is rewritten only when save() runs,
     * which reset() and a first-run load() do themselves.
     */
    public static String theme = DEF_THEME;
    public static String guiScaleMode = DEF_GUI_SCALE_MODE;
    public static int guiScaleFixed = DEF_GUI_SCALE_FIXED;
    public static float guiScaleCustom = DEF_GUI_SCALE_CUSTOM;
    public static String uiFont = DEF_UI_FONT;
    public static String editorFont = DEF_EDITOR_FONT;
    public static int uiFontSize = DEF_UI_FONT_SIZE;
    public static int editorFontSize = DEF_EDITOR_FONT_SIZE;
    public static boolean textShadow = DEF_TEXT_SHADOW;
    public static String splitMode = DEF_SPLIT_MODE;
    public static boolean editorTextShadow = DEF_EDITOR_TEXT_SHADOW;
    public static boolean lineNumbers = DEF_LINE_NUMBERS;
    public static boolean wordWrap = DEF_WORD_WRAP;
    public static boolean inlineIcons = DEF_INLINE_ICONS;
    public static boolean autoCloseBrackets = DEF_AUTO_CLOSE_BRACKETS;
    public static boolean autoIndent = DEF_AUTO_INDENT;
    public static boolean currentLineHighlight = DEF_CURRENT_LINE_HIGHLIGHT;
    public static int tabSize = DEF_TAB_SIZE;
    public static boolean autocomplete = DEF_AUTOCOMPLETE;
    public static int completionRows = DEF_COMPLETION_ROWS;
    public static boolean hoverDocs = DEF_HOVER_DOCS;
    public static boolean signatureHelp = DEF_SIGNATURE_HELP;
    public static int hoverDelayMs = DEF_HOVER_DELAY_MS;
    public static String etaPreview = DEF_ETA_PREVIEW;
    public static boolean diagnostics = DEF_DIAGNOSTICS;
    public static boolean idWarnings = DEF_ID_WARNINGS;
    public static boolean strictAnalysis = DEF_STRICT_ANALYSIS;
    public static int diagDelayMs = DEF_DIAG_DELAY_MS;
    public static boolean kubejs = DEF_KUBEJS;
    public static boolean reviewBeforeApply = DEF_REVIEW_BEFORE_APPLY;
    public static boolean autoReloadAfterApply = DEF_AUTO_RELOAD_AFTER_APPLY;
    public static boolean backupBeforeWrite = DEF_BACKUP_BEFORE_WRITE;
    public static boolean formatOnSave = DEF_FORMAT_ON_SAVE;
    public static boolean previewTabs = DEF_PREVIEW_TABS;
    public static boolean restoreSession = DEF_RESTORE_SESSION;
    public static boolean keepWorkspace = DEF_KEEP_WORKSPACE;
    public static boolean confirmDiscard = DEF_CONFIRM_DISCARD;
    /** Custom keybindings, keyed by action id. */
    public static final Map<String, String> keybinds = new LinkedHashMap<>();

    /**
     * Pretty printing keeps settings.json indented and readable when edited by hand; the output is
     * otherwise the same JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Set before any file access, so a load that throws part way is not retried later in the
     * session, and reset() does not clear it.
     */
    private static boolean loaded;

    /**
     * Keys missing from the file leave the field at its current value, so a file written before a
     * setting existed still loads and that setting keeps its default.
     */
    public static void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (Files.isRegularFile(file())) {
                // A top-level value that is not an object throws here, and the catch below leaves
                // every field as it was.
                JsonObject o = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
                if (o.has("theme")) theme = o.get("theme").getAsString();
                // The three scale values go through UiScale's clamp helpers rather than the local
                // ones; the other numeric and mode keys use the clamp methods further down.
                if (o.has("guiScaleMode")) guiScaleMode = UiScale.clampMode(o.get("guiScaleMode").getAsString());
                if (o.has("guiScaleFixed")) guiScaleFixed = UiScale.clampFixed(o.get("guiScaleFixed").getAsInt());
                if (o.has("guiScaleCustom")) guiScaleCustom = UiScale.clampCustom(o.get("guiScaleCustom").getAsFloat());
                if (o.has("uiFont")) uiFont = o.get("uiFont").getAsString();
                if (o.has("editorFont")) editorFont = o.get("editorFont").getAsString();
                // Font sizes are clamped to 6..14 on load, so a hand-edited 20 becomes 14 and 3
                // becomes 6.
                if (o.has("uiFontSize")) uiFontSize = clampSize(o.get("uiFontSize").getAsInt());
                if (o.has("editorFontSize")) editorFontSize = clampSize(o.get("editorFontSize").getAsInt());
                if (o.has("textShadow")) textShadow = o.get("textShadow").getAsBoolean();
                if (o.has("splitMode")) splitMode = clampSplitMode(o.get("splitMode").getAsString());
                if (o.has("editorTextShadow")) editorTextShadow = o.get("editorTextShadow").getAsBoolean();
                if (o.has("lineNumbers")) lineNumbers = o.get("lineNumbers").getAsBoolean();
                if (o.has("wordWrap")) wordWrap = o.get("wordWrap").getAsBoolean();
                if (o.has("inlineIcons")) inlineIcons = o.get("inlineIcons").getAsBoolean();
                if (o.has("autoCloseBrackets")) autoCloseBrackets = o.get("autoCloseBrackets").getAsBoolean();
                if (o.has("autoIndent")) autoIndent = o.get("autoIndent").getAsBoolean();
                if (o.has("currentLineHighlight")) currentLineHighlight = o.get("currentLineHighlight").getAsBoolean();
                if (o.has("tabSize")) tabSize = clampTabSize(o.get("tabSize").getAsInt());
                if (o.has("autocomplete")) autocomplete = o.get("autocomplete").getAsBoolean();
                if (o.has("completionRows")) completionRows = clampCompletionRows(o.get("completionRows").getAsInt());
                if (o.has("hoverDocs")) hoverDocs = o.get("hoverDocs").getAsBoolean();
                if (o.has("signatureHelp")) signatureHelp = o.get("signatureHelp").getAsBoolean();
                if (o.has("hoverDelayMs")) hoverDelayMs = clampHoverDelay(o.get("hoverDelayMs").getAsInt());
                if (o.has("etaPreview")) etaPreview = clampEtaPreview(o.get("etaPreview").getAsString());
                if (o.has("diagnostics")) diagnostics = o.get("diagnostics").getAsBoolean();
                if (o.has("idWarnings")) idWarnings = o.get("idWarnings").getAsBoolean();
                if (o.has("strictAnalysis")) strictAnalysis = o.get("strictAnalysis").getAsBoolean();
                if (o.has("diagDelayMs")) diagDelayMs = clampDiagDelay(o.get("diagDelayMs").getAsInt());
                if (o.has("kubejs")) kubejs = o.get("kubejs").getAsBoolean();
                if (o.has("reviewBeforeApply")) reviewBeforeApply = o.get("reviewBeforeApply").getAsBoolean();
                if (o.has("autoReloadAfterApply")) autoReloadAfterApply = o.get("autoReloadAfterApply").getAsBoolean();
                if (o.has("backupBeforeWrite")) backupBeforeWrite = o.get("backupBeforeWrite").getAsBoolean();
                if (o.has("formatOnSave")) formatOnSave = o.get("formatOnSave").getAsBoolean();
                if (o.has("previewTabs")) previewTabs = o.get("previewTabs").getAsBoolean();
                if (o.has("restoreSession")) restoreSession = o.get("restoreSession").getAsBoolean();
                if (o.has("keepWorkspace")) keepWorkspace = o.get("keepWorkspace").getAsBoolean();
                if (o.has("confirmDiscard")) confirmDiscard = o.get("confirmDiscard").getAsBoolean();
                // The map is cleared only when the file exists, so the file's keybinds fully
                // replace any in memory, and a file without a keybinds key ends with an empty map.
                keybinds.clear();
                if (o.has("keybinds")) {
                    JsonObject k = o.getAsJsonObject("keybinds");
                    for (Map.Entry<String, JsonElement> e : k.entrySet()) {
                        // A non-string keybind value throws; bindings read before it stay in the
                        // map, as do any fields set earlier in this method.
                        keybinds.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } else {
                // With no settings file, theme and kubejs are taken from the legacy file if one
                // exists. The new file is then written, so later launches take the branch above.
                // If that write fails silently, migration simply runs again on the next launch.
                migrate();
                save();
            }
        } catch (Exception ignored) {
        }
        // Sits outside the try so the palette is chosen even after a failed read, using whatever
        // theme value was in place when it failed.
        Palettes.select(theme);
    }

    /**
     * Builds the whole object from the current fields on each call and overwrites the file, so the
     * file always mirrors memory rather than merging with old content.
     */
    public static void save() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("theme", theme);
            o.addProperty("guiScaleMode", guiScaleMode);
            o.addProperty("guiScaleFixed", guiScaleFixed);
            o.addProperty("guiScaleCustom", guiScaleCustom);
            o.addProperty("uiFont", uiFont);
            o.addProperty("editorFont", editorFont);
            o.addProperty("uiFontSize", uiFontSize);
            o.addProperty("editorFontSize", editorFontSize);
            o.addProperty("textShadow", textShadow);
            o.addProperty("splitMode", splitMode);
            o.addProperty("editorTextShadow", editorTextShadow);
            o.addProperty("lineNumbers", lineNumbers);
            o.addProperty("wordWrap", wordWrap);
            o.addProperty("inlineIcons", inlineIcons);
            o.addProperty("autoCloseBrackets", autoCloseBrackets);
            o.addProperty("autoIndent", autoIndent);
            o.addProperty("currentLineHighlight", currentLineHighlight);
            o.addProperty("tabSize", tabSize);
            o.addProperty("autocomplete", autocomplete);
            o.addProperty("completionRows", completionRows);
            o.addProperty("hoverDocs", hoverDocs);
            o.addProperty("signatureHelp", signatureHelp);
            o.addProperty("hoverDelayMs", hoverDelayMs);
            o.addProperty("etaPreview", etaPreview);
            o.addProperty("diagnostics", diagnostics);
            o.addProperty("idWarnings", idWarnings);
            o.addProperty("strictAnalysis", strictAnalysis);
            o.addProperty("diagDelayMs", diagDelayMs);
            o.addProperty("kubejs", kubejs);
            o.addProperty("reviewBeforeApply", reviewBeforeApply);
            o.addProperty("autoReloadAfterApply", autoReloadAfterApply);
            o.addProperty("backupBeforeWrite", backupBeforeWrite);
            o.addProperty("formatOnSave", formatOnSave);
            o.addProperty("previewTabs", previewTabs);
            o.addProperty("restoreSession", restoreSession);
            o.addProperty("keepWorkspace", keepWorkspace);
            o.addProperty("confirmDiscard", confirmDiscard);
            // An empty map writes no keybinds key; load() then clears the map, so the empty state
            // still round-trips.
            if (!keybinds.isEmpty()) {
                JsonObject k = new JsonObject();
                for (Map.Entry<String, String> e : keybinds.entrySet()) k.addProperty(e.getKey(), e.getValue());
                o.add("keybinds", k);
            }
            // Creates the kubejsstudio subfolder on first save; writeString would fail without it.
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(o));
        } catch (Exception ignored) {
        }
    }

    /** Restore every setting to its default and persist. */
    public static void reset() {
        // Each field is reset to its DEF_ constant; a new setting must be added here, in load()
        // and in save(), or it will not reset or persist.
        theme = DEF_THEME;
        guiScaleMode = DEF_GUI_SCALE_MODE;
        guiScaleFixed = DEF_GUI_SCALE_FIXED;
        guiScaleCustom = DEF_GUI_SCALE_CUSTOM;
        uiFont = DEF_UI_FONT;
        editorFont = DEF_EDITOR_FONT;
        uiFontSize = DEF_UI_FONT_SIZE;
        editorFontSize = DEF_EDITOR_FONT_SIZE;
        textShadow = DEF_TEXT_SHADOW;
        splitMode = DEF_SPLIT_MODE;
        editorTextShadow = DEF_EDITOR_TEXT_SHADOW;
        lineNumbers = DEF_LINE_NUMBERS;
        wordWrap = DEF_WORD_WRAP;
        inlineIcons = DEF_INLINE_ICONS;
        autoCloseBrackets = DEF_AUTO_CLOSE_BRACKETS;
        autoIndent = DEF_AUTO_INDENT;
        currentLineHighlight = DEF_CURRENT_LINE_HIGHLIGHT;
        tabSize = DEF_TAB_SIZE;
        autocomplete = DEF_AUTOCOMPLETE;
        completionRows = DEF_COMPLETION_ROWS;
        hoverDocs = DEF_HOVER_DOCS;
        signatureHelp = DEF_SIGNATURE_HELP;
        hoverDelayMs = DEF_HOVER_DELAY_MS;
        etaPreview = DEF_ETA_PREVIEW;
        diagnostics = DEF_DIAGNOSTICS;
        idWarnings = DEF_ID_WARNINGS;
        strictAnalysis = DEF_STRICT_ANALYSIS;
        diagDelayMs = DEF_DIAG_DELAY_MS;
        kubejs = DEF_KUBEJS;
        reviewBeforeApply = DEF_REVIEW_BEFORE_APPLY;
        autoReloadAfterApply = DEF_AUTO_RELOAD_AFTER_APPLY;
        backupBeforeWrite = DEF_BACKUP_BEFORE_WRITE;
        formatOnSave = DEF_FORMAT_ON_SAVE;
        previewTabs = DEF_PREVIEW_TABS;
        restoreSession = DEF_RESTORE_SESSION;
        keepWorkspace = DEF_KEEP_WORKSPACE;
        confirmDiscard = DEF_CONFIRM_DISCARD;
        // Clearing the map makes save() drop the keybinds key entirely.
        keybinds.clear();
        // The palette is reselected before saving so the UI switches to the default theme even if
        // the write fails.
        Palettes.select(theme);
        save();
    }

    /**
     * Resolve a font id to a usable font. Returns null for an empty or invalid id,
     * or for an {@code emberstextapi:} font when Embers Text API is not installed.
     */
    public static Identifier font(String value) {
        // An empty string returns null before parsing.
        if (value.isEmpty()) return null;
        // tryParse returns null instead of throwing when the string is not a valid identifier, and
        // that null is passed straight on.
        Identifier rl = Identifier.tryParse(value);
        if (rl == null) return null;
        // A well-formed emberstextapi: id still resolves to null when Compat.EMBERS_TEXT is false,
        // so callers treat it like an unset font.
        if (value.startsWith(ETA_NS) && !Compat.EMBERS_TEXT) return null;
        return rl;
    }

    /** Whether any font area is set to an {@code emberstextapi:} font. */
    public static boolean vanillaText() {
        // Either area alone is enough; with uiFont left at the kubejsstudio default and editorFont
        // on emberstextapi:, this is true.
        return uiFont.startsWith(ETA_NS) || editorFont.startsWith(ETA_NS);
    }

    /**
     * The bold companion of a resolved font (the font id with a {@code _bold}
     * suffix), or null if that font provides no bold variant.
     */
    public static Identifier boldFont(String value) {
        // Goes through font() first, so any id that font() rejects also has no bold variant.
        Identifier base = font(value);
        if (base == null) return null;
        // The suffix goes on the path, then a resource lookup checks for the font definition. For
        // kubejsstudio:jetbrains_mono it looks for kubejsstudio:font/jetbrains_mono_bold.json and
        // returns kubejsstudio:jetbrains_mono_bold only if that resource exists.
        Identifier bold = base.withSuffix("_bold");
        return Minecraft.getInstance().getResourceManager()
                .getResource(bold.withPrefix("font/").withSuffix(".json")).isPresent() ? bold : null;
    }

    /**
     * Range 6..14: Math.min caps the top first, then Math.max raises the bottom.
     */
    public static int clampSize(int size) {
        return Math.max(6, Math.min(14, size));
    }

    /**
     * Only two tab widths exist: 3 or more becomes 4, and anything lower, including 0 and
     * negatives, becomes 2. For example, 8 gives 4 and 1 gives 2.
     */
    public static int clampTabSize(int size) {
        return size >= 3 ? 4 : 2;
    }

    /**
     * Completion popup rows are kept within 4..16, so 2 becomes 4 and 30 becomes 16.
     */
    public static int clampCompletionRows(int rows) {
        return Math.max(4, Math.min(16, rows));
    }

    /**
     * The constant is the receiver of equals, so a null mode yields snap rather than throwing.
     */
    public static String clampSplitMode(String mode) {
        return SPLIT_OVERLAY.equals(mode) ? SPLIT_OVERLAY : SPLIT_SNAP;
    }

    /**
     * Reads the live field, so it reflects a change made at runtime without reloading.
     */
    public static boolean splitOverlay() {
        return SPLIT_OVERLAY.equals(splitMode);
    }

    /**
     * Returns the given string itself when it matches off or inline, and hover for anything else,
     * null included.
     */
    public static String clampEtaPreview(String mode) {
        return ETA_OFF.equals(mode) || ETA_INLINE.equals(mode) ? mode : ETA_HOVER;
    }

    /**
     * Hover delay is kept within 100..1000 ms, so 50 becomes 100 and 5000 becomes 1000.
     */
    public static int clampHoverDelay(int ms) {
        return Math.max(100, Math.min(1000, ms));
    }

    /**
     * Same 100..1000 ms bounds as the hover delay, applied to the diagnostics delay.
     */
    public static int clampDiagDelay(int ms) {
        return Math.max(100, Math.min(1000, ms));
    }

    /**
     * Carries over only theme and kubejs from the legacy file; every other setting stays at its
     * default. Any read or parse error leaves both fields untouched.
     */
    private static void migrate() {
        try {
            // The legacy file sits directly in the config directory, not in the kubejsstudio
            // subfolder that file() uses.
            Path legacy = Platform.configDir().resolve("kubejsstudio.json");
            if (!Files.isRegularFile(legacy)) return;
            JsonObject o = JsonParser.parseString(Files.readString(legacy)).getAsJsonObject();
            if (o.has("theme")) theme = o.get("theme").getAsString();
            if (o.has("kubejs")) kubejs = o.get("kubejs").getAsBoolean();
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolved again on every call rather than cached, so it follows whatever Platform.configDir()
     * returns at that moment.
     */
    private static Path file() {
        return Platform.configDir().resolve("kubejsstudio").resolve("settings.json");
    }

    /**
     * A private constructor keeps the class static-only; all state lives in the static fields.
     */
    private Settings() {
    }
}
