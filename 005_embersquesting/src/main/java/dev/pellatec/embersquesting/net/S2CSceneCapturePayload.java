/*
 * Server-to-client hand-off of a captured structure: a file name and the structure's NBT bytes,
 * passed through untouched for the client to save.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A scene-wand capture: the structure file's name and its NBT bytes, for the client to write into its pack. */
public record S2CSceneCapturePayload(String name, byte[] structure) implements CustomPacketPayload {
    public static final Type<S2CSceneCapturePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "scene_capture"));
    /**
     * The byte array goes as a VAR_INT length followed by the bytes. The payload does not parse
     * them, so their content is exactly what the sender produced.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CSceneCapturePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, S2CSceneCapturePayload::name,
            ByteBufCodecs.BYTE_ARRAY, S2CSceneCapturePayload::structure,
            S2CSceneCapturePayload::new);

    @Override
    public Type<S2CSceneCapturePayload> type() {
        return TYPE;
    }
}
