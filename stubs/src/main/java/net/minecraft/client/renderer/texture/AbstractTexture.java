// Stand-in for the game's GPU texture base: nothing is uploaded, so closing frees nothing.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {

    @Override
    public void close() {
    }
}
