/*
 * Lays out item and fluid slots on a fixed pixel grid and keeps each slot's ingredient as one
 * string: empty, an id, a #tag, "|"-joined alternatives, or JSON text for component or custom
 * ingredients. Presses, clicks and drags on a slot either open a picker or editor, or go through
 * static drag state that every grid shares. A drag can copy one slot's value, fill a selection
 * with one pick, or clear several slots, between slots of the same role and registry. Each frame,
 * every slot draws its icon or a badge from that string. Tooltips are rebuilt from the same string
 * on hover, and tag member lists are cached statically until dataReloaded is called.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.kubejsstudio.client.files.CodeFormat;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A grid of item/fluid slots. */
public final class SlotGrid extends UIElement {

    /**
     * Role picks the drawing path and the click behaviour: fluid roles always open a replacing
     * picker, OUTPUT uses the output renderer, and only INPUT gets Shift-append and Ctrl component
     * editing; GENERIC behaves like an item slot labelled "Ingredient".
     */
    public enum Role { INPUT, OUTPUT, FLUID_IN, FLUID_OUT, GENERIC }

    /**
     * A slot is 18 pixels square and slot origins are 20 apart, leaving a 2-pixel gap; a grid
     * whose largest column is 2 is 2*20+18 = 58 wide.
     */
    public static final int SLOT = 18;
    public static final int STEP = 20;

    /**
     * Kept in insertion order, which decides which output slot gets the arrow and which peers
     * hasPeers finds.
     */
    private final List<Slot> slots = new ArrayList<>();
    private boolean arrow;
    /**
     * Largest column and row seen so far; they start at 0 and never shrink, so the grid is always
     * at least one slot in size.
     */
    private int maxCol, maxRow;

    /**
     * An empty grid still takes the space of one slot.
     */
    public SlotGrid() {
        layout(l -> { l.width(SLOT); l.height(SLOT); });
    }

    /**
     * Each call grows the grid to cover the new cell, e.g. col 3, row 1 gives 3*20+18 = 78 by
     * 1*20+18 = 38; a null registry is replaced from the role inside Slot.
     */
    public Slot addSlot(int col, int row, Role role, String registry, boolean allowTags) {
        Slot s = new Slot(col, row, role, registry, allowTags);
        slots.add(s);
        addChild(s);
        maxCol = Math.max(maxCol, col);
        maxRow = Math.max(maxRow, row);
        layout(l -> { l.width(maxCol * STEP + SLOT); l.height(maxRow * STEP + SLOT); });
        return s;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public SlotGrid showArrow(boolean on) { this.arrow = on; return this; }
    /**
     * Returns the backing list itself, so entries added through it skip addChild and the size
     * update in addSlot.
     */
    public List<Slot> slots() { return slots; }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        // Needs the arrow flag and a GUIContext; the ">" goes 8 pixels left of the first output
        // slot in list order, e.g. an output at col 3 puts it at x = 52, which is inside the gap
        // before that slot.
        if (!arrow || !(context instanceof GUIContext ctx)) return;
        Slot out = null;
        for (Slot s : slots) {
            if (s.role == Role.OUTPUT || s.role == Role.FLUID_OUT) { out = s; break; }
        }
        if (out == null) return;
        Font font = Minecraft.getInstance().font;
        int x = Math.round(getContentX()) + out.col * STEP - 8;
        int y = Math.round(getContentY()) + out.row * STEP + 5;
        ctx.graphics.text(font, ">", x, y, Palette.current().textDim(), false);
    }

    // State of the drag gesture in progress: the slot it began on, the slots
    // it has passed over, and what it does to them.
    private static Slot dragFrom;
    /**
     * Static, so one drag is tracked across all grids at a time; the origin is always the first
     * entry.
     */
    private static final java.util.List<Slot> dragTouched = new java.util.ArrayList<>();
    private static Drag dragMode;
    /**
     * Set when a finished drag touched two or more slots, so the click that arrives on release
     * does nothing; every new press resets it.
     */
    private static boolean skipClick;

    /**
     * COPY comes from a left press on a filled slot, SELECT from a left press on an empty one,
     * CLEAR from a right press.
     */
    private enum Drag { COPY, SELECT, CLEAR }

    /**
     * COPY leaves the origin unhighlighted because its value spreads at once, while SELECT and
     * CLEAR mark slots and act only at the end; startDrag is the library call whose drag events
     * come back through the listeners wired in the Slot constructor.
     */
    private static void beginDrag(Slot origin, Drag mode) {
        dragFrom = origin;
        dragMode = mode;
        dragTouched.clear();
        dragTouched.add(origin);
        origin.selected = mode != Drag.COPY;
        origin.startDrag(null, null);
    }

    // Entering a slot while the press is held carries the drag onto it.
    private static void dragOver(Slot slot) {
        // Both dragEnter and dragPerform arrive here, so the contains check keeps each slot to one
        // visit; COPY commits while the pointer passes, while the other modes only mark the slot.
        if (dragFrom == null || dragTouched.contains(slot)
                || !dragFrom.accepts(slot)) return;
        dragTouched.add(slot);
        if (dragMode == Drag.COPY) slot.commit(dragFrom.value);
        else slot.selected = true;
    }

    /**
     * Only the origin's dragEnd ends the gesture. The touched list is copied before the shared one
     * is cleared, because pickInto keeps its targets until the picker answers. A press and release
     * on one slot leaves one entry and returns early, so skipClick stays false and onClick handles
     * it as a normal click.
     */
    private static void endDrag(Slot origin) {
        if (dragFrom != origin) return;
        java.util.List<Slot> touched = java.util.List.copyOf(dragTouched);
        Drag mode = dragMode;
        dragFrom = null;
        dragTouched.clear();
        for (Slot s : touched) s.selected = false;
        if (touched.size() < 2) return; // a click, not a drag
        skipClick = true;
        // COPY already did its work in dragOver, so only CLEAR and SELECT act here, on every
        // touched slot including the origin.
        if (mode == Drag.CLEAR) {
            for (Slot s : touched) s.clear();
        } else if (mode == Drag.SELECT) {
            origin.pickInto(touched);
        }
    }

    /**
     * Not static, so each slot can reach its grid's slot list in hasPeers.
     */
    public final class Slot extends UIElement {
        private final Role role;
        private final String registry;
        private final boolean allowTags;
        private final int col;
        private final int row;

        /**
         * Never null: every setter and commit turns null into "", and blankness means an empty
         * slot throughout.
         */
        private String value = "";
        private String label;
        /**
         * Runs after every commit, including once per slot during a copy drag or a multi-slot
         * pick.
         */
        private Runnable onChange = () -> {};
        /**
         * Both stay null unless dataEditor is called; editData serves Ctrl-click on non-INPUT
         * slots, and hasData drives the "*" marker on outputs and the edit-or-add tooltip wording.
         */
        private BooleanSupplier hasData;
        private Runnable editData;

        private boolean hovered;
        private boolean enabled = true;
        private boolean selected; // part of the drag-selection being built

        private Slot(int col, int row, Role role, String registry, boolean allowTags) {
            this.col = col;
            this.row = row;
            this.role = role;
            // fluid() reads role, so role has to be assigned on the line before; a null registry
            // becomes "fluid" for fluid roles and "item" for all others.
            this.registry = registry == null ? (fluid() ? "fluid" : "item") : registry;
            this.allowTags = allowTags;
            this.label = defaultLabel();
            // Absolute position from the cell, e.g. col 2, row 1 sits at left 40, top 20 inside
            // the grid.
            layout(l -> {
                l.positionType(TaffyPosition.ABSOLUTE);
                l.left(col * STEP);
                l.top(row * STEP);
                l.width(SLOT);
                l.height(SLOT);
            });

            addEventListener("mouseEnter", e -> hovered = true);
            addEventListener("mouseLeave", e -> hovered = false);

            // A press may start a drag; the click itself picks or clears.
            addEventListener("mouseDown", e -> onPress(e.button));
            // Shift and Ctrl are read when the click arrives, not when the button went down.
            addEventListener("mouseClick", e -> onClick(e.button,
                    Minecraft.getInstance().hasShiftDown(),
                    Minecraft.getInstance().hasControlDown()));

            // Drag-to-copy / drag-to-select / drag-to-clear.
            addEventListener("dragEnter", e -> dragOver(this));
            addEventListener("dragPerform", e -> dragOver(this));
            addEventListener("dragEnd", e -> endDrag(this));

            // Built fresh on each hover request, so it tracks the current value, enabled state and
            // Shift key.
            addEventListener("hoverTooltips", e ->
                    e.hoverTooltips = new HoverTooltips(java.util.List.copyOf(tooltip()), null, null, null, null));
        }

        public String getValue() { return value; }
        /**
         * Unlike commit, this sets the value quietly without running onChange.
         */
        public Slot setValue(String v) { this.value = v == null ? "" : v; return this; }
        public Slot label(String text) { this.label = text; return this; }
        /**
         * A null callback is replaced with a no-op, so commit can always run it.
         */
        public Slot onChange(Runnable r) { this.onChange = r == null ? (() -> {}) : r; return this; }

        /** Wire a component editor. (has) reports whether there is data to edit. */
        public Slot dataEditor(BooleanSupplier has, Runnable open) {
            this.hasData = has;
            this.editData = open;
            return this;
        }

        /**
         * A disabled slot ignores presses and clicks, is refused as a drag target, shows no hover
         * highlight, and its tooltip drops the action hints.
         */
        public Slot setEnabled(boolean on) { this.enabled = on; return this; }

        public Role role() { return role; }

        private boolean fluid() { return role == Role.FLUID_IN || role == Role.FLUID_OUT; }
        private boolean ingredient() { return role == Role.INPUT; }

        private String defaultLabel() {
            return switch (role) {
                case OUTPUT -> "Result";
                case FLUID_IN -> "Fluid input";
                case FLUID_OUT -> "Fluid result";
                default -> "Ingredient";
            };
        }

        /**
         * Runs onChange even when the value is unchanged.
         */
        private void commit(String v) {
            this.value = v == null ? "" : v;
            onChange.run();
        }

        /** Empty the slot, if it holds anything. */
        private void clear() {
            // The blank check keeps onChange from firing on slots that are already empty.
            if (!value.isBlank()) commit("");
        }

        /**
         * skipClick is reset before the enabled check so a flag left by an earlier drag cannot
         * swallow a later click.
         */
        private void onPress(int button) {
            skipClick = false;
            if (!enabled) return;
            if (button == 1) {
                beginDrag(this, Drag.CLEAR);
                return;
            }
            if (button != 0) return;

            // Shift/Ctrl resolve on click; a plain press may turn into a drag.
            if (Minecraft.getInstance().hasShiftDown()
                    || Minecraft.getInstance().hasControlDown()) return;

            // Pressing a filled slot copies it; pressing an empty slot starts
            // a selection to fill with one pick.
            beginDrag(this, value.isBlank() ? Drag.SELECT : Drag.COPY);
        }

        /**
         * Branches in order: right button clears, fluid slots always replace, Ctrl on a filled
         * INPUT edits components, Ctrl on another filled slot runs its editor, else the picker
         * opens. It appends only for Shift on a filled INPUT whose value is not JSON, e.g.
         * "minecraft:stone" plus a pick of "minecraft:dirt" gives
         * "minecraft:stone|minecraft:dirt".
         */
        private void onClick(int button, boolean shift, boolean ctrl) {
            if (!enabled || skipClick) return;
            if (button == 1) { clear(); return; }       // right-click
            if (button != 0) return;

            if (fluid()) { openPicker(false); return; }

            boolean filled = !value.isBlank();
            if (ctrl && ingredient() && filled) {
                openData();
            } else if (ctrl && editData != null && filled) {
                editData.run();
            } else {
                openPicker(shift && ingredient() && filled && !isOpaque(value));
            }
        }

        private void openPicker(boolean append) {
            EntryPicker.show(
                    getModularUI().ui.rootElement,
                    registry,
                    allowTags,
                    id -> applyPick(id, append),
                    !append);
        }

        /** Ask one item once, and put it in every slot in the drag set. */
        private void pickInto(java.util.List<Slot> targets) {
            // Every target gets the same id through commit, so each runs its own onChange.
            EntryPicker.show(
                    getModularUI().ui.rootElement,
                    registry,
                    allowTags,
                    id -> {
                        for (Slot s : targets) s.commit(id);
                    },
                    true);
        }

        private boolean accepts(Slot other) {
            // Role and registry string must match and the target must be enabled; which grid the
            // target belongs to is not checked.
            return other.enabled && other.role == role && other.registry.equals(registry);
        }

        private boolean hasPeers() {
            // Only decides which drag hints the tooltip shows.
            for (Slot s : slots) if (s != this && s.enabled && s.role == role) return true;
            return false;
        }

        /**
         * Appending to a blank value stores the id alone; an id already present is skipped without
         * a commit, so onChange does not fire.
         */
        private void applyPick(String id, boolean append) {
            if (append) {
                if (value.isBlank()) {
                    commit(id);
                } else if (!hasPart(value, id)) {
                    commit(value + "|" + id);
                }
            } else {
                commit(id);
            }
        }

        /** Edit the components (and base item) on this ingredient. */
        private void openData() {
            // For a component ingredient the base is read back out of the JSON, otherwise the
            // value itself is the base. Blank bases, JSON bases and those DataIngredient.canAttach
            // refuses open nothing. The current data and strict flag are carried into the dialog
            // so saving keeps them.
            JsonObject comp = DataIngredient.as(value);
            String base = comp != null
                    ? parseIngredient(DataIngredient.base(comp))
                    : value;
            if (base == null || base.isBlank() || isOpaque(base) || !DataIngredient.canAttach(base)) return;

            String existing = comp != null ? DataIngredient.data(comp) : "{}";
            boolean strict = comp != null && DataIngredient.strict(comp);
            ItemDataDialog.show(getModularUI().ui.rootElement, existing,
                    saved -> applyData(base, strict, saved));
        }

        private void applyData(String base, boolean strict, String data) {
            // An empty result stores the bare base instead of a JSON wrapper with no data.
            if (DataIngredient.isEmpty(data)) {
                // Stripping the last component turns it back into a plain id.
                commit(base);
                return;
            }
            JsonObject built = DataIngredient.build(base, data, strict);
            // If building fails, the slot keeps its previous value and onChange does not run.
            if (built == null) return;
            // Stored as compact Gson text.
            commit(JSON.toJson(built));
        }

        // --- rendering -----------------------------------------------------

        @Override
        public void drawBackgroundAdditional(IGUIContext context) {
            // Draw order is well, then content by role, then highlight, so the highlight fill
            // tints over the icon.
            if (!(context instanceof GUIContext ctx)) return;
            GuiGraphicsExtractor g = ctx.graphics;
            Font font = Minecraft.getInstance().font;
            int x = Math.round(getContentX());
            int y = Math.round(getContentY());

            inset(g, x, y);

            if (fluid()) {
                drawFluid(g, font, x, y);
            } else if (role == Role.OUTPUT) {
                drawOutput(g, font, x, y);
            } else {
                drawItem(g, font, x, y);
            }

            // Slots marked by a SELECT or CLEAR drag stay lit whether hovered or not; hover alone
            // lights only enabled slots.
            if (selected || (hovered && enabled)) {
                Palette p = Palette.current();
                g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, p.slotHoverFill());
                g.outline(x, y, SLOT, SLOT, p.accent());
            }
        }

        /**
         * The registry check comes before the tag check, so an unknown fluid tag shows the red "!"
         * rather than "#"; "?" means the id is registered but GameState has no icon for it.
         */
        private void drawFluid(GuiGraphicsExtractor g, Font font, int x, int y) {
            Palette p = Palette.current();
            if (value.isBlank()) {
                g.text(font, "~", x + 6, y + 5, p.textMuted(), false);
                return;
            }
            if (!resolves(value)) { g.text(font, "!", x + 6, y + 5, p.error(), false); return; }
            if (value.startsWith("#")) { g.text(font, "#", x + 6, y + 5, p.warn(), false); return; }
            ItemStack icon = GameState.iconFor("fluid", value);
            if (icon.isEmpty()) {
                g.text(font, "?", x + 6, y + 5, p.warn(), false);
            } else {
                g.item(icon, x + 1, y + 1);
            }
        }

        /**
         * Outputs get no tag or alternative handling; the "*" is drawn at the top-right corner,
         * one pixel above the slot, when the wired hasData reports data.
         */
        private void drawOutput(GuiGraphicsExtractor g, Font font, int x, int y) {
            if (value.isBlank()) return;
            if (resolves(value)) {
                g.item(icon(value), x + 1, y + 1);
            } else {
                g.text(font, "!", x + 6, y + 5, Palette.current().error(), false);
            }
            if (hasData != null && hasData.getAsBoolean()) {
                g.text(font, "*", x + SLOT - 7, y - 1, Palette.current().synLit(), true);
            }
        }

        /**
         * Component ingredients draw their base, with a "*" added at the end; a base that cannot
         * be reduced to ids or tags shows a red "?".
         */
        private void drawItem(GuiGraphicsExtractor g, Font font, int x, int y) {
            if (value.isBlank()) return;
            Palette p = Palette.current();
            JsonObject comp = DataIngredient.as(value);
            String base = comp != null
                    ? parseIngredient(DataIngredient.base(comp))
                    : value;
            if (base == null || isOpaque(base)) {
                g.text(font, "?", x + 6, y + 5, p.error(), false);
                return;
            }
            // "|" wins over "#" for the badge, so alternatives that include tags still show "+".
            if (base.startsWith("#") || base.contains("|")) {
                String badge = base.contains("|") ? "+" : "#";
                java.util.List<ItemStack> members = displayStacks(base);
                // With nothing to show, a badge still appears if every part is registered, for
                // example a registered tag with no members; otherwise "!".
                if (members.isEmpty()) {
                    boolean known = resolves(base);
                    g.text(font, known ? badge : "!", x + 6, y + 5,
                            known ? p.warn() : p.error(), false);
                } else {
                    // Cycle through concrete members so users immediately see
                    // what the multi-part/tag ingredient can become.
                    long tick = System.currentTimeMillis() / 900L;
                    ItemStack live = members.get((int) (tick % members.size()));
                    g.item(live, x + 1, y + 1);
                    g.text(font, badge, x + 1, y + 1, p.warn(), true);
                }
            } else if (resolves(base)) {
                g.item(icon(base), x + 1, y + 1);
            } else {
                g.text(font, "!", x + 6, y + 5, p.error(), false);
            }
            if (comp != null) {
                g.text(font, "*", x + SLOT - 7, y - 1, p.synLit(), true);
            }
        }

        /**
         * Looked up in this slot's own registry.
         */
        private ItemStack icon(String id) {
            return GameState.iconFor(registry, id);
        }

        /** Whether every part of the value is registered. */
        private boolean resolves(String v) {
            // A value with no non-blank parts has nothing unresolved, so it counts as resolving;
            // callers check blankness first.
            return unresolved(v).isEmpty();
        }

        /** The ids and tags in the value that aren't registered. */
        private List<String> unresolved(String v) {
            // Parts starting with "#" are checked as tags and all others as ids, both against this
            // slot's registry.
            List<String> bad = new ArrayList<>();
            for (String part : v.split("\\|")) {
                if (part.isBlank()) continue;
                boolean ok = part.startsWith("#")
                        ? GameState.tagExists(registry, part)
                        : GameState.idInRegistry(registry, part);
                if (!ok) bad.add(part);
            }
            return bad;
        }

        /**
         * Tags expand to their cached members and ids to their icon when it is not empty; order
         * follows the value, and duplicates are kept.
         */
        private List<ItemStack> displayStacks(String v) {
            List<ItemStack> out = new ArrayList<>();
            for (String part : v.split("\\|")) {
                if (part.isBlank()) continue;
                if (part.startsWith("#")) out.addAll(tagStacks(registry, part));
                else {
                    ItemStack st = icon(part);
                    if (!st.isEmpty()) out.add(st);
                }
            }
            return out;
        }

        // --- tooltips ------------------------------------------------------

        private java.util.List<Component> tooltip() {
            // Starts with the label heading, describes the value by the first form it matches,
            // then lists unregistered parts and the actions the slot allows.
            java.util.List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(label).withStyle(ChatFormatting.YELLOW));

            if (fluid()) { fluidTooltip(lines); return lines; }

            if (value.isBlank()) {
                // Empty slots explain how to fill them.
                if (enabled) lines.add(Component.literal(
                                role == Role.OUTPUT ? "Left-click to choose the result"
                                        : "Left-click to choose an item")
                        .withStyle(ChatFormatting.GRAY));
                if (ingredient() && allowTags) lines.add(
                        Component.literal("Items and #tags supported").withStyle(ChatFormatting.GRAY));
                if (enabled && hasPeers()) lines.add(
                        Component.literal("Drag across slots to fill them all at once")
                                .withStyle(ChatFormatting.GRAY));
                return lines;
            }

            // JSON is only read as a component ingredient on INPUT slots.
            JsonObject comp = ingredient() ? DataIngredient.as(value) : null;
            if (comp != null) {
                String base = parseIngredient(DataIngredient.base(comp));
                lines.add(Component.literal("Item + components").withStyle(ChatFormatting.LIGHT_PURPLE));
                if (base != null) lines.add(Component.literal("  " + base)
                        .withStyle(base.startsWith("#") ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
                appendJson(lines, DataIngredient.data(comp));
            } else if (ingredient() && isOpaque(value)) {
                lines.add(Component.literal("Custom ingredient").withStyle(ChatFormatting.GOLD));
                appendJson(lines, value);
            } else if (ingredient() && value.contains("|")) {
                String[] parts = value.split("\\|");
                lines.add(Component.literal("Any of " + parts.length).withStyle(ChatFormatting.AQUA));
                // Each non-blank alternative gets an indented line, tags in a different colour.
                for (String p : parts) if (!p.isBlank()) lines.add(Component.literal("  " + p)
                        .withStyle(p.startsWith("#") ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
            } else if (value.startsWith("#")) {
                lines.add(Component.literal(value).withStyle(ChatFormatting.AQUA));
                List<ItemStack> members = tagStacks(registry, value);
                lines.add(Component.literal("Item tag - " + members.size()
                        + (members.size() == 1 ? " item" : " items"))
                        .withStyle(ChatFormatting.GRAY));
                // At most 8 members are named, e.g. 11 members give 8 lines then "+3 more".
                int shown = Math.min(members.size(), 8);
                for (int i = 0; i < shown; i++) {
                    lines.add(Component.literal("  " + GameState.idOf(members.get(i)))
                            .withStyle(ChatFormatting.DARK_AQUA));
                }
                if (members.size() > shown) lines.add(Component.literal(
                                "  +" + (members.size() - shown) + " more")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                ItemStack st = icon(value);
                // Without an icon only the raw id is shown.
                if (!st.isEmpty()) {
                    lines.add(st.getHoverName());
                    lines.add(Component.literal(value).withStyle(ChatFormatting.GRAY));
                } else {
                    lines.add(Component.literal(value).withStyle(ChatFormatting.GRAY));
                }
            }

            // List the parts that aren't registered.
            if (comp == null && !isOpaque(value)) {
                java.util.List<String> bad = unresolved(value);
                if (!bad.isEmpty()) lines.add(Component.literal(
                                "Not registered: " + String.join(", ", bad))
                        .withStyle(ChatFormatting.RED));
            }

            // Hints follow the same branch order as onClick, so each one describes what a click
            // will actually do.
            if (enabled) {
                lines.add(Component.literal(
                        hasPeers() ? "Right-click to clear, drag to clear several"
                                : "Right-click to clear").withStyle(ChatFormatting.GRAY));
                if (hasPeers()) lines.add(Component.literal(
                                "Drag onto other slots to copy this")
                        .withStyle(ChatFormatting.GRAY));
                if (ingredient() && comp != null) {
                    lines.add(Component.literal("Ctrl-click to edit components")
                            .withStyle(ChatFormatting.GRAY));
                } else if (ingredient() && !isOpaque(value)) {
                    lines.add(Component.literal("Shift-click to add an option")
                            .withStyle(ChatFormatting.GRAY));
                    if (DataIngredient.canAttach(value)) lines.add(Component.literal(
                                    "Ctrl-click to add components")
                            .withStyle(ChatFormatting.GRAY));
                } else if (editData != null) {
                    String verb = hasData != null && hasData.getAsBoolean()
                            ? "Ctrl-click to edit " : "Ctrl-click to add ";
                    lines.add(Component.literal(verb + "components")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            return lines;
        }

        /** Tooltip for fluid slots: a fluid id or a #tag. */
        private void fluidTooltip(java.util.List<Component> lines) {
            // Fluid slots get no append, component or drag hints.
            if (value.isBlank()) {
                if (enabled) lines.add(Component.literal("Left-click to choose a fluid")
                        .withStyle(ChatFormatting.GRAY));
                if (allowTags) lines.add(Component.literal("Fluid #tags supported")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                lines.add(Component.literal(value)
                        .withStyle(value.startsWith("#") ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
                if (!resolves(value)) lines.add(Component.literal("Not registered: " + value)
                        .withStyle(ChatFormatting.RED));
                if (enabled) lines.add(Component.literal("Right-click to clear")
                        .withStyle(ChatFormatting.GRAY));
            }
        }

        /**
         * With Shift held, the pretty-printed JSON is shown one line per entry, falling back to
         * the raw text if formatting throws; otherwise text past 56 characters is cut with "..."
         * and a Shift hint, e.g. 80 characters show the first 56.
         */
        private void appendJson(java.util.List<Component> lines, String c) {
            if (Minecraft.getInstance().hasShiftDown()) {
                try {
                    for (String ln : CodeFormat.prettyJson(c).split("\n"))
                        lines.add(Component.literal(ln).withStyle(ChatFormatting.GRAY));
                } catch (RuntimeException e) {
                    lines.add(Component.literal(c).withStyle(ChatFormatting.GRAY));
                }
            } else {
                lines.add(Component.literal(c.length() > 56 ? c.substring(0, 56) + "..." : c)
                        .withStyle(ChatFormatting.GRAY));
                if (c.length() > 56) lines.add(Component.literal("Hold Shift for full")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** Slot-well background with palette-tinted inset bevels. */
    private static void inset(GuiGraphicsExtractor g, int x, int y) {
        // Background fill and edge outline, then translucent 1-pixel shading along the top and
        // left edges inside it.
        Palette p = Palette.current();
        g.fill(x, y, x + SLOT, y + SLOT, p.slotBg());
        g.outline(x, y, SLOT, SLOT, p.slotEdge());
        g.fill(x + 1, y + 1, x + SLOT - 1, y + 2, 0x55000000);   // top bevel (shadow)
        g.fill(x + 1, y + 1, x + 2, y + SLOT - 1, 0x33000000);   // left bevel
    }

    // Drawing and tooltips ask for a tag's members per slot per frame, so
    // they are cached, keyed by registry and tag.
    private static final Map<String, List<ItemStack>> tagCache = new HashMap<>();

    /**
     * Keyed by registry, a space and the tag, and filled from GameState on a miss; past 2048
     * entries the whole map is dropped before the lookup.
     */
    private static List<ItemStack> tagStacks(String registry, String tag) {
        if (tagCache.size() > 2048) tagCache.clear();   // bounded; refills cheaply
        return tagCache.computeIfAbsent(registry + " " + tag, k -> GameState.tagStacks(registry, tag));
    }

    /** Drops the cached tag members, since tags can change with the data. */
    public static void dataReloaded() { tagCache.clear(); }

    /**
     * Exact match on each "|" part, so "minecraft:stone" does not match "minecraft:stone_bricks".
     */
    private static boolean hasPart(String csv, String id) {
        for (String p : csv.split("\\|")) if (p.equals(id)) return true;
        return false;
    }

    private static final Gson JSON = new Gson();

    /**
     * Null is not opaque; any value starting with "{" or "[" is treated as JSON and never split on
     * "|".
     */
    private static boolean isOpaque(String s) {
        return s != null && (s.startsWith("{") || s.startsWith("["));
    }

    /** `#tag`, a bare id, or an array of those -> a slot value; other structures
     *  come back as their JSON text, empty input as null. */
    private static String parseIngredient(JsonElement el) {
        // Examples: {"item":"minecraft:stone"} gives "minecraft:stone", {"tag":"c:ingots"} gives
        // "#c:ingots", and an object with more keys gives its JSON text; JSON null falls through
        // to the final null.
        if (el == null) return null;
        if (el.isJsonPrimitive()) {
            String s = el.getAsString();
            return s.isBlank() ? null : s;
        }
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            if (o.size() == 1 && o.has("item")) return o.get("item").getAsString();
            if (o.size() == 1 && o.has("tag")) return "#" + o.get("tag").getAsString();
            return el.toString(); // richer structured ingredient
        }
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            if (a.size() == 0) return null;
            List<String> parts = new ArrayList<>();
            for (JsonElement e : a) {
                String p = parseIngredient(e);
                // One element that is empty or structured makes the whole array come back as JSON
                // text. Nested arrays of plain entries flatten instead, e.g. ["a", ["b","c"]]
                // gives "a|b|c".
                if (p == null || isOpaque(p)) return el.toString();
                parts.add(p);
            }
            return String.join("|", parts);
        }
        return null;
    }
}
