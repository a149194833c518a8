// Stand-in for the game window: a fixed framebuffer size and a GUI scale, no native window.
package com.mojang.blaze3d.platform;

public final class Window {

    private final int width;
    private final int height;
    private float guiScale;

    public Window(int width, int height, float guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() {
        return 0L;
    }

    public float getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = (float) guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
