// Stand-in for LDLib2's input listener: hears what the input driver does (keys are SDL scancodes, modifiers SDL's).
package com.lowdragmc.lowdraglib2.uitest.input;

public interface InputListener {
    void mouseDown(float x, float y, int button);

    void mouseUp(float x, float y, int button);

    void scroll(float x, float y, double amount);

    void keyDown(int key, int modifiers);

    void keyUp(int key, int modifiers);

    void charTyped(char character);
}
