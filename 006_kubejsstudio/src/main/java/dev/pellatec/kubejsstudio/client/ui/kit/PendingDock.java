package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

/** List of pending ops with per-row backend switch, reopen and remove, plus an Apply
  * button. The most recently mounted dock can also be applied through applyActive(). */
public final class PendingDock extends UIElement {

    /** the most recently mounted or ticked dock; cleared once found unmounted */
    private static PendingDock active;

    private final ScrollerView rows = new ScrollerView();
    private final Label count = new Label();
    private final Runnable onApplyClicked;
    /** modCount this dock's rows were built from; screenTick rebuilds after any
      * queue change that bypassed this dock's own refresh() */
    private int seenModCount;

    public PendingDock(Runnable onApplyClicked) {
        // Set on construction, so the newest dock is active even before its first tick.
        active = this;
        this.onApplyClicked = onApplyClicked;
        addClass("panel");
        UIElement header = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.justifyContent(AlignContent.SPACE_BETWEEN);
        });
        count.addClass("warn");
        Button apply = new Button().setText("Apply").setOnClick(e -> onApplyClicked.run());
        apply.addClass("primary-button");
        header.addChildren(count, apply);
        rows.layout(l -> l.flex(1));
        rows.addClass("list-inset");
        addChildren(header, rows);
        refresh();
    }

    /** Runs the active dock's apply action exactly as its Apply button would.
      * False when no dock is mounted or there is nothing pending. */
    public static boolean applyActive() {
        if (active == null) return false;
        // A null ModularUI means the dock is detached. The stale static reference is cleared so it
        // is not applied.
        if (active.getModularUI() == null) { // dock is no longer mounted
            active = null;
            return false;
        }
        // Nothing is run when the queue is empty, matching the false return.
        if (Workspace.INSTANCE.pending().isEmpty()) return false;
        active.onApplyClicked.run();
        return true;
    }

    /** Hide or show the row list; the count and Apply button stay visible. */
    public void setRowsCollapsed(boolean collapsed) {
        rows.setDisplay(!collapsed);
    }

    public void refresh() {
        // Recorded before rebuilding, so screenTick skips a rebuild until the workspace's modCount
        // changes again.
        seenModCount = Workspace.INSTANCE.modCount();
        rows.clearAllScrollViewChildren();
        List<Operation> ops = Workspace.INSTANCE.pending();
        count.setText(ops.isEmpty() ? "no pending changes" : ops.size() + " pending");
        // Each row's remove button uses the queue position captured here. refresh after every
        // removal rebuilds the rows so positions match the queue again.
        for (int i = 0; i < ops.size(); i++) rows.addScrollViewChild(row(ops.get(i), i));
    }

    @Override
    public void screenTick() {
        super.screenTick();
        // a ticking dock is on screen, so it becomes the active one
        active = this;
        if (seenModCount != Workspace.INSTANCE.modCount()) refresh();
    }

    private UIElement row(Operation op, int index) {
        UIElement r = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.widthPercent(100);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(4);
        });
        // the backend chip toggles when the op supports more than one backend and KubeJS is available
        boolean canFlip = op.supportedBackends().size() > 1
                && Workspace.INSTANCE.backendAvailable(Backend.KUBEJS);
        TextElement chip = new Label().setText(op.backend().label);
        chip.addClass(canFlip ? "accent" : "muted");
        chip.textStyle(s -> s.adaptiveWidth(true));
        chip.layout(l -> l.flexShrink(0));
        chip.style(s -> s.tooltips(canFlip
                ? "Click to switch this change between datapack JSON and a KubeJS script"
                : op.backend().label + " is the only output for this change"));
        if (canFlip) {
            chip.addEventListener("mouseDown", e -> {
                // Two-way toggle: KUBEJS becomes DATAPACK, and any other backend becomes KUBEJS.
                Workspace.INSTANCE.setBackend(op, op.backend() == Backend.KUBEJS
                        ? Backend.DATAPACK : Backend.KUBEJS);
                // Rebuilt right away so the chip shows the new backend label without waiting for a
                // tick.
                refresh();
            });
        }
        TextElement text = new Label().setText(op.summary(), false);
        text.addClass("muted");
        text.textStyle(s -> s.textWrap(TextWrap.HIDE));
        text.layout(l -> l.flexGrow(1).flexShrink(1));
        text.style(s -> s.tooltips("Click to reopen this change for editing"));
        text.addEventListener("mouseDown", e -> PendingEdit.open(this, op));
        Button remove = new Button().setText("x")
                .setOnClick(e -> {
                    Workspace.INSTANCE.remove(index);
                    refresh();
                });
        remove.style(s -> s.tooltips("Drop this change from the queue"));
        remove.layout(l -> l.flexShrink(0));
        r.addChildren(chip, text, remove);
        return r;
    }
}
