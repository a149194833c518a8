// Stand-in for LDLib2's scenario runner: plays one scenario's steps in order, frame by frame, against the game and prints each step and check.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.uitest.record.RecordSettings;
import com.lowdragmc.lowdraglib2.uitest.record.Take;
import com.lowdragmc.lowdraglib2.uitest.record.TakeOptions;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Each frame runs the client ticks due by the game clock (20 a second), the open screen's frame and, while a take
 * records, the take's capture. Outside a take frames follow the wall clock at about 60 a second; inside one the
 * recording's clock steps one video frame per captured frame. A check that fails is reported and the run goes on; a
 * step that throws, a requirement that does not hold or a wait that times out stops the run, and the teardowns run.
 */
public final class UITestRunner {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 16_666_667L;
    private static final long WAIT_TIMEOUT_MS = 10_000;
    private static final long ENCODE_TIMEOUT_NANOS = 120_000_000_000L;

    private final RecordSettings settings = new RecordSettings(30, "ffmpeg");
    private final Path outDir;
    private final Runnable clientTick;
    private ScenarioOptions options = new ScenarioOptions();
    @Nullable
    private Take take;
    private boolean capturing;
    private long finishStarted;
    private long lastTick;
    private long lastFrameWall;
    private int depth = 1;

    /** A runner writing under {@code gameDir}; {@code clientTick} runs one client tick of the game. */
    public UITestRunner(Path gameDir, Runnable clientTick) {
        this.outDir = gameDir.resolve("ldlib2-uitest");
        this.clientTick = clientTick;
    }

    public RecordSettings recordSettings() {
        return settings;
    }

    Path outDir() {
        return outDir;
    }

    /** Plays {@code scenario} under {@code name}; true when every step ran and every check passed. */
    public boolean run(String name, UIScenario scenario) {
        System.out.println("uitest " + name);
        options = new ScenarioOptions();
        scenario.configure(options);
        var builder = new ScenarioBuilder();
        scenario.define(builder);
        var ctx = new TestContext(this, name);
        var window = Minecraft.getInstance().getWindow();
        double guiScale = window.getGuiScale();
        if (options.guiScale > 0) {
            window.setGuiScale(options.guiScale);
        }
        String stoppedAt = null;
        try {
            if (options.requiresWorld && ctx.mc().level == null) {
                report(false, "the scenario needs a world");
                stoppedAt = "the world";
            }
            for (Step step : builder.steps) {
                if (step.kind == Step.Kind.TEARDOWN || stoppedAt != null && !isStructure(step)) {
                    continue;
                }
                if (!play(ctx, step)) {
                    stoppedAt = step.label;
                }
            }
            if (take != null) {
                take.abort();
                take = null;
                report(false, "the take was thrown away");
            }
            depth = 1;
            for (Step step : builder.steps) {
                if (step.kind == Step.Kind.TEARDOWN) {
                    play(ctx, step);
                }
            }
        } finally {
            window.setGuiScale(guiScale);
        }
        int failed = ctx.failures().size();
        boolean ok = stoppedAt == null && failed == 0;
        System.out.println("uitest " + name + ": " + (ok ? "passed" : "FAILED") + ", checks " + ctx.passed() + " ok, "
                + failed + " not ok" + (stoppedAt == null ? "" : ", stopped at '" + stoppedAt + "'"));
        return ok;
    }

    private static boolean isStructure(Step step) {
        return step.kind == Step.Kind.GROUP || step.kind == Step.Kind.END_GROUP;
    }

    /** Plays one step to its end; false when it stopped the run. */
    private boolean play(TestContext ctx, Step step) {
        switch (step.kind) {
            case GROUP -> {
                report(null, "group: " + step.label);
                depth++;
                return true;
            }
            case END_GROUP -> {
                depth--;
                return true;
            }
            default -> {
            }
        }
        if (take != null && capturing && step.kind != Step.Kind.END_TAKE) {
            take.step(step.label);
        }
        long start = Util.getNanos();
        long timeoutMs = step.timeoutMs >= 0 ? step.timeoutMs : WAIT_TIMEOUT_MS;
        try {
            for (int frame = 0; !step.action.frame(ctx, frame); frame++) {
                if (step.kind == Step.Kind.WAIT && Util.getNanos() - start > timeoutMs * 1_000_000L) {
                    throw new TimeoutException("not within " + timeoutMs + " ms");
                }
                frame();
            }
            if (step.kind == Step.Kind.ACTION || step.kind == Step.Kind.TAKE || step.settleMs >= 0) {
                settle(step.settleMs >= 0 ? step.settleMs : options.defaultSettleMs);
            }
            if (step.kind != Step.Kind.CHECK) {
                report(true, describe(step));
            }
            return true;
        } catch (Exception | LinkageError e) {
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            if (step.kind == Step.Kind.CHECK) {
                ctx.check(step.label + " (" + message + ")", false);
                return true;
            }
            report(false, describe(step) + ": " + message);
            return false;
        }
    }

    private static String describe(Step step) {
        return switch (step.kind) {
            case WAIT -> "wait: " + step.label;
            case TAKE -> "start " + step.label;
            case END_TAKE -> "finish " + step.label;
            case TEARDOWN -> "teardown: " + step.label;
            default -> step.label;
        };
    }

    /** Lets {@code ms} of game time pass, at least one frame. */
    private void settle(long ms) {
        long start = Util.getNanos();
        do {
            frame();
        } while (Util.getNanos() - start < ms * 1_000_000L);
    }

    /** One frame: the client ticks due, the screen's frame, landed GPU work and, while recording, the capture. */
    private void frame() {
        var mc = Minecraft.getInstance();
        long now = Util.getNanos();
        if (lastTick == 0 || now - lastTick > 10 * TICK_NANOS) {
            lastTick = now;
        }
        while (now - lastTick >= TICK_NANOS) {
            clientTick.run();
            lastTick += TICK_NANOS;
        }
        var screen = mc.gui.screen();
        if (screen != null) {
            screen.extractRenderState(new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0), 0, 0, 0);
        }
        RenderSystem.executePendingTasks();
        if (take != null && capturing) {
            try {
                take.captureFrame(mc.gameRenderer.mainRenderTarget());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            long wait = lastFrameWall + FRAME_NANOS - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            }
        }
        lastFrameWall = System.nanoTime();
    }

    // --- takes ---

    void openTake(TestContext ctx, String name, TakeOptions takeOptions) {
        if (take != null) {
            throw new IllegalStateException("take '" + take.name() + "' is still recording");
        }
        float[] target = takeOptions.region == null ? null : ctx.el(takeOptions.region).bounds().asArray();
        Path dir = outDir.resolve(ctx.scenario());
        var mc = ctx.mc();
        try {
            Files.createDirectories(dir);
            take = Take.open(settings, takeOptions, name, dir, ctx.input(), mc.gameRenderer.mainRenderTarget(),
                    mc.getWindow().getGuiScale(), target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        capturing = true;
    }

    /** Finishes the open take and waits, frame by frame, until ffmpeg has written it; true once it has. */
    boolean finishTake(TestContext ctx, int frame) throws IOException {
        Take current = take(ctx);
        if (frame == 0) {
            capturing = false;
            finishStarted = System.nanoTime();
            current.finish();
            return false;
        }
        if (!current.isDone()) {
            if (System.nanoTime() - finishStarted > ENCODE_TIMEOUT_NANOS) {
                take = null;
                current.abort();
                throw new IOException("ffmpeg did not finish, see " + current.log());
            }
            return false;
        }
        take = null;
        report(null, "ffmpeg exited with " + current.exitCode() + ": " + current.summary());
        report(null, "wrote " + current.video() + (current.extras().isEmpty() ? "" : " and " + current.extras().stream()
                .map(p -> p.getFileName().toString()).toList()));
        if (current.failure() != null) {
            throw current.failure();
        }
        if (current.exitCode() != 0) {
            throw new IOException("ffmpeg exited with " + current.exitCode() + ", see " + current.log());
        }
        if (current.posterMissing()) {
            throw new IOException("the poster was not written, see " + current.log());
        }
        return true;
    }

    /** The take that is recording. */
    Take take(TestContext ctx) {
        if (take == null) {
            throw new IllegalStateException("no take is recording");
        }
        return take;
    }

    void screenshot(TestContext ctx, String name, NativeImage image) {
        try (image) {
            Path file = outDir.resolve(ctx.scenario()).resolve(name + ".png");
            Files.createDirectories(file.getParent());
            image.writeToFile(file);
            report(null, "screenshot " + file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Prints one line: pass or FAIL when {@code ok} is set, else a note. */
    void report(@Nullable Boolean ok, String line) {
        String mark = ok == null ? "    " : ok ? "pass" : "FAIL";
        System.out.println("  ".repeat(depth) + mark + "  " + line);
    }
}
