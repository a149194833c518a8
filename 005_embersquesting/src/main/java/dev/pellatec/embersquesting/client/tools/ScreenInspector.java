package dev.pellatec.embersquesting.client.tools;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.pellatec.embersquesting.client.QuestStyles;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/**
 * Screen editor overlay: outlines the hovered element and shows a plate with
 * its id, element name, size and classes, plus a list of missing features.
 */
public final class ScreenInspector {

    /** Border and fill, the fill slightly see-through. */
    private static final int OUTLINE = 0xFFFF3FB4;
    private static final int BACK = 0xE0101018;

    @Nullable
    private static ModularUI cached;
    private static List<Component> missing = List.of();

    private ScreenInspector() {
    }

    /** Draws the overlay on a new stratum above the screen. */
    public static void draw(GuiGraphicsExtractor graphics, ModularUI ui, QuestStyles.Screen screen, @Nullable QuestStyles.Layout layout, int mouseX, int mouseY) {
        // The missing-feature check runs only when a different ModularUI comes in. A changed
        // screen or layout on the same UI keeps the old list.
        if (cached != ui) {
            cached = ui;

            missing = missing(screen, layout);
        }

        Font font = Minecraft.getInstance().font;

        graphics.nextStratum();
        UIElement target = ui.getLastHoveredElement();
        if (target != null) {
            // Both corners go through the element's world transform, so the outline follows a
            // moved or scaled element. Taking min and max keeps the box right if the corners come
            // out swapped.
            Vector2f a = target.getWorldMouse(target.getPositionX(), target.getPositionY());
            Vector2f b = target.getWorldMouse(target.getPositionX() + target.getSizeWidth(), target.getPositionY() + target.getSizeHeight());

            int x = Math.round(Math.min(a.x, b.x));
            int y = Math.round(Math.min(a.y, b.y));
            // At least 1 pixel, so a zero-size element still gets a visible outline.
            int w = Math.max(1, Math.round(Math.max(a.x, b.x)) - x);
            int h = Math.max(1, Math.round(Math.max(a.y, b.y)) - y);

            graphics.outline(x, y, w, h, OUTLINE);

            List<Component> lines = new ArrayList<>();
            lines.add(target.getId().isEmpty() ? Component.translatable("embersquesting.screen.inspect.no_id") : Component.literal("#" + target.getId()));
            lines.add(Component.literal("<" + target.getElementName() + "> " + Math.round(target.getSizeWidth()) + " x " + Math.round(target.getSizeHeight())));

            // Classes starting with __ are left out.
            if (!target.getClasses().isEmpty())
                lines.add(Component.literal(target.getClasses().stream().filter(cls -> !cls.startsWith("__")).map(cls -> "." + cls).collect(Collectors.joining(" "))));

            box(graphics, font, lines, mouseX + 12, mouseY + 12);
        }

        // A box is 10 pixels per line plus 4, so this puts its bottom 4 pixels above the screen
        // edge. For 3 lines on a 240-high screen, y is 240 - 4 - 30 - 4 = 202 and the box ends at
        // 236.
        if (!missing.isEmpty()) {
            // Bottom left of the screen.
            box(graphics, font, missing, 4, graphics.guiHeight() - 4 - missing.size() * 10 - 4);
        }
    }

    /** Lines naming the features the screen and layout lack, headed by a title, or empty. */
    private static List<Component> missing(QuestStyles.Screen screen, @Nullable QuestStyles.Layout layout) {
        List<Component> lines = new ArrayList<>(ScreenTools.features(ScreenCheck.missing(screen, layout, new ScreenTools.GameAssets(false))));
        if (!lines.isEmpty()) lines.addFirst(Component.translatable("embersquesting.screen.missing"));

        return lines;
    }

    private static void box(GuiGraphicsExtractor graphics, Font font, List<Component> lines, int x, int y) {
        // The extra 8 is 4 pixels of padding each side, matching the text drawn at x + 4.
        int width = lines.stream().mapToInt(font::width).max().orElse(0) + 8;
        int height = lines.size() * 10 + 4;

        // Never off the edge, or the bits you run the inspector to find are the ones you cannot read.
        x = Math.max(2, Math.min(x, graphics.guiWidth() - width - 2));
        // If the box is taller than the screen, the outer max wins and keeps the top edge visible.
        y = Math.max(2, Math.min(y, graphics.guiHeight() - height - 2));

        graphics.fill(x, y, x + width, y + height, BACK);
        graphics.outline(x, y, width, height, OUTLINE);

        for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), x + 4, y + 3 + i * 10, 0xFFFFFFFF, false);
    }
}
