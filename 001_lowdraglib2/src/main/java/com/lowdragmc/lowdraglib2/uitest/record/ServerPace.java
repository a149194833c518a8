package com.lowdragmc.lowdraglib2.uitest.record;

import java.util.concurrent.locks.LockSupport;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps recorded single-player playback roughly in step with the server's tick pacing.
 *
 * <p>{@link #await} stalls until the server's ticks are within {@link #TOLERANCE} of the
 * timeline, for at most {@link #MAX_WAIT_NANOS}. A gap larger than {@link #MAX_BEHIND} resets the
 * reference instead of stalling the capture.
 */
final class ServerPace {
    private static final long MAX_BEHIND = 10;
    private static final long TOLERANCE = 2;
    private static final long MAX_WAIT_NANOS = 100_000_000;

    private long baseTicks = -1;
    private double baseSeconds;

    void await(@Nullable MinecraftServer server, boolean stepped, double videoSeconds) {
        if (server == null) {
            return;
        }
        ServerTickRateManager rate = server.tickRateManager();
        // Paused, frozen or sprinting servers have no pace to match: re-anchor and move on.
        if (baseTicks < 0 || stepped || rate.isFrozen() || rate.isSprinting()) {
            rebase(server, videoSeconds);
            return;
        }
        // At tickrate 20, 1.5 video seconds past the anchor expects baseTicks + 30.
        long expected = baseTicks + (long) ((videoSeconds - baseSeconds) * rate.tickrate());
        // More than 10 ticks behind: stalling cannot catch up, so the timeline re-anchors instead.
        if (expected - server.getTickCount() > MAX_BEHIND) {
            rebase(server, videoSeconds);
            return;
        }
        // A server at or ahead of the expected tick causes no wait. Otherwise waiting stops at 100
        // ms or when the server stops running.
        long deadline = System.nanoTime() + MAX_WAIT_NANOS;
        while (expected - server.getTickCount() > TOLERANCE
                && server.isRunning() && System.nanoTime() < deadline) {
            LockSupport.parkNanos(200_000); // ~0.2 ms
        }
    }

    private void rebase(MinecraftServer server, double videoSeconds) {
        baseTicks = server.getTickCount();
        baseSeconds = videoSeconds;
    }
}
