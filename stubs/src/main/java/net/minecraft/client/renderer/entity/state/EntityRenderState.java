// Stand-in for the game's per-frame snapshot of an entity for drawing: its shadow and outline.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

public class EntityRenderState {
    public final List<Object> shadowPieces = new ArrayList<>();
    public int outlineColor;
}
