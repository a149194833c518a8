package com.lowdragmc.lowdraglib2.uitest.record;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Turns rendered frames into an mp4 at a fixed framerate, decoupled from the wall clock.
 *
 * Each frame is converted to YUV at the output resolution, copied into one of three readback
 * buffers, and handed to the encoder once the copy lands. When every slot holds a frame still in
 * flight, capturing waits for the oldest one first. A slow encoder slows the run rather than
 * dropping frames, and each captured frame advances the simulated clock by exactly one frame.
 */
public final class VideoRecorder {
    /**
     * Up to three frames can be awaiting readback at once.
     */
    private static final int SLOTS = 3;
    private static final int ENCODER_BUFFERS = 4;
    private final int fps;

    private final Path output;
    private final int sourceWidth;
    private final int sourceHeight;
    private float regionX;
    private float regionY;
    private float regionWidth;
    private float regionHeight;

    private final YuvConverter converter;
    private final FfmpegEncoder encoder;
    @Nullable
    private final RecordingOverlay overlay;
    @Nullable
    private TextureTarget composite;
    private final GpuBuffer[] readbacks = new GpuBuffer[SLOTS];

    private long issued;
    private long collected;
    private boolean finished;
    private boolean inputClosed;
    private long drainDeadline;
    private boolean released;
    @Nullable
    private IOException readbackFailure;

    // timing for the run summary
    private final long startedNanos = System.nanoTime();
    private long finishedNanos;
    private long convertNanos;
    private long collectNanos;

    private VideoRecorder(RecordSettings settings, int fps, Path output, @Nullable Path poster,
                          long posterFrame, RenderTarget source, @Nullable RecordingOverlay overlay,
                          float[] region, int outWidth, int outHeight) throws IOException {
        // A stepping clock means another recorder is still open. This is checked before anything
        // is allocated.
        if (VideoClock.isStepping()) {
            throw new IllegalStateException("another take is still open");
        }
        this.fps = fps;
        this.overlay = overlay;
        this.output = output;
        this.sourceWidth = source.width;
        this.sourceHeight = source.height;
        // The region is set after the source size is stored, because the clamps depend on it.
        setRegion(region[0], region[1], region[2], region[3]);

        converter = new YuvConverter(outWidth, outHeight);
        try {
            Files.createDirectories(output.getParent());
            String name = output.getFileName().toString();
            // For example, "intro.mp4" gets the log "intro.ffmpeg.log" beside it.
            Path log = output.resolveSibling(name.substring(0, name.lastIndexOf('.')) + ".ffmpeg.log");
            encoder = FfmpegEncoder.start(settings, fps, outWidth, outHeight, output, log,
                    ENCODER_BUFFERS, poster, posterFrame);
        } catch (IOException | RuntimeException e) {
            // The readback buffers do not exist yet, so only the converter needs closing when the
            // encoder fails to start.
            converter.close();
            throw e;
        }

        var device = RenderSystem.getDevice();
        for (int i = 0; i < SLOTS; i++) {
            final int slot = i;
            readbacks[i] = device.createBuffer(() -> "ldlib2 recording readback " + slot,
                    9, converter.readbackBytes);
        }
        // The clock is seized last, so a failed construction leaves it untouched.
        VideoClock.beginStepping(fps);
    }

    public static VideoRecorder open(RecordSettings settings, int fps, Path output, @Nullable Path poster,
                                     long posterFrame, RenderTarget source, @Nullable RecordingOverlay overlay,
                                     float[] region, int outWidth, int outHeight) throws IOException {
        return new VideoRecorder(settings, fps, output, poster, posterFrame, source, overlay, region,
                outWidth, outHeight);
    }

    /**
     * Restricts recording to {@code width} x {@code height} source pixels at {@code x, y}; sizes
     * are clamped to the source, two pixels at minimum, and the top-left is clamped to keep the
     * whole region on screen. Used to follow the camera during a zoom.
     */
    public void setRegion(float x, float y, float width, float height) {
        // Examples on a 1920 pixel wide source: a width of 3000 becomes 1920 with x forced to 0,
        // and x 1800 with width 400 becomes x 1520.
        this.regionWidth = Math.max(2f, Math.min(width, sourceWidth));
        this.regionHeight = Math.max(2f, Math.min(height, sourceHeight));
        this.regionX = Math.max(0f, Math.min(x, sourceWidth - regionWidth));
        this.regionY = Math.max(0f, Math.min(y, sourceHeight - regionHeight));
    }

    public int fps() {
        return fps;
    }

    /** Video time recorded so far: the number of frames issued, scaled to seconds. */
    public double videoSeconds() {
        // Counts issued frames rather than collected ones, so frames whose readback is pending
        // still count as recorded time.
        return (double) issued / fps;
    }

    /**
     * Converts the frame just rendered into {@code source} and issues its readback, waiting for the
     * oldest in-flight frame first whenever the slot ring is full. Each call advances the simulated
     * clock by one frame.
     */
    public void captureFrame(RenderTarget source) throws IOException {
        if (finished) {
            throw new IllegalStateException("take already finished");
        }
        // Readback buffers and the composite are sized for the original frame, so a resize cannot
        // be recorded.
        if (source.width != sourceWidth || source.height != sourceHeight) {
            throw new IllegalStateException("the frame changed size during a take: "
                    + sourceWidth + "x" + sourceHeight + " -> " + source.width + "x" + source.height);
        }
        throwIfFailed();

        // At capacity every slot holds a frame still in flight: wait for the oldest to land
        // before converting, so no more than three frames are ever in flight.
        if (issued - collected == SLOTS) {
            awaitCollected(collected + 1);
        }

        long startedPack = System.nanoTime();
        RenderTarget frame = overlay == null ? source : composite(source);
        GpuTextureView view = frame.getColorTextureView();
        if (view == null) {
            throw new IllegalStateException("the frame has no colour texture to record");
        }
        converter.convert(view, regionX, regionY, regionWidth, regionHeight);

        // each slot has its own readback buffer; the copy calls back once it has landed
        int slot = (int) (issued % SLOTS);
        var readback = readbacks[slot];
        var commandEncoder = RenderSystem.getDevice().createCommandEncoder();
        commandEncoder.copyTextureToBuffer(converter.texture(), readback, 0,
                () -> collect(readback), 0);
        issued++;
        convertNanos += System.nanoTime() - startedPack;
        // Each captured frame advances the simulated clock by exactly one frame.
        VideoClock.advanceFrame();
    }

    /** Copies the source into a private target and paints the overlay over the copy. */
    private RenderTarget composite(RenderTarget source) {
        // The composite is created on first use at the source size, with the main target's depth
        // format.
        if (composite == null) {
            var depth = Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture().getFormat();
            composite = new TextureTarget("ldlib2 recording composite", source.width, source.height,
                    GpuFormat.RGBA8_UNORM, depth);
        }
        var sourceColor = source.getColorTexture();
        var compositeColor = composite.getColorTexture();
        var compositeDepth = composite.getDepthTexture();
        if (sourceColor == null || compositeColor == null || compositeDepth == null) {
            throw new IllegalStateException("the frame or the recording's composite has no textures");
        }
        var commandEncoder = RenderSystem.getDevice().createCommandEncoder();
        // only the colour is copied; the composite's own depth is cleared before the overlay draws
        commandEncoder.copyTextureToTexture(sourceColor, compositeColor, 0, 0, 0, 0, 0,
                source.width, source.height);
        commandEncoder.clearDepthTexture(compositeDepth, 0.0);
        overlay.draw(composite);
        return composite;
    }

    /** Runs once a copy has landed: reads the frame back and hands it to the encoder. */
    private void collect(GpuBuffer readback) {
        // Once released, the buffers and encoder state are gone, so late callbacks must not touch
        // them.
        if (released) {
            return;
        }
        long started = System.nanoTime();
        try {
            // After a failure, later frames are skipped but still counted, so waits and the drain
            // can still complete.
            if (readbackFailure == null) {
                // acquire() may block when the encoder is behind: that wait is its backpressure
                byte[] frame = encoder.acquire();
                try (var mapped = readback.map(true, false)) {
                    mapped.data().get(0, frame, 0, converter.frameBytes);
                }
                encoder.submit(frame);
            }
        } catch (IOException e) {
            readbackFailure = e;
        } catch (RuntimeException e) {
            readbackFailure = new IOException("could not read a frame back", e);
        } finally {
            // Counted in finally so a failed frame never stalls awaitCollected or finish.
            collected++;
            collectNanos += System.nanoTime() - started;
        }
        // the last frame of a finished take closes the encoder's input
        if (finished && !inputClosed && collected >= issued) {
            closeInput();
        }
    }

    /** How long to wait for in-flight readbacks before giving up on them. */
    private static final long READBACK_TIMEOUT_NANOS = 5_000_000_000L;

    /**
     * Blocks until {@code count} frames have been collected, running the render system's pending
     * tasks in between; fails once the readback timeout has passed.
     */
    private void awaitCollected(long count) throws IOException {
        long deadline = System.nanoTime() + READBACK_TIMEOUT_NANOS;
        while (collected < count) {
            // The readback callbacks run from these pending tasks on this thread, so collected can
            // only advance here.
            RenderSystem.executePendingTasks();
            if (collected >= count) {
                break;
            }
            if (System.nanoTime() > deadline) {
                throw new IOException("frame readback never completed: " + (count - collected)
                        + " frame(s) still in flight");
            }
            Thread.onSpinWait();
        }
        throwIfFailed();
    }

    private void throwIfFailed() throws IOException {
        if (readbackFailure != null) {
            throw readbackFailure;
        }
    }

    /**
     * Stops recording and closes the encoder's input once every in-flight frame has landed.
     * Frames still outstanding are waited for until the readback timeout, see {@link #isDone()}.
     */
    public void finish() throws IOException {
        if (finished) {
            return;
        }
        finished = true;
        // The game gets its own clock back immediately, while in-flight frames drain.
        VideoClock.endStepping();
        // isDone() gives up on outstanding readbacks after this deadline.
        drainDeadline = System.nanoTime() + READBACK_TIMEOUT_NANOS;
        RenderSystem.executePendingTasks();
        // If frames are still in flight, the last collect() closes the input instead.
        if (!inputClosed && collected >= issued) {
            closeInput();
        }
        throwIfFailed();
    }

    /** Stops recording and closes the encoder's input at once, without waiting for frames in flight. */
    public void closeNow() {
        // Frames still in flight are dropped. Their callbacks return early because the input close
        // releases everything.
        finished = true;
        VideoClock.endStepping();
        if (!inputClosed) {
            closeInput();
        }
    }

    private void closeInput() {
        inputClosed = true;
        finishedNanos = System.nanoTime();
        encoder.closeInput();
        release();
    }

    /** Kills ffmpeg and frees the GPU state. */
    public void abort() {
        // released makes pending readback callbacks return without touching the encoder
        VideoClock.endStepping();
        finished = true;
        if (!inputClosed) {
            inputClosed = true;
            finishedNanos = System.nanoTime();
            release();
        }
        // The encoder is killed even if its input had already been closed.
        encoder.kill();
    }

    /**
     * True once the input is closed and the encoder has finished. After {@link #finish()}, a
     * readback still missing at the deadline is recorded as a failure and closes the input, so a
     * hung readback cannot keep the take open.
     */
    public boolean isDone() {
        if (!inputClosed) {
            // Before the deadline, outstanding readbacks are still given time to land.
            if (!finished || System.nanoTime() < drainDeadline) {
                return false;
            }
            if (readbackFailure == null) {
                readbackFailure = new IOException("frame readback never completed: "
                        + (issued - collected) + " frame(s) still in flight");
            }
            closeInput();
        }
        return encoder.isFinished();
    }

    /** A readback or encoder failure, or {@code null}. */
    @Nullable
    public IOException failure() {
        return readbackFailure;
    }

    public int exitCode() {
        return encoder.exitCode();
    }

    public Path output() {
        return output;
    }

    public Path log() {
        return encoder.log();
    }

    /** Frames collected from their readbacks. */
    public long frames() {
        return collected;
    }

    /**
     * One-line account of the run for the log: frame count and size, video and wall time,
     * throughput, and the per-frame convert, collect and encoder backpressure times.
     */
    public String summary() {
        // At least 1 avoids dividing by zero when no frame was collected.
        long frames = Math.max(1L, collected);
        // Wall time stops when the input closes, so later summaries report the same figure.
        double wallSeconds = ((inputClosed ? finishedNanos : System.nanoTime()) - startedNanos) / 1e9;
        double videoSeconds = collected / (double) fps;
        return "%d frames %dx%d (%.2fs of video) in %.2fs wall, %.1f fps, %.2fx real time; per frame: convert %.2fms, collect %.2fms (encoder backpressure %.2fms)".formatted(
                collected, converter.width, converter.height, videoSeconds, wallSeconds,
                collected / Math.max(1e-9, wallSeconds),
                videoSeconds / Math.max(1e-9, wallSeconds),
                (convertNanos / 1e6) / Math.max(1L, issued),
                (collectNanos / 1e6) / frames,
                (encoder.acquireWaitNanos() / 1e6) / frames);
    }

    private void release() {
        // Set before closing the buffers, so a callback running afterwards sees it and returns.
        released = true;
        for (int i = 0; i < SLOTS; i++) {
            if (readbacks[i] != null) {
                readbacks[i].close();
                readbacks[i] = null;
            }
        }
        converter.close();
        if (composite != null) {
            composite.destroyBuffers();
            composite = null;
        }
    }
}
