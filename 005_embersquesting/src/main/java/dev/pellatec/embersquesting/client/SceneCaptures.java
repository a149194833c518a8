package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.client.image.PackFolder;
import dev.pellatec.embersquesting.net.S2CSceneCapturePayload;

import java.io.IOException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * Writes the scene wand's captures into the mod's resource pack, where scene content can name
 * them, and tells the player the structure's id (a click copies it).
 */
public final class SceneCaptures {

    private SceneCaptures() {
    }

    public static void accept(S2CSceneCapturePayload payload) {
        var chat = Minecraft.getInstance().gui.getChat();
        try {
            String id = PackFolder.writeStructure(PackFolder.root(), payload.name(), payload.structure());
            chat.addMessage(Component.translatable("embersquesting.scene.captured",
                    Component.literal(id).withStyle(style -> style.withColor(ChatFormatting.AQUA)
                            .withClickEvent(new ClickEvent.CopyToClipboard(id)))));
        } catch (IOException e) {
            chat.addMessage(Component.translatable("embersquesting.scene.capture_failed", e.getMessage())
                    .withStyle(ChatFormatting.RED));
        }
    }
}
