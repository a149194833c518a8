package dev.pellatec.kubejsstudio.client;

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/**
 * The single source of truth for Studio hotkeys. Actions are registered by
 * id with a default chord; an individual chord is user-remappable in
 * Settings (stored as {@code Settings.keybinds} overrides). Screens ask
 * whether a key event matches an action ({@link #matches}) rather than
 * hardcoding keycodes, and hints are derived from the same bindings
 * ({@link #hint}), so a remap shows up everywhere at once. Chords are
 * encoded as strings like {@code "ctrl+page_up"} so they round-trip through
 * the settings file. Bare keys are only capturable for the F row and a few
 * navigation keys, so plain keys stay free for typing.
 */
public final class Hotkeys {

    /** A bindable action: a stable id, display text, and the default chord. */
    public record Action(String id, String label, String description, String category, String defaultChord) {}

    /**
     * Insertion order is kept so the Settings remap UI lists actions in the order they are
     * registered.
     */
    private static final Map<String, Action> ACTIONS = new LinkedHashMap<>();
    private static final Map<String, Integer> SPECIAL_TO_KEY = new LinkedHashMap<>();
    private static final Map<Integer, String> KEY_TO_SPECIAL = new LinkedHashMap<>();
    /**
     * Caches every chord ever parsed, including -1 for unrecognized ones, so repeated lookups skip
     * the glfwGetKeyName scan. Entries are never removed.
     */
    private static final Map<String, Long> PARSE_CACHE = new HashMap<>();
    /**
     * Only these three modifiers take part in matching. Other bits on an event, such as Caps Lock,
     * Num Lock or Super, are masked off.
     */
    private static final int MODS =
            GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT;

    static {
        // Friendly names for the non-printable keys a chord can name.
        special("enter", GLFW.GLFW_KEY_ENTER);
        special("page_up", GLFW.GLFW_KEY_PAGE_UP);
        special("page_down", GLFW.GLFW_KEY_PAGE_DOWN);
        special("comma", GLFW.GLFW_KEY_COMMA);
        special("space", GLFW.GLFW_KEY_SPACE);
        special("tab", GLFW.GLFW_KEY_TAB);
        special("delete", GLFW.GLFW_KEY_DELETE);
        special("backspace", GLFW.GLFW_KEY_BACKSPACE);
        special("left", GLFW.GLFW_KEY_LEFT);
        special("right", GLFW.GLFW_KEY_RIGHT);
        special("up", GLFW.GLFW_KEY_UP);
        special("down", GLFW.GLFW_KEY_DOWN);
        // F1 through F12 are consecutive GLFW codes, so f1..f12 map by offset from F1.
        for (int i = 1; i <= 12; i++) special("f" + i, GLFW.GLFW_KEY_F1 + (i - 1));
        special("minus", GLFW.GLFW_KEY_MINUS);
        special("equals", GLFW.GLFW_KEY_EQUAL);
        special("slash", GLFW.GLFW_KEY_SLASH);
        special("period", GLFW.GLFW_KEY_PERIOD);
        special("semicolon", GLFW.GLFW_KEY_SEMICOLON);
        special("apostrophe", GLFW.GLFW_KEY_APOSTROPHE);
        special("grave", GLFW.GLFW_KEY_GRAVE_ACCENT);
        special("home", GLFW.GLFW_KEY_HOME);
        special("end", GLFW.GLFW_KEY_END);
        special("insert", GLFW.GLFW_KEY_INSERT);
        special("numpad_plus", GLFW.GLFW_KEY_KP_ADD);

        // ---- Actions ----
        register("tabs.prev", "Previous tab", "Switch to the tab on the left", "Tabs", "ctrl+page_up");
        register("tabs.next", "Next tab", "Switch to the tab on the right", "Tabs", "ctrl+page_down");
        register("global.openSettings", "Open settings", "Open the studio settings dialog", "Global", "ctrl+comma");
        register("global.applyPending", "Apply pending changes", "Write all queued changes", "Global", "ctrl+shift+enter");
        register("global.showInventory", "Show inventory", "Look at your inventory without leaving the studio", "Global", "ctrl+e");
        register("screen.focusSearch", "Focus search", "Jump to the current tab's search field", "Global", "ctrl+f");
        register("screen.queue", "Queue change", "Queue the current editor's change", "Global", "ctrl+enter");
        register("editor.completion", "Trigger completion", "Show code completions at the caret", "Editor", "ctrl+space");
        register("editor.snippets", "Open snippets", "Open the snippet palette at the caret", "Editor", "ctrl+j");
        register("editor.format", "Format", "Reformat the active editor", "Editor", "ctrl+alt+f");
        register("editor.toggleWrap", "Toggle word wrap", "Wrap long lines to the editor width", "Editor", "alt+z");
        register("files.save", "Save file", "Save the active file", "Files", "ctrl+s");
        register("files.saveAll", "Save all files", "Save every open file with unsaved edits", "Files", "ctrl+shift+s");
        register("files.closeTab", "Close tab", "Close the active file tab", "Files", "ctrl+w");
        register("files.itemPicker", "Insert item id", "Open the item/tag picker at the caret", "Files", "ctrl+i");
        register("files.apiPalette", "API palette", "Open the KubeJS API quick search", "Files", "ctrl+p");
        register("files.recipePicker", "Insert recipe", "Insert a recipe's JSON at the caret", "Files", "ctrl+r");
        // New / Duplicate have no default chord; they take a binding from
        // the Settings remap panel.
        register("recipes.new", "New recipe", "Reset the recipe editor to a blank recipe", "Recipes", "");
        register("recipes.duplicate", "Duplicate recipe", "Duplicate the selected recipe", "Recipes", "");
    }

    private static void special(String name, int keyCode) {
        SPECIAL_TO_KEY.put(name, keyCode);
        // putIfAbsent keeps the first name registered for a key code as the spelling used when
        // formatting a capture.
        KEY_TO_SPECIAL.putIfAbsent(keyCode, name);
    }

    private static void register(String id, String label, String description, String category, String defaultChord) {
        ACTIONS.put(id, new Action(id, label, description, category, defaultChord));
    }

    /** All actions in registration order, for the Settings remap UI. */
    public static List<Action> actions() {
        return new ArrayList<>(ACTIONS.values());
    }

    /** A registered action by id, or null. */
    public static Action action(String id) {
        return ACTIONS.get(id);
    }

    /** The effective chord for an action: the user override, else the default. */
    public static String chord(String id) {
        Action a = ACTIONS.get(id);
        if (a == null) return "";
        // An override of "" is returned as-is, so a user can unbind an action whose default is
        // non-empty. Unknown ids give "" rather than null.
        String override = Settings.keybinds.get(id);
        return override != null ? override : a.defaultChord();
    }

    /** Sets (or, for a chord equal to the default, clears) an override. */
    public static void bind(String id, String chord) {
        Action a = ACTIONS.get(id);
        if (a == null) return;
        // A null chord is stored as "", which unbinds the action. Only differences from the
        // default are stored, so a changed default still reaches users who never remapped it.
        String c = chord == null ? "" : chord;
        if (c.equals(a.defaultChord())) Settings.keybinds.remove(id);
        else Settings.keybinds.put(id, c);
        // Every call writes the settings file immediately.
        Settings.save();
    }

    /** Whether this key event is the given action's effective chord.
     *  Modifier bits are masked to shift/ctrl/alt (the Studio's hotkey
     *  modifiers) so Caps/Num-Lock state doesn't defeat a match, and Enter
     *  matches numpad-enter too since they're the same keypress. */
    public static boolean matches(UIEvent e, String id) {
        String chord = chord(id);
        if (chord.isEmpty()) return false;
        long parsed = parse(chord);
        if (parsed < 0) return false;
        int key = (int) (parsed & 0xFFFFL);
        // Example: "ctrl+page_up" packs as 2 << 16 | 266 = 131338, which unpacks to key 266 and
        // mods 2.
        int mods = (int) (parsed >> 16);
        // Modifiers must match exactly, so Ctrl+Shift+S does not trigger a ctrl+s binding.
        return normalize(e.keyCode) == normalize(key) && (e.modifiers & MODS) == mods;
    }

    /** A readable label for a chord: {@code "ctrl+page_up" -> "Ctrl+Page Up"}. */
    public static String label(String chord) {
        if (chord == null || chord.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String token : chord.split("\\+")) {
            if (sb.length() > 0) sb.append('+');
            sb.append(pretty(token));
        }
        return sb.toString();
    }

    /** The label wrapped for a button caption, e.g. {@code " (Ctrl+Comma)"}, or
     *  empty when the action is unbound. */
    public static String hint(String id) {
        String l = label(chord(id));
        return l.isEmpty() ? "" : " (" + l + ")";
    }

    /** Encodes a key press plus held modifiers as a chord string, or the
     *  empty string when it isn't usable as a shortcut (see
     *  {@link #reserved}) or the key has no name. Used to capture a new
     *  binding in Settings. */
    public static String format(int keyCode, int modifiers) {
        if (reserved(keyCode, modifiers)) return "";
        String name = keyName(keyCode);
        if (name.isEmpty()) return ""; // a bare modifier, nothing to bind yet
        StringBuilder sb = new StringBuilder();
        // Modifiers are always written in ctrl, shift, alt order, the same order the defaults use.
        // conflicts compares chords as strings, so this order keeps identical chords equal.
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0) sb.append("ctrl+");
        if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) sb.append("shift+");
        if ((modifiers & GLFW.GLFW_MOD_ALT) != 0) sb.append("alt+");
        return sb.append(name).toString();
    }

    /** Key presses no binding may take: bare keys other than the few in
     *  {@link #bareBindable}, which must stay free for typing, and the
     *  Ctrl clipboard/undo/select-all chords of text fields. */
    public static boolean reserved(int keyCode, int modifiers) {
        int m = modifiers & MODS;
        // With no modifier, only the bareBindable keys are allowed. Letters, digits and Enter stay
        // free for typing.
        if (m == 0) return !bareBindable(keyCode);
        // Ctrl+select-all/copy/paste/cut/redo/undo.
        if (m == GLFW.GLFW_MOD_CONTROL) {
            return switch (keyCode) {
                case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_X,
                        GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_Z -> true;
                default -> false;
            };
        }
        return false;
    }

    /** The bare (unmodified) keys usable as a binding: the F row plus
     *  page up/down, home, end, insert and delete. */
    private static boolean bareBindable(int keyCode) {
        if (keyCode >= GLFW.GLFW_KEY_F1 && keyCode <= GLFW.GLFW_KEY_F12) return true;
        return switch (keyCode) {
            case GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN, GLFW.GLFW_KEY_HOME,
                    GLFW.GLFW_KEY_END, GLFW.GLFW_KEY_INSERT, GLFW.GLFW_KEY_DELETE -> true;
            default -> false;
        };
    }

    /** The other actions sharing this action's chord, for the remap UI's
     *  clash warning. Empty for unbound actions or a unique chord. */
    public static List<String> conflicts(String id) {
        String chord = chord(id);
        List<String> out = new ArrayList<>();
        if (chord.isEmpty()) return out;
        for (Action a : ACTIONS.values()) {
            // Comparison uses each action's effective chord, so user overrides are taken into
            // account.
            if (!a.id().equals(id) && chord.equals(chord(a.id()))) out.add(a.id());
        }
        return out;
    }

    /** Numpad Enter compares equal to the main-row Enter. */
    private static int normalize(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_KP_ENTER ? GLFW.GLFW_KEY_ENTER : keyCode;
    }

    private static String keyName(int keyCode) {
        // Numpad Enter is a legitimate Enter press; normalize before naming
        // so the action matches the main-row Enter binding.
        if (keyCode == GLFW.GLFW_KEY_KP_ENTER) keyCode = GLFW.GLFW_KEY_ENTER;
        String special = KEY_TO_SPECIAL.get(keyCode);
        if (special != null) return special;
        // glfwGetKeyName covers the printable keys (a-z, 0-9, punctuation)
        // and returns null for the non-printables handled above.
        String n = GLFW.glfwGetKeyName(keyCode, 0);
        // "+" separates chord tokens, so a key named "+" is stored as "plus".
        return n == null ? "" : n.equals("+") ? "plus" : n;
    }

    /**
     * Parses a chord into a packed long: {@code mods << 16 | (keyCode &
     * 0xFFFF)}, or -1 when unrecognized. The key occupies 16 bits (GLFW
     * key codes exceed 256), modifiers the upper bits.
     */
    private static long parse(String chord) {
        Long cached = PARSE_CACHE.get(chord);
        if (cached != null) return cached;
        int mods = 0;
        int key = -1;
        // Every token that is not a modifier overwrites key, so the last one decides it; "a+b"
        // parses as b.
        for (String part : chord.split("\\+")) {
            switch (part) {
                case "ctrl" -> mods |= GLFW.GLFW_MOD_CONTROL;
                case "shift" -> mods |= GLFW.GLFW_MOD_SHIFT;
                case "alt" -> mods |= GLFW.GLFW_MOD_ALT;
                default -> key = keyCodeFor(part);
            }
        }
        // The key is masked to 16 bits. A chord with no resolvable key, such as "ctrl" alone,
        // becomes -1.
        long packed = key < 0 ? -1L : ((long) mods << 16) | (key & 0xFFFFL);
        PARSE_CACHE.put(chord, packed);
        return packed;
    }

    private static int keyCodeFor(String name) {
        Integer special = SPECIAL_TO_KEY.get(name);
        if (special != null) return special;
        // Printable keys (letters, digits, punctuation): reverse the same
        // glfwGetKeyName table capture used, so recorded chords round-trip.
        for (int k = 0x20; k <= 0x60; k++) {
            String n = GLFW.glfwGetKeyName(k, 0);
            if (name.equals(n) || ("plus".equals(name) && "+".equals(n))) return k;
        }
        if (name.length() == 1) {
            char c = name.charAt(0);
            // GLFW letter and digit codes are contiguous, so when no key carries the name they
            // resolve by offset.
            if (c >= 'a' && c <= 'z') return GLFW.GLFW_KEY_A + (c - 'a');
            if (c >= '0' && c <= '9') return GLFW.GLFW_KEY_0 + (c - '0');
        }
        return -1;
    }

    /**
     * Turns "page_up" into "Page Up". Empty segments from doubled underscores are skipped.
     */
    private static String pretty(String token) {
        return switch (token) {
            case "ctrl" -> "Ctrl";
            case "shift" -> "Shift";
            case "alt" -> "Alt";
            default -> {
                StringBuilder sb = new StringBuilder();
                for (String w : token.split("_")) {
                    if (w.isEmpty()) continue;
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
                }
                yield sb.toString();
            }
        };
    }

    private Hotkeys() {
    }
}
