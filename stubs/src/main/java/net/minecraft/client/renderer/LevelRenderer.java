// Stand-in for the game's level renderer: its constants.
package net.minecraft.client.renderer;

public final class LevelRenderer {
    public static final int OIT_TRANSMITTANCE_TARGET_COUNT = 4;

    private LevelRenderer() {
    }
}
