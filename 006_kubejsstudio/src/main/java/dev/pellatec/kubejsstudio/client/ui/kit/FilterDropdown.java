/*
 * A popup that sits absolutely inside a host, filters a fixed item list by a case-insensitive
 * substring of each label, and runs the chosen item's action. open positions it, attaches it, and
 * focuses the search field. Each text change rebuilds every list row. Picking detaches the popup
 * before running the action. A grip under the list drags its height, which is stored in Prefs, and
 * a blur outside the popup closes it.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.UiScale;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Vector2f;

/**
 * Searchable list popup opened at a given position, with optional right-aligned badges per row.
 * Escape clears the query before closing; Enter picks the top match.
 */
public final class FilterDropdown extends UIElement {
    private static final int ROW_H = 14;
    private static final int MIN_H = 60;

    /**
     * Held as passed in, and every refilter walks it in order.
     */
    private final List<Item> items;

    /** Right-aligned dim badge + hover tooltip. */
    public record Item(String label, String badge, String hint, Runnable onPick) {
        public Item(String label, Runnable onPick) {
            this(label, null, null, onPick);
        }
    }

    private final List<Item> filtered = new ArrayList<>();
    private final TextField search = new TextField();
    private final ScrollerView list = new ScrollerView();
    private String query = "";

    private FilterDropdown(List<Item> items) {
        this.items = items;
        // Absolute positioning and a high z-index let the popup float over the host's other
        // children at the coordinates open sets.
        getLayout().positionType(TaffyPosition.ABSOLUTE);
        getLayout().flexDirection(FlexDirection.COLUMN);
        getLayout().width(180f);
        getLayout().minWidth(120f);
        getLayout().gapAll(2f);
        getStyle().zIndex(300);
        addClass("studio-dropdown");
        setFocusable(true);

        search.textFieldStyle(s -> s.placeholder(Component.literal("filter")));
        search.setTextResponder(q -> {
            query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
            refilter();
        });
        search.layout(l -> l.widthPercent(100f).flexShrink(0f));
        search.addEventListener("keyDown", e -> {
            if (e.keyCode == 257 || e.keyCode == 335) {
                // With an empty query this key picks nothing but is still consumed, so it never
                // reaches the host.
                if (!query.isEmpty() && !filtered.isEmpty()) {
                    pick(filtered.get(0)); // keyboard fast-path: Enter takes the top match
                }
                e.stopPropagation();
            }
        });

        // The scroller's head and tail buttons are hidden; only the bar and the grip control
        // scrolling and size.
        list.verticalScroller.headButton.setDisplay(false);
        list.verticalScroller.tailButton.setDisplay(false);
        list.layout(l -> l.widthPercent(100f).height(savedH()));
        list.addClass("list-inset");

        UIElement grip = new UIElement().layout(l -> l.widthPercent(100f).height(3f).flexShrink(0f));
        grip.addClass("dropdown-grip");
        wireGrip(grip);

        addChildren(search, list, grip);

        addEventListener("blur", this::onBlur, true);
        addEventListener("layoutChanged", e -> adaptPositionToScreen());
        refilter();
    }

    /** Opens at the given host-local position, focused onto the search field. */
    public static FilterDropdown open(UIElement host, float x, float y, List<Item> items) {
        FilterDropdown dd = new FilterDropdown(items);
        dd.getLayout().left(x).top(y);
        host.addChild(dd);
        dd.search.focus();
        return dd;
    }

    public String name() {
        return "filter-dropdown";
    }

    public void onEscape() {
        if (query.isEmpty()) close();
        else search.setText("", true); // notifies the responder, which refilters
    }

    public void close() {
        // Once detached, getParent() is null, so a repeated close does nothing.
        if (getParent() != null) getParent().removeChild(this);
    }

    private void pick(Item item) {
        // The popup is removed before the action runs, so the action sees the host without it.
        close();
        item.onPick().run();
    }

    private void refilter() {
        filtered.clear();
        for (Item it : items) {
            // An empty query keeps every item. Otherwise "ore" keeps labels such as "Iron Ore" and
            // "Core".
            if (!query.isEmpty() && !it.label().toLowerCase(Locale.ROOT).contains(query)) continue;
            filtered.add(it);
        }
        // Rows are not virtualised. The whole list is cleared and rebuilt from filtered on each
        // change.
        list.clearAllScrollViewChildren();
        for (Item it : filtered) {
            list.addScrollViewChild(row(it));
        }
    }

    private UIElement row(Item it) {
        UIElement el = new UIElement()
                .layout(l -> {
                    l.flexDirection(FlexDirection.ROW);
                    l.alignItems(AlignItems.CENTER);
                    l.widthPercent(100f);
                    l.height(ROW_H);
                    l.paddingLeft(3f);
                    l.gapAll(4f);
                })
                .addClass("id-row");
        TextElement label = new Label().setText(it.label());
        if (it.badge() == null) label.addClass("muted"); // rows without a badge read dim
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.flexGrow(1f).flexShrink(1f));
        el.addChild(label);
        if (it.badge() != null) {
            TextElement badge = new Label().setText(it.badge());
            badge.addClass("muted");
            badge.textStyle(s -> s.textWrap(TextWrap.HIDE).adaptiveWidth(true));
            badge.layout(l -> l.flexShrink(0f).marginRight(6f));
            if (it.hint() != null) {
                badge.style(s -> s.tooltips(new String[] {it.hint()}));
            }
            el.addChild(badge);
        }
        el.addEventListener("mouseDown", e -> {
            if (e.button == 0) {
                pick(it);
            }
        });
        return el;
    }

    private void wireGrip(UIElement grip) {
        // cur holds the live height and is given to startDrag. startH records the list height at
        // the press, so each drag update adds the total mouse delta to a fixed start.
        float[] cur = {savedH()};
        float[] startH = new float[1];
        grip.addEventListener("mouseDown", e -> {
            startH[0] = list.getSizeHeight();
            grip.startDrag(cur, null);
            e.stopPropagation();
        });
        grip.addEventListener("dragSourceUpdate", e -> {
            Vector2f d = grip.getLocalMouseNormal(e.x - e.dragStartX, e.y - e.dragStartY);
            // Starting at 180 and dragging 40 down gives 220, which is then clamped between MIN_H
            // and 60% of the view height.
            cur[0] = clampH(Math.round(startH[0] + d.y));
            list.layout(l -> l.height(cur[0]));
        });
        grip.addEventListener("dragEnd", e -> {
            // Saved only when the drag ends, through UiScale.store with the current scale, which
            // savedH reverses with the same scale.
            Prefs.dropdownH = UiScale.store(cur[0], StudioUi.scale());
            Prefs.save();
        });
    }

    private static float savedH() {
        // Uses 180 as the fallback value and the same MIN_H and 60% bounds as clampH.
        return UiScale.restore(
                Prefs.dropdownH, 180f, MIN_H, StudioUi.viewHeight() * 0.6f, StudioUi.scale());
    }

    private static float clampH(float h) {
        return Mth.clamp(h, MIN_H, StudioUi.viewHeight() * 0.6f);
    }

    private void onBlur(UIEvent event) {
        // Focus moved within the dropdown → ignore.
        if (event.relatedTarget != null && isAncestorOf(event.relatedTarget)) return;
        // Still hovered (e.g. while dragging the grip) → take focus back instead of closing.
        if (isSelfOrChildHover()) search.focus();
        else close();
    }
}
