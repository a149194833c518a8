// Stand-in for the game window: a fixed framebuffer size and a GUI scale; its native window is a hidden GLFW one, made once the start has GLFW up.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {

    private final int width;
    private final int height;
    private float guiScale;
    private final long handle;

    public Window(int width, int height, float guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        this.handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
    }

    public long handle() {
        return handle;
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
