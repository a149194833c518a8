/*
 * A record describing one decoration: what it draws, its position and size, whether its front flag
 * is set, its hover tooltip lines and an optional click action, with a codec that reads and writes
 * it.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.Contents;

import java.util.List;
import java.util.Optional;

public record Decoration(Content content, float x, float y, float width, float height, boolean front,
                         List<String> tooltip, Optional<ClickAction> click) {
    /**
     * Only content, x and y are required. Width and height default to 1 and must lie in
     * 0..Float.MAX_VALUE, front defaults to false, tooltip to an empty list, and click stays empty
     * when absent. For example, {"content": ..., "x": 4, "y": 2} decodes to a 1×1 decoration at
     * (4, 2) with front false and no tooltip.
     */
    public static final Codec<Decoration> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Contents.CODEC.fieldOf("content").forGetter(Decoration::content),
            Codec.FLOAT.fieldOf("x").forGetter(Decoration::x),
            Codec.FLOAT.fieldOf("y").forGetter(Decoration::y),
            Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("width", 1f).forGetter(Decoration::width),
            Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("height", 1f).forGetter(Decoration::height),
            Codec.BOOL.optionalFieldOf("front", false).forGetter(Decoration::front),
            Codec.STRING.listOf().optionalFieldOf("tooltip", List.of()).forGetter(Decoration::tooltip),
            ClickAction.CODEC.optionalFieldOf("click").forGetter(Decoration::click)
    ).apply(instance, Decoration::new));
}
