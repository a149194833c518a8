/*
 * Exposes Font's renderChar, so other code can draw one baked glyph by casting a Font to this
 * interface and calling kjs$renderChar with the glyph, style flags, position, pose, buffer, colour
 * and light.
 */
package dev.pellatec.kubejsstudio.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface FontInvoker {

    @Invoker("renderChar")
    void kjs$renderChar(
            BakedGlyph glyph,
            boolean bold,
            boolean italic,
            float boldOffset,
            float x,
            float y,
            Matrix4f pose,
            VertexConsumer buffer,
            float r,
            float g,
            float b,
            float a,
            int packedLight
    );
}
