// Stand-in for the game's texture registry: textures by id, released on request.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {

    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** The texture registered at {@code id}; an unknown id gets an empty texture, registered there. */
    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, key -> new SimpleTexture(key));
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }
}
