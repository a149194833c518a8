package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.client.font.LDFonts;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.TooltipLine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Shows the item's real tooltip with the pending lines inserted at their anchors — rebuilt
 * on every {@link #update}. Like a real tooltip it hugs its widest line, capped at the panel
 * width where longer lines wrap, and it is uniformly shrunk when larger than the panel so the
 * whole box stays visible. */
public final class TooltipPreview extends UIElement {
    /** The component lines drawn in the preview box; empty = nothing drawn. */
    private List<Component> tips = List.of();

    public TooltipPreview() {
        setAllowHitTest(false); // display only
    }

    /** Rebuilds the preview: the item's vanilla tooltip minus {@code applied} lines, with
     * {@code lines} spliced in at their anchors. */
    public void update(String targetId, List<TooltipLine> lines, List<TooltipLine> applied) {
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = GameState.iconFor("item", targetId);
        List<Component> base;
        try {
            // EMPTY when no world is loaded.
            Item.TooltipContext ctx = mc.level == null ? Item.TooltipContext.EMPTY : Item.TooltipContext.of(mc.level);
            TooltipFlag flag = mc.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL;
            base = new ArrayList<>(stack.getTooltipLines(ctx, mc.player, flag));
        } catch (RuntimeException e) {
            // Falls back to just the name when building the real tooltip throws.
            base = new ArrayList<>(List.of(stack.getHoverName()));
        }
        base = TooltipPlacement.dropApplied(base, applied);
        TooltipPlacement.place(base, lines);
        tips = base;
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext ctx0) {
        super.drawBackgroundAdditional(ctx0);
        // Draws nothing unless a GUIContext supplies the graphics.
        if (tips.isEmpty() || !(ctx0 instanceof GUIContext ctx)) return;
        GuiGraphicsExtractor g = ctx.graphics;
        Font font = Minecraft.getInstance().font;
        int cx = Math.round(getContentX()), cy = Math.round(getContentY());
        int cw = Math.round(getContentWidth()), ch = Math.round(getContentHeight());

        // Like the vanilla tooltip: hug the widest line but cap at the panel width.
        List<FormattedCharSequence> rows = wrap(font, Math.max(40, cw - 12));
        int w = 0;
        for (FormattedCharSequence row : rows) w = Math.max(w, font.width(row));
        // 10px per row plus 2px when there is more than one row, matching the extra gap after the
        // first row below.
        int h = rows.size() * 10 + (rows.size() > 1 ? 2 : 0);
        int boxW = w + 8;       // 3px inset + the 1px border each side
        int boxH = h + 8;

        // Uniform scale-to-fit: shrink (never grow) the whole tooltip so the entire box stays
        // visible in the panel.
        float s = Math.min(1f, Math.min((cw - 4f) / boxW, (ch - 4f) / boxH));

        // Clip to the panel BEFORE scaling so a mid-scale box never bleeds outside it either.
        g.enableScissor(cx, cy, cx + cw, cy + ch);
        g.pose().pushMatrix();
        g.pose().translate(cx + 2, cy + 2);
        g.pose().scale(s, s);

        // Tooltip chrome drawn by hand: dark fill and a 1px border fading to a darker base.
        int k = w + 6, l = h + 6;
        g.fill(1, 0, 1 + k, 1, 0xF0100010);
        g.fill(1, 1 + l, 1 + k, 2 + l, 0xF0100010);
        g.fill(1, 1, 1 + k, 1 + l, 0xF0100010);
        g.fill(0, 1, 1, 1 + l, 0xF0100010);
        g.fill(1 + k, 1, 2 + k, 1 + l, 0xF0100010);
        g.fillGradient(1, 2, 2, l, 0x505000FF, 0x5028007F);
        g.fillGradient(k, 2, 1 + k, l, 0x505000FF, 0x5028007F);
        g.fill(1, 1, 1 + k, 2, 0x505000FF);
        g.fill(1, l, 1 + k, 1 + l, 0x5028007F);

        int ty = 3 + 1; // border + 3px inset
        for (int i = 0; i < rows.size(); i++) {
            LDFonts.drawText(ctx, font, rows.get(i), 4f, ty, -1, true);
            ty += i == 0 ? 12 : 10; // extra gap after the first row
        }

        g.pose().popMatrix();
        g.disableScissor();
    }

    /** Wraps each tooltip line to {@code width}. {@link Font#split} returns no rows for an
     * empty line, so keep those as blanks. */
    private List<FormattedCharSequence> wrap(Font font, int width) {
        List<FormattedCharSequence> rows = new ArrayList<>();
        for (Component t : tips) {
            List<FormattedCharSequence> split = font.split(t, width);
            // Keeping the blank row preserves the height of vanilla's empty separator lines.
            if (split.isEmpty()) rows.add(FormattedCharSequence.EMPTY);
            else rows.addAll(split);
        }
        return rows;
    }
}
