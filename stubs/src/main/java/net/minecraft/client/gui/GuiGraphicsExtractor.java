// Stand-in for the game's GUI draw-state collector: keeps the pose stack and the next frame's tooltip, draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.main.Mixins;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private List<Component> tooltipForNextFrame = List.of();
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new ScreenRectangle(x1, y1, x2 - x1, y2 - y1));
    }

    public void disableScissor() {
        scissors.poll();
    }

    /** The innermost scissor box, or null when nothing clips. */
    @Nullable
    public ScreenRectangle peekScissorStack() {
        return scissors.peek();
    }

    public int guiWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /** Starts a new layer drawn above everything submitted so far. */
    public void nextStratum() {
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            @Nullable Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x, int y,
            @Nullable Identifier background) {
        tooltipForNextFrame = Mixins.modifyArg(GuiGraphicsExtractor.class, "setTooltipForNextFrame", this, lines);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y, @Nullable Identifier background) {
        tooltipForNextFrame = Mixins.modifyArg(GuiGraphicsExtractor.class, "setComponentTooltipForNextFrame", this, lines);
    }

    /** The tooltip lines set for the next frame. */
    public List<Component> getTooltipForNextFrame() {
        return tooltipForNextFrame;
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }
}
