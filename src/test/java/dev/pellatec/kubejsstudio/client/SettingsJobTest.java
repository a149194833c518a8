/*
 * Tests the Settings dialog by clicking through it with Play.in, then reading
 * config/kubejsstudio/settings.json back with Gson. To stand in for a next start inside one JVM,
 * the tests overwrite the static Settings fields, clear the private loaded flag by reflection and
 * call Settings.load again. All tests share one game, one settings file and the static Settings
 * state, so each asserts only keys it set itself.
 */
package dev.pellatec.kubejsstudio.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.theme.Palettes;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Settings, keybinds, theme and GUI scale are changed in the Settings dialog, saved, and read back on the next start. */
class SettingsJobTest {
    @TempDir static Path gameDir;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
    }

    /**
     * The file the dialog saves to and Settings.load reads from.
     */
    private static Path file() {
        return gameDir.resolve("config/kubejsstudio/settings.json");
    }

    /**
     * Parses the whole file; fails if the saved JSON is not an object.
     */
    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(file())).getAsJsonObject();
    }

    /** Loads the settings file as the next start does: a fresh process has not read it yet. */
    private static void nextStartLoad() throws Exception {
        // Settings.load reads the file only while this flag is false, so it is reset here to make
        // the next call read the file again.
        Field loaded = Settings.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Settings.load();
    }

    @Test
    void settingKeybindThemeAndScaleAreSavedAndReadBackOnNextStart() throws Exception {
        // The clicks on the first page end with text shadow on and a custom GUI scale of 0.75, as
        // the saved-file checks below confirm.
        in("/kubejsstudio recipes", "click Settings", "click off", "click sync", "click Custom", "click 1.0", "click 0.75x");
        // Clicking the current chord of global.openSettings starts capture, and the next key,
        // ctrl+f5, becomes its new chord.
        in("click Keybinds", "click Ctrl+Comma", "key ctrl+f5");
        // Changing the theme reopens the StudioScreen, which the output reports.
        assertHas(in("click Appearance", "click Studio Dark", "click Nord"), "screen opened: StudioScreen");
        assertEquals(0.75f, StudioUi.scale());
        // The new chord alone opens the dialog again, showing it took effect without a restart.
        assertHas(in("key ctrl+f5", "screen"), "Label 'Settings'", "Label 'Keybinds'");
        // The file is read only after both escapes have closed the dialog and the screen.
        in("key escape", "key escape");

        JsonObject o = saved();
        assertEquals("nord", o.get("theme").getAsString());
        assertTrue(o.get("textShadow").getAsBoolean());
        assertEquals("custom", o.get("guiScaleMode").getAsString());
        assertEquals(0.75f, o.get("guiScaleCustom").getAsFloat());
        assertEquals("ctrl+f5", o.getAsJsonObject("keybinds").get("global.openSettings").getAsString());

        // Every loaded value is set to something different first, so each assertion below can pass
        // only if load read it from the file.
        Settings.theme = "dark";
        Settings.textShadow = false;
        Settings.guiScaleMode = "sync";
        Settings.guiScaleCustom = 1f;
        Settings.keybinds.clear();
        // The active palette is switched too, so the nord check below proves load also applies the
        // theme and does not just store its id.
        Palettes.select("dark");
        nextStartLoad();
        assertEquals("nord", Settings.theme);
        assertEquals("nord", Palettes.currentId());
        assertTrue(Settings.textShadow);
        assertEquals("custom", Settings.guiScaleMode);
        assertEquals(0.75f, Settings.guiScaleCustom);
        // The chord is stored lower case ("ctrl+f5") but labelled as "Ctrl+F5".
        assertEquals("Ctrl+F5", Hotkeys.label(Hotkeys.chord("global.openSettings")));
    }

    @Test
    void letterAndPunctuationChordsAreCapturedThroughGlfwSavedAndWorkAfterTheNextStart() throws Exception {
        // Ctrl+J and Alt+Z are the current chords of editor.snippets and editor.toggleWrap; the
        // key after each click becomes the new chord.
        in("/kubejsstudio recipes", "click Settings", "click Keybinds", "click Ctrl+J", "key ctrl+shift+j");
        in("click Alt+Z", "key alt+[");
        assertHas(in("screen"), "Button 'Ctrl+Shift+J'", "Button 'Alt+['");
        in("key escape", "key escape");
        JsonObject keys = saved().getAsJsonObject("keybinds");
        assertEquals("ctrl+shift+j", keys.get("editor.snippets").getAsString());
        assertEquals("alt+[", keys.get("editor.toggleWrap").getAsString());

        Settings.keybinds.clear();
        nextStartLoad();
        // The value before the toggle is recorded, so the check works whichever way word wrap
        // started.
        boolean wrap = Settings.wordWrap;
        // Alt+[ is pressed only after the reload, so the toggle proves the chord read back from
        // the file still works.
        in("/kubejsstudio recipes", "click minecraft:torch", "click StudioEditor", "key alt+[", "key escape");
        assertEquals(!wrap, saved().get("wordWrap").getAsBoolean(), "the read-back Alt+[ toggles word wrap");
    }

    @Test
    void reservedChordIsRefusedDeleteUnbindsAndABrokenFileLoadsClampedUpToTheBadKey() throws Exception {
        // Ctrl+W is the current chord of files.closeTab, as the saved key checked below shows.
        in("/kubejsstudio recipes", "click Settings", "click Keybinds", "click Ctrl+W");
        // Ctrl+C is reserved and refused, and the button shows that instead of taking it.
        assertHas(in("key ctrl+c", "screen"), "Button 'Reserved'");
        // Delete unbinds the action, which is saved as an empty string.
        assertHas(in("key delete", "screen"), "Button 'Unbound'");
        assertEquals("", saved().getAsJsonObject("keybinds").get("files.closeTab").getAsString());
        in("key escape", "key escape");

        // Set to true so the test can tell whether the file's "false" was read.
        Settings.autocomplete = true;
        // An out-of-range font size, an unknown scale mode, a non-numeric tab size, then a valid
        // key after it.
        Files.writeString(file(), "{\"uiFontSize\": 40, \"guiScaleMode\": \"huge\", \"tabSize\": \"x\", \"autocomplete\": false}");
        nextStartLoad();
        // 40 comes back as 14, and the unknown mode falls back to sync.
        assertEquals(14, Settings.uiFontSize);
        assertEquals("sync", Settings.guiScaleMode);
        // Stays true although the file says false: loading stops at the bad tabSize key, so keys
        // after it are not applied.
        assertTrue(Settings.autocomplete);
    }
}
