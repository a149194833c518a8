/*
 * Client-to-server request to store a template under a name. It carries either one quest with an
 * empty chapter, or a chapter with its quests; the two shapes share one record and are told apart
 * by whether the chapter is present.
 */
package dev.pellatec.embersquesting.net;

import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Saves a template under {@code name}: a quest template is one quest and no chapter; a chapter
 * template is the chapter with its quests.
 */
public record C2SSaveTemplatePayload(String name, Optional<Chapter> chapter, List<Quest> quests)
        implements CustomPacketPayload {
    public static final Type<C2SSaveTemplatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "save_template"));
    /**
     * Wire order is the name, then a presence flag followed by the chapter (id and book included,
     * through ModelCodecs.CHAPTER) when present, then the quest count and each quest.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SSaveTemplatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, C2SSaveTemplatePayload::name,
            ByteBufCodecs.optional(ModelCodecs.CHAPTER), C2SSaveTemplatePayload::chapter,
            ModelCodecs.QUEST.apply(ByteBufCodecs.list()), C2SSaveTemplatePayload::quests,
            C2SSaveTemplatePayload::new);

    @Override
    public Type<C2SSaveTemplatePayload> type() {
        return TYPE;
    }
}
