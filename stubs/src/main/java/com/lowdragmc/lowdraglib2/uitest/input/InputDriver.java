// Stand-in for LDLib2's input driver: moves a pointer and presses buttons and keys on a modular UI, telling its listener.
package com.lowdragmc.lowdraglib2.uitest.input;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Nothing is laid out here, so a pointer moved onto an element aims at that element; a pointer moved to a point aims
 * at what the UI hit-tests there. Events go straight to the aimed element, as the UI's own dispatch would send them.
 */
public class InputDriver {
    private static final long DOUBLE_CLICK_NANOS = 250_000_000L;
    /** SDL modifier bits, the scancode of the key that makes them and the game's modifier bit: Ctrl, Shift, Alt, Super. */
    private static final int[][] MODIFIERS = {{0x0040 | 0x0080, 224, GLFW.GLFW_MOD_CONTROL},
            {0x0001 | 0x0002, 225, GLFW.GLFW_MOD_SHIFT}, {0x0100 | 0x0200, 226, GLFW.GLFW_MOD_ALT},
            {0x0400 | 0x0800, 227, GLFW.GLFW_MOD_SUPER}};
    private static final Map<Integer, Integer> KEYS = Map.ofEntries(
            Map.entry(40, GLFW.GLFW_KEY_ENTER), Map.entry(41, GLFW.GLFW_KEY_ESCAPE),
            Map.entry(42, GLFW.GLFW_KEY_BACKSPACE), Map.entry(43, GLFW.GLFW_KEY_TAB),
            Map.entry(44, GLFW.GLFW_KEY_SPACE), Map.entry(74, GLFW.GLFW_KEY_HOME), Map.entry(76, GLFW.GLFW_KEY_DELETE),
            Map.entry(77, GLFW.GLFW_KEY_END), Map.entry(79, GLFW.GLFW_KEY_RIGHT), Map.entry(80, GLFW.GLFW_KEY_LEFT),
            Map.entry(81, GLFW.GLFW_KEY_DOWN), Map.entry(82, GLFW.GLFW_KEY_UP));

    private final Supplier<@Nullable ModularUI> ui;
    @Nullable
    private InputListener listener;
    private float x = -1;
    private float y = -1;
    @Nullable
    private UIElement aimed;
    @Nullable
    private UIElement pressed;
    @Nullable
    private UIElement lastClicked;
    private long lastClickNanos;

    public InputDriver(Supplier<@Nullable ModularUI> ui) {
        this.ui = ui;
    }

    public void setListener(@Nullable InputListener listener) {
        this.listener = listener;
    }

    public float cursorX() {
        return x;
    }

    public float cursorY() {
        return y;
    }

    public InputDriver moveTo(UIElement element) {
        x = element.getPositionX() + element.getSizeWidth() / 2;
        y = element.getPositionY() + element.getSizeHeight() / 2;
        aimed = element;
        return this;
    }

    public InputDriver moveTo(float x, float y) {
        this.x = x;
        this.y = y;
        ModularUI current = ui.get();
        aimed = current == null ? null : current.hitTestAtScreen(x, y);
        if (aimed == null && current != null) {
            aimed = current.getRoot();
        }
        return this;
    }

    public InputDriver mouseDown(int button) {
        mouseDown(x, y, button);
        return this;
    }

    public InputDriver mouseUp(int button) {
        mouseUp(x, y, button);
        return this;
    }

    public void mouseDown(float x, float y, int button) {
        if (x != this.x || y != this.y || aimed == null) {
            moveTo(x, y);
        }
        pressed = aimed;
        if (aimed != null) {
            fire("mouseDown", aimed, button);
            long now = Util.getNanos();
            if (aimed == lastClicked && now - lastClickNanos <= DOUBLE_CLICK_NANOS) {
                fire("doubleClick", aimed, button);
                lastClicked = null;
            } else {
                lastClicked = aimed;
                lastClickNanos = now;
            }
        }
        if (listener != null) {
            listener.mouseDown(x, y, button);
        }
    }

    public void mouseUp(float x, float y, int button) {
        if (x != this.x || y != this.y || aimed == null) {
            moveTo(x, y);
        }
        if (aimed != null) {
            fire("mouseUp", aimed, button);
            if (aimed == pressed) {
                fire("mouseClick", aimed, button);
            }
        }
        pressed = null;
        if (listener != null) {
            listener.mouseUp(x, y, button);
        }
    }

    /** Moves the pointer with a button held: the pressed element hears "mouseMove". */
    public void dragTo(float x, float y) {
        this.x = x;
        this.y = y;
        if (pressed != null) {
            UIEvent event = new UIEvent("mouseMove", pressed);
            event.x = x;
            event.y = y;
            pressed.fireEvent(event);
        }
    }

    /** Presses and releases a key given as an SDL scancode, holding the SDL modifiers' keys around it. */
    public void key(int scancode, int modifiers) {
        var mc = Minecraft.getInstance();
        int glfwMods = 0;
        for (int i = 0; i < MODIFIERS.length; i++) {
            if ((modifiers & MODIFIERS[i][0]) != 0) {
                glfwMods |= MODIFIERS[i][2];
                if (listener != null) {
                    listener.keyDown(MODIFIERS[i][1], modifiers);
                }
            }
        }
        mc.setModifiers((glfwMods & GLFW.GLFW_MOD_SHIFT) != 0, (glfwMods & GLFW.GLFW_MOD_CONTROL) != 0,
                (glfwMods & GLFW.GLFW_MOD_ALT) != 0);
        try {
            if (listener != null) {
                listener.keyDown(scancode, modifiers);
            }
            if (mc.gui.screen() != null) {
                mc.gui.screen().keyPressed(new KeyEvent(glfwKey(scancode), scancode, glfwMods));
            }
            if (listener != null) {
                listener.keyUp(scancode, modifiers);
            }
        } finally {
            mc.setModifiers(false, false, false);
        }
        for (int i = MODIFIERS.length - 1; i >= 0; i--) {
            if ((modifiers & MODIFIERS[i][0]) != 0 && listener != null) {
                listener.keyUp(MODIFIERS[i][1], 0);
            }
        }
    }

    /** Types one character into the open screen. */
    public void type(char character) {
        var screen = Minecraft.getInstance().gui.screen();
        if (screen != null) {
            screen.charTyped(new CharacterEvent(character, 0));
        }
        if (listener != null) {
            listener.charTyped(character);
        }
    }

    private void fire(String type, UIElement target, int button) {
        UIEvent event = new UIEvent(type, target);
        event.x = x;
        event.y = y;
        event.button = button;
        target.fireEvent(event);
    }

    private static int glfwKey(int scancode) {
        if (scancode >= 4 && scancode <= 29) {
            return GLFW.GLFW_KEY_A + scancode - 4;
        }
        if (scancode >= 30 && scancode <= 38) {
            return GLFW.GLFW_KEY_1 + scancode - 30;
        }
        if (scancode == 39) {
            return GLFW.GLFW_KEY_0;
        }
        return KEYS.getOrDefault(scancode, GLFW.GLFW_KEY_UNKNOWN);
    }
}
