// Stand-in for the game's input constants: GLFW key codes and the key type.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {

    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;
    public static final int KEY_DELETE = GLFW.GLFW_KEY_DELETE;
    public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
    public static final int KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_RCONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;
    public static final int KEY_LALT = GLFW.GLFW_KEY_LEFT_ALT;
    public static final int KEY_RALT = GLFW.GLFW_KEY_RIGHT_ALT;
    public static final int KEY_LWIN = GLFW.GLFW_KEY_LEFT_SUPER;
    public static final int KEY_RWIN = GLFW.GLFW_KEY_RIGHT_SUPER;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    public enum Type {
        KEYSYM;

        /**
         * A new Key on each call here, equal by value; the game's Type caches and returns one Key
         * per value.
         */
        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {

        public int getValue() {
            return value;
        }
    }

    private InputConstants() {
    }

    /**
     * The key a saved name such as {@code key.keyboard.k} or {@code key.keyboard.f8} names; {@link #UNKNOWN}
     * for {@code key.keyboard.unknown} and any name not known here.
     */
    public static Key getKey(String name) {
        // The game's getKey knows every keyboard and mouse name and throws for an unknown one;
        // this stub knows far fewer and answers UNKNOWN instead of throwing.
        String key = name.startsWith("key.keyboard.") ? name.substring("key.keyboard.".length()) : "";
        int code = GLFW.GLFW_KEY_UNKNOWN;
        if (key.matches("[a-z]")) {
            code = GLFW.GLFW_KEY_A + key.charAt(0) - 'a';
        } else if (key.matches("[0-9]")) {
            code = GLFW.GLFW_KEY_0 + key.charAt(0) - '0';
        } else if (key.matches("f([1-9]|1[0-2])")) {
            code = GLFW.GLFW_KEY_F1 + Integer.parseInt(key.substring(1)) - 1;
        } else {
            code = switch (key) {
                case "escape" -> GLFW.GLFW_KEY_ESCAPE;
                case "enter" -> GLFW.GLFW_KEY_ENTER;
                case "tab" -> GLFW.GLFW_KEY_TAB;
                case "space" -> GLFW.GLFW_KEY_SPACE;
                case "up" -> GLFW.GLFW_KEY_UP;
                case "down" -> GLFW.GLFW_KEY_DOWN;
                case "left" -> GLFW.GLFW_KEY_LEFT;
                case "right" -> GLFW.GLFW_KEY_RIGHT;
                default -> GLFW.GLFW_KEY_UNKNOWN;
            };
        }
        return Type.KEYSYM.getOrCreate(code);
    }
}
