// Stand-in for Minecraft's reload listener: the stand-in server runs each at a data load, on its own thread, in one step.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);
}
