package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Scrollable member list: one row per id with an icon, the id label and an x toggle.
  * Rows are rebuilt on each show(). A removal shows struck-through; a fresh add gets
  * an "add" chip, and members changed by an already-applied override get a dot. */
public final class MemberList extends UIElement {

    private static final int ROW_H = 14; // height of a single-line member row

    private final ScrollerView scroller = new ScrollerView();
    private String registry = "item";
    /**
     * Starts as a no-op, so clicking a cross before setOnToggle is called does nothing.
     */
    private java.util.function.Consumer<String> onToggle = id -> {};

    public MemberList() {
        layout(l -> {
            l.flex(1);
            l.flexDirection(FlexDirection.COLUMN);
        });
        scroller.layout(l -> l.flex(1).widthPercent(100));
        scroller.addClass("list-inset");
        addChild(scroller);
    }

    /** registry used to resolve the row icons */
    public void setRegistry(String registry) {
        this.registry = registry;
    }

    /** handler for a click on a row's x toggle */
    public void setOnToggle(java.util.function.Consumer<String> onToggle) {
        // A null handler becomes a no-op, so a cross click never dereferences null.
        this.onToggle = onToggle == null ? id -> {} : onToggle;
    }

    public void show(List<String> live, List<String> adds, List<String> removes, boolean replace,
                     Set<String> appliedAdds, Set<String> appliedRemoves, Set<String> unadds) {
        // The TreeSet removes duplicates and sorts the ids, giving one row per id in alphabetical
        // order. In replace mode live members show only if another list also names them.
        TreeSet<String> set = new TreeSet<>();
        if (!replace) set.addAll(live);
        set.addAll(adds);
        set.addAll(unadds);
        set.addAll(removes);
        set.addAll(appliedRemoves);
        scroller.clearAllScrollViewChildren();
        for (String id : set) {
            boolean liveMem = live.contains(id);
            boolean staged = adds.contains(id);
            boolean unadded = unadds.contains(id);
            boolean appRem = appliedRemoves.contains(id) && !liveMem; // applied remove of a non-live member
            // a struck member; the unadd marker wins overlaps
            boolean overrideStruck = unadded || (removes.contains(id) && appRem);
            boolean freshStruck = removes.contains(id) && !overrideStruck;
            // Marked as changed by an override when a staged add is already applied, or when an
            // applied remove of a non-live id is not removed again.
            boolean overrideMember = !unadded && ((staged && appliedAdds.contains(id)) || (appRem && !removes.contains(id)));
            // A staged add that has not been applied yet and was not unadded.
            boolean freshAdd = staged && !appliedAdds.contains(id) && !unadded;
            scroller.addScrollViewChild(row(id, freshAdd, freshStruck, overrideStruck, overrideMember, appRem));
        }
    }

    private UIElement row(String id, boolean freshAdd, boolean freshStruck, boolean overrideStruck,
                          boolean overrideMember, boolean appRem) {
        boolean struck = freshStruck || overrideStruck;
        // single-line row
        UIElement r = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(ROW_H);
            l.gapAll(4);
            l.paddingLeft(2);
            l.paddingRight(2);
        }).addClass("member-row");
        // If an id is both a fresh add and struck, it is styled as an add, but its label is still
        // struck through.
        if (freshAdd) r.addClass("member-add");
        else if (struck) r.addClass("member-remove");
        UIElement icon = new UIElement().layout(l -> {
            l.width(12);
            l.height(12);
            l.flexShrink(0);
        });
        // An empty stack means no icon resolved for this registry and id, so the placeholder style
        // is used.
        ItemStack stack = GameState.iconFor(registry, id);
        if (!stack.isEmpty()) icon.style(s -> s.backgroundTexture(new ItemStackTexture(stack)));
        else icon.addClass("member-icon-empty");
        r.addChild(icon);
        Label label = new Label();
        // a struck member's id always presents struck through (override and fresh alike)
        label.setText(struck ? Component.literal(id).withStyle(ChatFormatting.STRIKETHROUGH)
                : Component.literal(id));
        label.addClass(freshAdd ? "id-override" : (struck ? "diff-del" : (overrideMember ? "member-override" : "muted")));
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> {
            l.flexGrow(1);
            l.flexShrink(1);
        });
        r.addChild(label);
        // override dot with a hover hint
        if (overrideMember || overrideStruck) {
            // With no applied remove the dot means added. Otherwise a struck row means removed,
            // and a present row means it comes back on the next apply.
            r.addChild(dot(!appRem ? "added by override"
                    : overrideStruck ? "removed by override" : "restored on next apply"));
        }
        if (freshAdd) r.addChild(chip("add", "chip-add"));
        else if (freshStruck) r.addChild(chip("remove", "chip-remove"));
        // left click on the x toggles the member
        TextElement cross = new Label().setText("x");
        cross.addClass(struck ? "diff-del" : "member-x");
        cross.textStyle(s -> s.adaptiveWidth(true));
        cross.layout(l -> {
            l.flexShrink(0);
            l.paddingLeft(2);
            l.paddingRight(2);
        });
        cross.addEventListener("mouseDown", ev -> {
            // Only button 0, the left button, toggles. Other buttons are ignored.
            if (ev.button == 0) onToggle.accept(id);
        });
        r.addChild(cross);
        return r;
    }

    /** the small override marker inside a row, with its tooltip */
    private static UIElement dot(String tooltip) {
        UIElement d = new UIElement().layout(l -> {
            l.width(4);
            l.height(4);
            l.flexShrink(0);
        });
        d.addClass("member-dot");
        d.style(s -> s.tooltips(tooltip));
        return d;
    }

    private static UIElement chip(String text, String clazz) {
        Label chip = new Label();
        chip.setText(text);
        chip.addClass(clazz);
        chip.textStyle(s -> s.adaptiveWidth(true));
        chip.layout(l -> l.flexShrink(0));
        return chip;
    }
}
