// Stand-in for the game's entity renderers by entity type; every entity draws through one plain renderer here.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity, EntityRenderState> renderer = new EntityRenderer<>(EntityRenderState::new);

    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return renderer;
    }
}
