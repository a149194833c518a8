/*
 * Describes a row of quest-content buttons. Each Entry pairs a label and an optional icon with a
 * ClickAction. Through HasActions, actions() exposes those click actions so the server can find
 * the one that was clicked. Alignment defaults to center.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ClickAction;

import java.util.List;

/** A row of buttons, each running its click action. */
public record ButtonContent(List<Entry> buttons, Align align) implements Content, HasActions {
    public static final MapCodec<ButtonContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Entry.CODEC.listOf().fieldOf("buttons").forGetter(ButtonContent::buttons),
            Align.CODEC.optionalFieldOf("align", Align.CENTER).forGetter(ButtonContent::align)
    ).apply(instance, ButtonContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.BUTTON;
    }

    @Override
    public List<ClickAction> actions() {
        // map keeps list order, so the action at position i belongs to the button at position i.
        // Reordering buttons reorders their actions to match.
        return buttons.stream().map(Entry::click).toList();
    }

    /** One button: its label (with markup), an optional icon, and what it does. */
    public record Entry(String label, String icon, ClickAction click) {
        /**
         * The label and icon default to empty strings when omitted. The click field is required,
         * so a button without one fails to decode.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("label", "").forGetter(Entry::label),
                Codec.STRING.optionalFieldOf("icon", "").forGetter(Entry::icon),
                ClickAction.CODEC.fieldOf("click").forGetter(Entry::click)
        ).apply(instance, Entry::new));
    }
}
