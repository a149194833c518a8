package dev.pellatec.embersquesting.quest.content;

/** A block of quest description or chapter decoration that is not plain text: an image, items, a scene, … */
public interface Content {
    /** The registered type behind this content; drives serialization. */
    ContentType<?> type();
}
