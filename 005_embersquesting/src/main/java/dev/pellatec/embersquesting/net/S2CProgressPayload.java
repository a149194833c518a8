/*
 * Server-to-client progress sync with three parts. A flag says whether the entries replace the
 * client's whole view or patch it. Then come the per-quest records, and finally the player's
 * current stage set, which is sent whole either way.
 */
package dev.pellatec.embersquesting.net;

import dev.pellatec.embersquesting.progress.QuestProgress;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The player's progress on the quests they are shown, with their stages: all of it when
 * {@code full}, else only the records that changed.
 */
public record S2CProgressPayload(boolean full, List<Entry> entries, Set<String> stages) implements CustomPacketPayload {
    public static final Type<S2CProgressPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "progress"));
    /**
     * Wire order is the full flag, the entry count and entries, then the stage count and names.
     * Stages decode into a HashSet, so their order is lost.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CProgressPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, S2CProgressPayload::full,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), S2CProgressPayload::entries,
            ByteBufCodecs.collection(HashSet::new, ByteBufCodecs.STRING_UTF8), S2CProgressPayload::stages,
            S2CProgressPayload::new);

    /** One quest's record. */
    public record Entry(String questId, QuestProgress progress) {
        /**
         * Each entry is a quest id string followed by its record through ModelCodecs.PROGRESS,
         * which encodes with the buffer's registry access.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::questId,
                ModelCodecs.PROGRESS, Entry::progress,
                Entry::new);
    }

    @Override
    public Type<S2CProgressPayload> type() {
        return TYPE;
    }
}
