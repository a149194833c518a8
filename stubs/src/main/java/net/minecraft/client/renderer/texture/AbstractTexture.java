// Stand-in for the game's GPU texture base: holds nothing on a GPU, only whether it was closed.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {

    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
