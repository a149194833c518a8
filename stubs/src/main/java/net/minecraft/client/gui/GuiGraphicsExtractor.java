// Stand-in for the game's GUI draw-state collector: keeps the pose stack, the frame's text and sprites and its tooltip, draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.main.Mixins;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();
    private final List<Identifier> sprites = new ArrayList<>();
    private List<Component> tooltipForNextFrame = List.of();
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private int tooltipX;
    private int tooltipY;
    @Nullable
    private Identifier tooltipBackground;
    @Nullable
    private Font tooltipFont;

    public GuiGraphicsExtractor() {
    }

    /**
     * Ignores every argument, while the game's class keeps the client, the render state and the
     * mouse position.
     */
    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState state, int mouseX, int mouseY) {
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Pushes the box exactly as given, whereas the game intersects it with the enclosing scissor,
     * so nested boxes do not narrow here.
     */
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

    /** Starts a new layer drawn above everything submitted so far. */
    public void nextStratum() {
    }

    /**
     * These draw calls record nothing here, where the game submits each one to the render state.
     */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            @Nullable Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public int guiWidth() {
        Integer width = Mixins.returnAtHead(GuiGraphicsExtractor.class, "guiWidth", this);
        return width != null ? width : Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        Integer height = Mixins.returnAtHead(GuiGraphicsExtractor.class, "guiHeight", this);
        return height != null ? height : Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /**
     * Keeps only the string, ignoring position, color and shadow, while the game submits the
     * glyphs.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        texts.add(FormattedCharSequence.plainText(text));
    }

    /** The text drawn in this frame, in drawing order. */
    public List<String> getTexts() {
        return texts;
    }

    public void item(ItemStack stack, int x, int y) {
    }

    /**
     * The image is ignored, whereas the game adds it as a tooltip component.
     */
    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x, int y,
            @Nullable Identifier background) {
        tooltipForNextFrame = Mixins.modifyArg(GuiGraphicsExtractor.class, "setTooltipForNextFrame", this, lines);
        placeTooltip(font, x, y, background);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y, @Nullable Identifier background) {
        tooltipForNextFrame = Mixins.modifyArg(GuiGraphicsExtractor.class, "setComponentTooltipForNextFrame", this, lines);
        placeTooltip(font, x, y, background);
    }

    /** Right of and above the pointer, moved back inside the GUI where it would leave it. */
    private void placeTooltip(Font font, int x, int y, @Nullable Identifier background) {
        tooltipX = x + 12;
        tooltipY = y - 12;
        if (tooltipX + tooltipWidth(font) > guiWidth()) {
            tooltipX = Math.max(4, x - 16 - tooltipWidth(font));
        }
        tooltipY = Math.max(4, Math.min(tooltipY, guiHeight() - tooltipHeight() - 4));
        tooltipBackground = background;
        tooltipFont = font;
    }

    private int tooltipWidth(Font font) {
        return tooltipForNextFrame.stream().mapToInt(font::width).max().orElse(0);
    }

    private int tooltipHeight() {
        return tooltipForNextFrame.size() * 10 - 2;
    }

    /** The tooltip lines set for the next frame. */
    public List<Component> getTooltipForNextFrame() {
        return tooltipForNextFrame;
    }

    public int getTooltipX() {
        return tooltipX;
    }

    public int getTooltipY() {
        return tooltipY;
    }

    /** The font the tooltip was set in. */
    @Nullable
    public Font getTooltipFont() {
        return tooltipFont;
    }

    /** Draws what waits for the end of the frame: the tooltip on its background. */
    public void renderDeferredElements() {
        if (!tooltipForNextFrame.isEmpty() && tooltipFont != null) {
            TooltipRenderUtil.extractTooltipBackground(this, tooltipX, tooltipY, tooltipWidth(tooltipFont),
                    tooltipHeight(), tooltipBackground);
        }
    }

    /**
     * Records only the sprite id, while the game looks the sprite up in the GUI atlas and submits
     * a quad.
     */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        sprites.add(sprite);
    }

    /** The sprites drawn in this frame, in drawing order. */
    public List<Identifier> getSprites() {
        return sprites;
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }
}
