package com.lowdragmc.lowdraglib2.uitest.record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The key row of a recording: the pills that show what was pressed, newest last. Keys are SDL
 * scancodes and times are nanoseconds of the game clock.
 *
 * <p>Modifiers show only as part of what they modify ("Ctrl+A", "Ctrl+Click"). Keys that type a
 * character show as the text they type, and characters typed in a run join one pill. Each pill
 * stays for {@link #HOLD_NANOS} after its last change, then fades out.
 */
public final class KeyDisplay {
    static final long HOLD_NANOS = 1_500_000_000L;
    static final long FADE_NANOS = 400_000_000L;
    static final long APPEAR_NANOS = 150_000_000L;
    /** Typing within this long of the last character joins its pill. */
    static final long JOIN_NANOS = 1_000_000_000L;
    static final int MAX_VISIBLE = 6;
    /** Text pills show at most this many characters, the latest ones. */
    static final int MAX_TEXT = 24;

    // SDL scancodes
    private static final int A = 4;
    private static final int Z = 29;
    private static final int ONE = 30;
    private static final int ZERO = 39;
    private static final int SPACE = 44;
    private static final int F1 = 58;
    private static final int F12 = 69;
    private static final int LCTRL = 224;
    private static final int RGUI = 231;
    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(40, "Enter"), Map.entry(41, "Esc"), Map.entry(42, "Backspace"), Map.entry(43, "Tab"),
            Map.entry(73, "Insert"), Map.entry(74, "Home"), Map.entry(75, "PgUp"), Map.entry(76, "Del"),
            Map.entry(77, "End"), Map.entry(78, "PgDn"), Map.entry(79, "→"), Map.entry(80, "←"),
            Map.entry(81, "↓"), Map.entry(82, "↑"));
    /** Modifier names by their offset from LCTRL, left and right alike. */
    private static final String[] MODIFIERS = {"Ctrl", "Shift", "Alt", "Super"};

    private final List<Key> keys = new ArrayList<>();
    /** Held modifiers as bits, Ctrl first. */
    private int held;

    /** One pill of the row. {@link #x} is where the overlay last drew it, NaN before it is placed. */
    public static final class Key {
        public float x = Float.NaN;
        private String text;
        private final long created;
        private long updated;
        private final boolean typed;

        private Key(String text, long now, boolean typed) {
            this.text = text;
            this.created = now;
            this.updated = now;
            this.typed = typed;
        }

        public String text() {
            return text;
        }

        /** 1 until the hold is over, then falling to 0 over the fade. */
        public float alpha(long now) {
            long fading = now - updated - HOLD_NANOS;
            return fading <= 0 ? 1f : Math.max(0f, 1f - (float) fading / FADE_NANOS);
        }

        /** 0 when the pill appears, rising to 1 over its entrance. */
        public float appear(long now) {
            return Math.max(0f, Math.min(1f, (float) (now - created) / APPEAR_NANOS));
        }
    }

    public void mouseDown(int button, long now) {
        String name = switch (button) {
            case 0 -> "Click";
            case 1 -> "Right click";
            case 2 -> "Middle click";
            default -> "Mouse " + (button + 1);
        };
        add(chord(name), now);
    }

    public void scroll(double delta, long now) {
        String text = delta > 0 ? "Scroll ↑" : "Scroll ↓";
        // Wheel notches in one direction refresh one pill instead of stacking.
        Key last = keys.isEmpty() ? null : keys.getLast();
        if (last != null && last.text.equals(text) && last.alpha(now) > 0) {
            last.updated = now;
        } else {
            add(text, now);
        }
    }

    public void keyDown(int key, long now) {
        if (key >= LCTRL && key <= RGUI) {
            held |= 1 << ((key - LCTRL) % 4);
            return;
        }
        // A character key without Ctrl, Alt or Super types; its character shows instead.
        boolean types = (key >= A && key <= ZERO) || key == SPACE;
        if (types && (held & ~2) == 0) {
            return;
        }
        add(chord(name(key)), now);
    }

    public void keyUp(int key) {
        if (key >= LCTRL && key <= RGUI) {
            held &= ~(1 << ((key - LCTRL) % 4));
        }
    }

    public void charTyped(char character, long now) {
        Key last = keys.isEmpty() ? null : keys.getLast();
        if (last != null && last.typed && now - last.updated <= JOIN_NANOS) {
            String text = last.text + character;
            last.text = text.length() > MAX_TEXT ? "…" + text.substring(text.length() - MAX_TEXT + 1) : text;
            last.updated = now;
        } else {
            keys.add(new Key(String.valueOf(character), now, true));
        }
    }

    /** The pills still showing at {@code now}, oldest first; faded ones are forgotten. */
    public List<Key> visible(long now) {
        keys.removeIf(k -> k.alpha(now) <= 0);
        while (keys.size() > MAX_VISIBLE) {
            keys.removeFirst();
        }
        return List.copyOf(keys);
    }

    private void add(String text, long now) {
        keys.add(new Key(text, now, false));
    }

    /** The held modifiers before {@code name}: "Ctrl+Shift+Z". */
    private String chord(String name) {
        var text = new StringBuilder();
        for (int i = 0; i < MODIFIERS.length; i++) {
            if ((held & 1 << i) != 0) {
                text.append(MODIFIERS[i]).append('+');
            }
        }
        return text.append(name).toString();
    }

    private static String name(int key) {
        if (key >= A && key <= Z) {
            return String.valueOf((char) ('A' + key - A));
        }
        if (key >= ONE && key <= ZERO) {
            return String.valueOf((key - ONE + 1) % 10);
        }
        if (key >= F1 && key <= F12) {
            return "F" + (key - F1 + 1);
        }
        if (key == SPACE) {
            return "Space";
        }
        return NAMES.getOrDefault(key, "Key " + key);
    }
}
