package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.utils.TextUtilities;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Tuple;

/**
 * A themed context menu built on LDLib2's {@link Menu}, using the current
 * {@link Palette} for the panel, border, separators and hover rows.
 */
public final class StudioMenu {

    /**
     * Class name used as a once-only flag on the menu, because size() is triggered by every row's
     * onAdded, not just the first.
     */
    private static final String SIZED = "studio-menu-sized";
    private static final float MIN_WIDTH = 90f;

    private StudioMenu() {}

    /** Open a themed context menu at the cursor's last known position inside a screen. */
    public static void show(UIElement anchor, TreeBuilder.Menu builder) {
        ModularUI mui = anchor.getModularUI();
        // An anchor not attached to a ModularUI has no cursor position and no root to host the
        // popup, so this does nothing.
        if (mui == null) return;
        show(anchor, mui.getLastMouseX(), mui.getLastMouseY(), builder);
    }

    /** Open a themed context menu at explicit screen coordinates. */
    public static void show(UIElement anchor, float x, float y, TreeBuilder.Menu builder) {
        // An empty builder would open an empty bordered panel, so no menu is created.
        if (builder.isEmpty()) return;
        ModularUI mui = anchor.getModularUI();
        if (mui == null) return;
        var host = mui.ui.rootElement;
        var p = Palette.current();

        Menu<Tuple<IGuiTexture, Component>, Runnable> menu =
                new Menu<Tuple<IGuiTexture, Component>, Runnable>(builder.build(), StudioMenu::row)
                        // Node background stays transparent; only hovered rows get a highlight.
                        .setTextureProvider(n -> IGuiTexture.EMPTY)
                        .setHoverTextureProvider(n -> TreeBuilder.Menu.isCrossLine(n.getKey()) ? IGuiTexture.EMPTY
                                : SDFRectTexture.of(p.rowHover()).setRadius(2))
                        .setOnNodeClicked(TreeBuilder.Menu::handle);

        // The raised z-index layers the popup above the root's other children.
        menu.style(s -> s.zIndex(300)
                .backgroundTexture(
                        SDFRectTexture.of(p.panelBg()).setRadius(3).setStroke(1f).setBorderColor(p.edge())));

        // x/y are screen coordinates but left/top are relative to the root's content origin.
        // Example: cursor x 150 with content x 20 gives left 130.
        menu.layout(l -> {
            l.left(x - host.getContentX());
            l.top(y - host.getContentY());
        });

        host.addChild(menu);
    }

    /** One-shot: size the popup to its widest row once rows exist. */
    private static void size(Menu<Tuple<IGuiTexture, Component>, Runnable> menu) {
        // After the first row is mounted, later rows return here without re-measuring.
        if (menu.hasClass(SIZED)) return;
        menu.addClass(SIZED);
        // Measure with the configured UI font so the width matches what is rendered.
        Font font = Minecraft.getInstance().font;
        Identifier uiFont = Settings.font(Settings.uiFont);
        float w = MIN_WIDTH;
        for (ITreeNode<Tuple<IGuiTexture, Component>, Runnable> child : menu.root.getChildren()) {
            var key = child.getKey();
            // Separators stretch to 100% width and add nothing to the measured width.
            if (TreeBuilder.Menu.isCrossLine(key)) continue;
            Component name = TreeBuilder.Menu.getName(key);
            if (uiFont != null) name = TextUtilities.withFont(name, uiFont);
            // 13 is the row's paddingLeft 5 plus paddingRight 8. Example: a 60px label with an
            // icon and a submenu gives 13 + 60 + 12 + 10 = 95, then 103 after the +8 below.
            float rowW = 13 + font.width(name); // label + row padding
            var icon = TreeBuilder.Menu.getIcon(key);
            // 12 is the 8px icon plus the row's 4px gap. Keep these in sync with row().
            if (icon != null && icon != IGuiTexture.EMPTY) rowW += 12; // glyph + gap
            if (!child.isLeaf()) rowW += 10; // submenu arrow slot
            w = Math.max(w, rowW);
        }
        // Added after the max, so the narrowest menu is 98 (MIN_WIDTH 90 + 8).
        w += 8; // padding
        final float width = w;
        menu.layout(l -> {
            l.paddingAll(3);
            l.gapAll(0);
            l.width(width);
        });
    }

    /**
     * The row element: a thin separator line for cross-lines, otherwise a
     * {@link Row} holding an optional icon and the label.
     */
    private static UIElement row(Tuple<IGuiTexture, Component> key) {
        if (TreeBuilder.Menu.isCrossLine(key)) {
            var line = new UIElement().layout(l -> {
                l.widthPercent(100);
                l.height(1);
                l.marginVertical(2);
            });
            line.style(s -> s.backgroundTexture(new ColorRectTexture(Palette.current().edge())));
            return line;
        }
        // Padding values here feed the 13 used in size(), so change both together.
        var row = new Row().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(4);
            l.height(14);
            l.paddingLeft(5);
            l.paddingRight(8);
        });
        var icon = TreeBuilder.Menu.getIcon(key);
        if (icon != null && icon != IGuiTexture.EMPTY) {
            var ic = new UIElement().layout(l -> l.width(8).height(8));
            ic.style(s -> s.backgroundTexture(icon));
            row.addChild(ic);
        }
        TextElement label = new Label().setText(TreeBuilder.Menu.getName(key));
        // HIDE keeps each label on one line inside the fixed 14px row height.
        label.textStyle(s -> s.textWrap(TextWrap.HIDE).adaptiveWidth(true));
        row.addChild(label);
        return row;
    }

    /** Marker row subtype so {@link #size(Menu)} fires once the row is mounted. */
    private static final class Row extends UIElement {
        @Override
        protected void onAdded() {
            super.onAdded();
            // The row sits two levels under the menu (row → wrap → item → menu). If that nesting
            // differs, size() never runs and the menu keeps its default width.
            var wrap = getParent();
            var item = wrap == null ? null : wrap.getParent();
            if (item != null && item.getParent() instanceof Menu<?, ?> m) {
                // Row is created only by row(), which only show() uses as a row provider, so the
                // cast matches the type built there.
                size((Menu<Tuple<IGuiTexture, Component>, Runnable>) m);
            }
        }
    }
}
