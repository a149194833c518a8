package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.embersquesting.quest.content.EntityContent;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The embedded entity preview: one created entity, drawn from its render state into the
 * element's box each frame and sized to fit it unless `scale` is set. `tickCount` is advanced
 * each tick purely to drive the renderer's animation; the entity itself is never ticked.
 */
public final class EntityView extends UIElement {
    private final EntityContent content;
    private final @Nullable Entity entity;

    public EntityView(EntityContent content) {
        this.content = content;
        this.entity = ContentViews.entity(content.entity(), content.nbt(), Minecraft.getInstance().level);
        if (this.entity != null) {
            // Face forward, so `pitch`/`yaw` are absolute.
            this.entity.setYRot(0);
            this.entity.setXRot(0);
            if (this.entity instanceof LivingEntity living) {
                living.yBodyRot = 0;
                // The previous-frame values are zeroed too, so partial-tick interpolation never
                // blends from another angle.
                living.yBodyRotO = 0;
                living.yHeadRot = 0;
                living.yHeadRotO = 0;
            }
            // Drive the renderer's animation time, nothing else.
            addEventListener("tick", event -> entity.tickCount++);
        }
        addClass("eq_content_entity");
    }

    @Nullable Entity entity() {
        return this.entity;
    }

    public void drawBackgroundAdditional(IGUIContext graphics) {
        if (!(graphics instanceof GUIContext ctx)) {
            return;
        }
        Entity dummy = this.entity;
        if (dummy == null) {
            return;
        }
        float w = this.getContentWidth();
        float h = this.getContentHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Floors of 0.25 tall and 0.5 wide keep flat or thin entities from scaling up without
        // bound.
        float height = Math.max(dummy.getBbHeight(), 0.25f);
        float size = content.scale() > 0
                ? content.scale()
                : Math.min(h * 0.85f / height, w * 0.85f / Math.max(dummy.getBbWidth(), 0.5f));
        float time = this.getModularUI() == null ? 0 : this.getModularUI().getTickCounter() + ctx.partialTick;
        // With `spin`, yaw grows 2 degrees per tick, one turn every 9 seconds. Angles are in
        // degrees; 0.017453292 below is π/180. Outside a modular UI time stays 0, so the entity
        // doesn't turn.
        float yaw = content.yaw() + (content.spin() ? time * 2 : 0);

        // Flip into screen space, then pitch about X and spin about Y; the translation moves the
        // bounding box's center to the pivot.
        var rotation = new Quaternionf().rotateZ((float) Math.PI)
                .rotateX(content.pitch() * 0.017453292f)
                .rotateY(yaw * 0.017453292f);
        var translation = rotation.transform(new Vector3f(0, -height / 2, 0));
        var state = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(dummy).createRenderState(dummy, ctx.partialTick);
        // No ground shadow or outline is drawn in the preview.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        Matrix3x2f pose = ctx.graphics.pose();
        // The corners go through the current pose, so the entity scales with any zoom applied to
        // the GUI; the size is rescaled by the screen width over the layout width.
        Vector2f from = pose.transformPosition(new Vector2f(this.getContentX(), this.getContentY()));
        Vector2f to = pose.transformPosition(new Vector2f(this.getContentX() + w, this.getContentY() + h));
        ctx.graphics.entity(state, size * (to.x - from.x) / w, translation, rotation, null,
                Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y));
    }
}
