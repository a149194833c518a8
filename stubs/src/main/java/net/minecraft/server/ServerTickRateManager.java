// Stand-in for the server's tick rate: ticks a second, and whether ticking is frozen or sprinting.
package net.minecraft.server;

public class ServerTickRateManager {
    private float tickrate = 20;
    private boolean frozen;
    private boolean sprinting;

    public float tickrate() {
        return tickrate;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean isSprinting() {
        return sprinting;
    }
}
