/*
 * Builds a modal in which the user enters one value per RecipeFilter field, optionally marks it as
 * a regex, and previews which ids among the supplied targets match. Edits only mark the state
 * dirty, and the preview list's tick handler recomputes once 80 ms have passed without further
 * edits. Each recompute rebuilds the filter, then the status line, the preview list and whether
 * Queue is enabled. Queue first applies any pending edit, then builds a BulkRemoveRecipes from the
 * current terms and matched ids. If that op validates, it is added to the workspace, the dialog
 * closes and the op's summary goes to the caller's callback.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Switch;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.op.BulkRemoveRecipes;
import dev.pellatec.kubejsstudio.core.op.RecipeFilter;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Modal that composes a structured {@link RecipeFilter} and previews the ids a queued
 * {@link BulkRemoveRecipes} would delete; the caller supplies the recipe targets
 * and the post-queue callback.
 */
public final class BulkRemoveDialog {

    /**
     * Row height in pixels, used both as the scroller's fixed item height and as each row's layout
     * height, so the two stay in step.
     */
    private static final int ROW_H = 14;

    /** Cap on ids rendered in the preview; the queued op still covers every match. */
    private static final int MAX_PREVIEW = 300;

    /**
     * Quiet period after the last edit before a recompute; for example, an edit at 1000 ms is
     * applied on the first tick at or after 1080 ms.
     */
    private static final long DEBOUNCE_MS = 80L;

    /**
     * Example values shown as placeholder text in each empty field's input.
     */
    private static final Map<RecipeFilter.Field, String> PLACEHOLDERS = new EnumMap<>(Map.of(
            RecipeFilter.Field.MOD, "create",
            RecipeFilter.Field.TYPE, "minecraft:smelting",
            RecipeFilter.Field.OUTPUT, "minecraft:diamond",
            RecipeFilter.Field.ID, "minecraft:stick"));

    /**
     * Recipes the filter is matched against; their count is the total shown in the status text.
     */
    private final List<RecipeFilter.Target> targets;
    /**
     * Receives the queued op's summary after the dialog has closed.
     */
    private final Consumer<String> onQueued;

    /**
     * Filled by filterRow for every field during open; terms() reads these back in enum order.
     */
    private final Map<RecipeFilter.Field, TextField> values = new EnumMap<>(RecipeFilter.Field.class);
    private final Map<RecipeFilter.Field, Switch> regexes = new EnumMap<>(RecipeFilter.Field.class);
    private final Label status = new Label();
    private final VirtualScrollerView<String> list = new VirtualScrollerView<>();

    /**
     * Full result of the last recompute, not capped to MAX_PREVIEW; empty when the filter has an
     * error or no terms.
     */
    private List<String> matched = List.of();
    private Dialog dialog;
    private Button queueBtn;
    /**
     * Set by any text or switch change and cleared when a recompute consumes it.
     */
    private boolean dirty;
    private long changedAt;
    /**
     * Starts at -1 so that the first positive viewport height triggers a refresh.
     */
    private float lastViewportH = -1f;

    private BulkRemoveDialog(List<RecipeFilter.Target> targets, Consumer<String> onQueued) {
        this.targets = targets;
        this.onQueued = onQueued;
    }

    public static void show(UIElement host, List<RecipeFilter.Target> targets, Consumer<String> onQueued) {
        new BulkRemoveDialog(targets, onQueued).open(host);
    }

    private void open(UIElement host) {
        dialog = new Dialog();
        dialog.setTitle("Bulk remove recipes");
        dialog.setClickOutsideClose(true);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        dialog.overlay.layout(l -> l.width(340));

        var content = new UIElement().layout(l -> {
            l.flex(1);
            l.widthPercent(100);
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });
        // One row per field, so values and regexes hold an entry for every field before recompute
        // reads them.
        for (var f : RecipeFilter.Field.values()) {
            content.addChild(filterRow(f));
        }
        status.addClass("muted");
        status.textStyle(s -> s.textWrap(TextWrap.HIDE));
        status.layout(l -> l.widthPercent(100));

        list.virtualScrollerViewStyle(s -> s
                .itemHeightMode(VirtualItemHeightMode.FIXED)
                .estimatedItemHeight(ROW_H)
                .overscanPixels(ROW_H * 3f));
        list.setItemUIProvider(this::row);
        list.layout(l -> l.widthPercent(100).height(110));
        list.addClass("list-inset");
        // Re-renders the visible rows when the viewport's content height changes.
        list.viewPort.addEventListener("layoutChanged", e -> onListLayout());
        // The list's tick drives the debounced recompute.
        list.addEventListener("tick", e -> tick());

        content.addChildren(status, list);
        dialog.addContent(content);

        dialog.addButton(new Button().setText("Cancel").setOnClick(e -> dialog.close()));
        queueBtn = new Button().setText("Queue")
                .setOnClick(e -> queue());
        queueBtn.addClass("primary-button");
        queueBtn.style(s -> s.tooltips("Queues one KubeJS remove for the whole filter"));
        dialog.addButton(queueBtn);

        // Runs after queueBtn exists because recompute sets its active state; with all fields
        // blank, it shows the fill-in hint and disables Queue.
        recompute();
        dialog.show(host);
    }

    private UIElement filterRow(RecipeFilter.Field field) {
        var row = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.gapAll(4);
        });
        TextElement name = new Label().setText(field.key);
        name.addClass("muted");
        name.textStyle(s -> s.textWrap(TextWrap.HIDE));
        name.layout(l -> l.width(40).flexShrink(0));

        var value = new TextField();
        value.textFieldStyle(s -> s.placeholder(Component.literal(PLACEHOLDERS.get(field))));
        // Typing only marks the state dirty; tick does the recompute later.
        value.setTextResponder(v -> markDirty());
        value.layout(l -> l.flexGrow(1).flexShrink(1));

        var regex = new Switch().setOn(false, false);
        regex.registerValueListener(v -> markDirty());
        regex.layout(l -> l.flexShrink(0));
        regex.style(s -> s.tooltips("Regex: match anywhere in the " + field.key + ", instead of the whole value"));

        values.put(field, value);
        regexes.put(field, regex);
        row.addChildren(name, value, regex);
        return row;
    }

    private void markDirty() {
        dirty = true;
        changedAt = Util.getMillis();
    }

    /** Debounced recompute, driven by the list's tick event. */
    private void tick() {
        // Continuous typing keeps moving changedAt forward, so a recompute waits until edits pause
        // for DEBOUNCE_MS.
        if (dirty && Util.getMillis() - changedAt >= DEBOUNCE_MS) {
            dirty = false;
            recompute();
        }
    }

    /**
     * Skips null or blank values and trims the rest, so "  create " under MOD becomes the term
     * "create"; each term's regex flag comes from that field's switch.
     */
    private List<RecipeFilter.Term> terms() {
        var terms = new ArrayList<RecipeFilter.Term>();
        for (var f : RecipeFilter.Field.values()) {
            String v = values.get(f).getValue();
            if (v != null && !v.isBlank()) {
                terms.add(new RecipeFilter.Term(f, v.trim(), regexes.get(f).isOn()));
            }
        }
        return terms;
    }

    private void recompute() {
        var filter = RecipeFilter.of(terms());
        // The error check comes first, so an invalid filter shows its message in red rather than a
        // count.
        if (filter.error() != null) {
            matched = List.of();
            setStatus(filter.error(), "diff-del");
        } else if (filter.isEmpty()) {
            matched = List.of();
            setStatus("Fill in at least one filter", "muted");
        } else {
            matched = filter.match(targets);
            // For example, 450 matches out of 2000 targets gives "450 of 2000 recipes match, first
            // 300 listed".
            String shown = matched.size() > MAX_PREVIEW ? ", first " + MAX_PREVIEW + " listed" : "";
            setStatus(matched.size() + " of " + targets.size() + " recipes match" + shown,
                    matched.isEmpty() ? "diff-del" : "warn");
        }
        // Only the first MAX_PREVIEW ids are rendered; the list receives its own copy, so a later
        // reassignment of matched does not affect it.
        list.setItems(matched.size() > MAX_PREVIEW ? List.copyOf(matched.subList(0, MAX_PREVIEW)) : List.copyOf(matched));
        list.scrollToTop();
        // Queue is enabled only when at least one recipe matches.
        queueBtn.setActive(!matched.isEmpty());
    }

    private void setStatus(String text, String clazz) {
        // Clears every status colour class so that only the new one applies.
        status.removeClasses("muted", "warn", "diff-del");
        status.addClass(clazz);
        status.setText(text, false);
    }

    private void queue() {
        // Applies a pending edit now, so the op reflects the fields as typed rather than as of the
        // last tick.
        if (dirty) {
            dirty = false;
            recompute();
        }
        var terms = terms();
        // The op gets the terms together with the currently matched ids.
        var op = new BulkRemoveRecipes(terms, matched);
        // On failure, the first error is shown in the status line and the dialog stays open
        // without queueing anything.
        List<String> errs = op.validate();
        if (!errs.isEmpty()) {
            setStatus(errs.get(0), "diff-del");
            return;
        }
        // The op is added before the dialog closes, and the callback fires last with the op's
        // summary.
        Workspace.INSTANCE.add(op);
        dialog.close();
        onQueued.accept(op.summary());
    }

    /**
     * Item provider for the scroller; each id becomes one fixed-height row styled like a deletion.
     */
    private UIElement row(String id) {
        var el = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(ROW_H);
            l.paddingLeft(2);
        }).addClass("id-row");
        TextElement label = new Label().setText(id, false);
        label.addClass("diff-del");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.flexGrow(1).flexShrink(1));
        el.addChild(label);
        return el;
    }

    private void onListLayout() {
        float h = list.viewPort.getContentHeight();
        // Ignoring zero heights and unchanged heights avoids refreshing the items on every layout
        // pass.
        if (h > 0 && h != lastViewportH) {
            lastViewportH = h;
            list.refreshVisibleItems();
        }
    }
}
