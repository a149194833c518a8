package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;

import dev.pellatec.embersquesting.client.image.Animated;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.quest.IconSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Layered icons: each layer of an {@link IconSpec} drawn over the one before, scaled about the
 * icon's middle and shifted by its offset (in icon sizes). Items (cycling tags included),
 * textures (animated ones play), entities and a colour fill given as {@code lss} can be layers.
 */
public final class IconTextures {
    private IconTextures() {
    }

    /** One resolved layer: its texture, its scale and its offset in icon sizes. */
    private record Layer(IGuiTexture texture, float scale, float dx, float dy) {
    }

    /** The spec's layers as one texture; EMPTY when none of them resolves. */
    public static IGuiTexture of(IconSpec spec) {
        List<Layer> layers = new ArrayList<>();
        for (IconSpec.Layer layer : spec.layers()) {
            IGuiTexture texture = texture(layer);
            if (texture != IGuiTexture.EMPTY) {
                layers.add(new Layer(texture, layer.scale(), layer.offset()[0], layer.offset()[1]));
            }
        }
        if (layers.isEmpty()) return IGuiTexture.EMPTY;
        return new IGuiTexture() {
            @Override
            public void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float x, float y, float width,
                             float height, float partialTicks) {
                for (Layer layer : layers) {
                    float w = width * layer.scale();
                    float h = height * layer.scale();
                    float lx = x + (width - w) / 2 + layer.dx() * width;
                    float ly = y + (height - h) / 2 + layer.dy() * height;
                    layer.texture().draw(graphics, mouseX, mouseY, lx, ly, w, h, partialTicks);
                }
            }
        };
    }

    private static IGuiTexture texture(IconSpec.Layer layer) {
        if (layer.item().isPresent()) {
            String id = layer.item().get();
            CycleTexture cycle = CycleTexture.of(id);
            if (cycle != null) return cycle;
            ItemStack stack = QuestNode.stack(id);
            return stack.isEmpty() ? IGuiTexture.EMPTY : new ItemStackTexture(stack);
        }
        if (layer.texture().isPresent()) {
            Identifier id = layer.texture().get();
            Animated image = Images.get(id);
            return image != null ? image.asTexture() : SpriteTexture.of(id);
        }
        if (layer.entity().isPresent()) {
            return entity(layer.entity().get());
        }
        // An lss layer is a colour fill, tinted as the layer says.
        return layer.lss().filter(lss -> lss.strip().matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))
                .<IGuiTexture>map(lss -> new ColorRectTexture(layer.tint() & color(lss.strip())))
                .orElse(IGuiTexture.EMPTY);
    }

    /** {@code #rrggbb} opaque or {@code #rrggbbaa}, as ARGB. */
    private static int color(String hex) {
        int rgb = Integer.parseInt(hex.substring(1, 7), 16);
        int alpha = hex.length() == 9 ? Integer.parseInt(hex.substring(7, 9), 16) : 0xFF;
        return alpha << 24 | rgb;
    }

    /** An entity of the type, standing in the box, facing the viewer. */
    private static IGuiTexture entity(Identifier type) {
        var level = Minecraft.getInstance().level;
        CompoundTag tag = new CompoundTag();
        tag.putString("id", type.toString());
        Entity entity = level == null ? null : EntityType.create(
                TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag), level, EntitySpawnReason.LOAD)
                .orElse(null);
        if (entity == null) return IGuiTexture.EMPTY;
        return new IGuiTexture() {
            @Override
            public void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float x, float y, float width,
                             float height, float partialTicks) {
                float tall = Math.max(entity.getBbHeight(), 0.25f);
                float size = Math.min(height * 0.9f / tall, width * 0.9f / Math.max(entity.getBbWidth(), 0.5f));
                Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
                Vector3f translation = rotation.transform(new Vector3f(0, -tall / 2, 0));
                EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity)
                        .createRenderState(entity, partialTicks);
                graphics.entity(state, size, translation, rotation, null,
                        Math.round(x), Math.round(y), Math.round(x + width), Math.round(y + height));
            }
        };
    }
}
