package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * A reference field showing the icon and name of a chosen id, or a bare
 * icon box. Left-click opens the picker for its kind; right-click clears
 * the value. Item kinds also accept dropped stacks.
 */
public class RefField extends UIElement {
    /** What kind of token the picker lets the author choose. */
    public enum Kind { ITEM, ITEM_OR_TAG, ENTITY, ENTITY_OR_TAG, ADVANCEMENT, QUEST, DIMENSION, BIOME, STRUCTURE, LOOT_TABLE, TABLE }

    private final Kind kind;
    private final Consumer<String> onChange;
    /**
     * Box mode shows only the icon with no name, and a plus sign while empty.
     */
    private final boolean box;
    private final UIElement icon = new UIElement().addClass("eq_ref_icon");
    private final Label name = new Label();
    private final Label plus = new Label();
    /**
     * An empty string means no value has been chosen.
     */
    private String value;

    /** A general reference field, kind metadata choosing picker and display. */
    public RefField(Kind kind, String value, Consumer<String> onChange) {
        this(kind, value, onChange, false);
    }

    /** Create a fixed-size item icon field whose empty state shows a plus sign. */
    public static RefField icon(String value, Consumer<String> onChange) {
        return new RefField(Kind.ITEM, value, onChange, true);
    }

    private RefField(Kind kind, String value, Consumer<String> onChange, boolean box) {
        this.kind = kind;
        this.value = value;
        this.onChange = onChange;
        this.box = box;
        if (box) {
            addClass("eq_ref_box");
            // Empty state is a plus sign, not an item texture.
            plus.setText("+", false);
            plus.addClass("eq_ref_plus");
            icon.addChild(plus);
            addChild(icon);
        } else {
            addClass("eq_ref");
            name.addClass("eq_ref_name");
            addChildren(icon, name, new UIElement().addClass("eq_ref_arrow"));
        }
        // The tooltip is rebuilt on every hover so it reflects the current value.
        addEventListener("hoverTooltips", e -> e.hoverTooltips = new com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips(
                java.util.List.copyOf(tooltip()), null, null, null, null));
        addEventListener("mouseDown", e -> {
            if (e.button == 0) {
                e.stopPropagation();
                open();
            } else if (e.button == 1) {
                e.stopPropagation();
                // A right click clears the value. This does nothing if the value is already empty.
                pick("");
            }
        });
        // advancement fields snapshot the known advancements when created
        if (kind == Kind.ADVANCEMENT) {
            Refs.snapshotAdvancements();
        }
        // only item fields accept dropped stacks
        if (kind == Kind.ITEM || kind == Kind.ITEM_OR_TAG) {
            DropTargets.track(this, stack -> pick(ItemPicker.id(stack)));
        }
        refresh();
    }

    public String value() {
        return value;
    }

    /** Open the picker for this field's kind. */
    public void open() {
        Layer layer = switch (kind) {
            case ITEM -> box ? ItemPicker.icon(value, this::pick) : new ItemPicker(false, true, value, this::pick);
            case ITEM_OR_TAG -> new ItemPicker(true, true, value, this::pick);
            // Only the first checked quest is used. The picker's confirm button stays inactive
            // while nothing is checked.
            case QUEST -> new QuestPicker("", "", Set.of(), ids -> pick(ids.getFirst()), null);
            default -> new RefPicker(kind, value, this::pick);
        };
        QuestScreen.layers().push(layer);
    }

    void pick(String id) {
        // Re-picking the current value neither refreshes the field nor calls onChange.
        if (id.equals(value)) {
            return;
        }
        value = id;
        refresh();
        onChange.accept(id);
    }

    private void refresh() {
        // The plus sign replaces the item texture only in box mode with an empty value.
        boolean add = box && value.isEmpty();
        plus.setDisplay(add);
        icon.style(s -> s.overlay(add ? com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture.EMPTY : Refs.texture(kind, value)));
        Description.fit(name, display(), name);
    }

    private java.util.List<Component> tooltip() {
        if (value.isEmpty()) {
            return java.util.List.of(Component.translatable(box
                    ? "embersquesting.editor.choose_icon" : "embersquesting.editor.choose"));
        }
        var lines = new java.util.ArrayList<Component>();
        lines.add(box
                ? Component.translatable("embersquesting.editor.icon_tip", display())
                : display());
        // An id the registry does not know gets a red warning line.
        if (!Refs.known(kind, value)) {
            lines.add(Component.translatable("embersquesting.editor.missing_ref")
                    .withStyle(net.minecraft.ChatFormatting.RED));
        }
        lines.add(Component.translatable("embersquesting.editor.clear_hint")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        return lines;
    }

    private Component display() {
        if (value.isEmpty()) {
            return Component.translatable("embersquesting.editor.choose")
                    .withStyle(net.minecraft.ChatFormatting.GRAY);
        }
        // Unknown ids are shown verbatim in red.
        return Refs.known(kind, value) ? Refs.name(kind, value)
                : Component.literal(value).withStyle(net.minecraft.ChatFormatting.RED);
    }
}
