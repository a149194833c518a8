// Stand-in for the game's texture read from a resource file; nothing is read or uploaded here.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class SimpleTexture extends AbstractTexture {
    public SimpleTexture(Identifier location) {
    }
}
