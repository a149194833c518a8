package com.lowdragmc.lowdraglib2.uitest.record;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * One running ffmpeg that turns raw I420 frames on its standard input into an H.264 mp4 and,
 * when asked, a PNG poster of one frame.
 *
 * <p>Frames travel in a fixed pool of buffers: {@link #acquire()} hands out a free one and blocks
 * while all are queued, so a slow encoder slows the caller instead of piling frames up;
 * {@link #submit} queues a filled one, and a writer thread feeds ffmpeg and returns it to the
 * pool. ffmpeg's own output goes to the log file.
 */
public final class FfmpegEncoder {
    /** Queued after the last frame: the writer closes ffmpeg's input when it reaches it. */
    private static final byte[] END = new byte[0];

    private final Process process;
    private final Path log;
    private final BlockingQueue<byte[]> free;
    private final BlockingQueue<byte[]> queued;
    private final Thread writer;
    private volatile boolean written;
    @Nullable
    private volatile IOException failure;
    private long acquireWaitNanos;
    private boolean inputClosed;

    private FfmpegEncoder(Process process, Path log, int frameBytes, int buffers) {
        this.process = process;
        this.log = log;
        this.free = new ArrayBlockingQueue<>(buffers);
        this.queued = new ArrayBlockingQueue<>(buffers + 1);
        for (int i = 0; i < buffers; i++) {
            free.add(new byte[frameBytes]);
        }
        this.writer = Thread.ofPlatform().daemon().name("ldlib2 ffmpeg writer").start(this::write);
    }

    /**
     * Starts ffmpeg for {@code width}x{@code height} frames at {@code fps}, writing {@code output},
     * and {@code poster} from frame {@code posterFrame} when a poster is given.
     */
    public static FfmpegEncoder start(RecordSettings settings, int fps, int width, int height, Path output, Path log,
                                      int buffers, @Nullable Path poster, long posterFrame) throws IOException {
        List<String> command = new ArrayList<>(List.of(settings.ffmpeg(), "-hide_banner", "-nostdin", "-y",
                "-f", "rawvideo", "-pix_fmt", "yuv420p", "-s", width + "x" + height, "-r", String.valueOf(fps),
                "-i", "pipe:0",
                "-map", "0:v", "-c:v", "libx264", "-preset", "veryfast", "-crf", "18", "-pix_fmt", "yuv420p",
                "-movflags", "+faststart", output.toString()));
        if (poster != null) {
            // The poster is a second output of the same input: the one frame the select keeps.
            command.addAll(List.of("-map", "0:v", "-vf", String.format(Locale.ROOT, "select=eq(n\\,%d)", posterFrame),
                    "-fps_mode", "vfr", "-frames:v", "1", "-update", "1", poster.toString()));
        }
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        return new FfmpegEncoder(process, log, width * height * 3 / 2, buffers);
    }

    /** A free frame buffer, waiting for one while the encoder is behind. */
    public byte[] acquire() throws IOException {
        throwIfFailed();
        long started = System.nanoTime();
        try {
            while (true) {
                byte[] frame = free.poll(50, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    return frame;
                }
                throwIfFailed();
                if (!process.isAlive()) {
                    throw new IOException("ffmpeg exited with " + process.exitValue() + " while frames were still coming, see " + log);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while waiting for the encoder", e);
        } finally {
            acquireWaitNanos += System.nanoTime() - started;
        }
    }

    /** Queues a filled buffer from {@link #acquire()} for encoding. */
    public void submit(byte[] frame) throws IOException {
        throwIfFailed();
        if (inputClosed) {
            throw new IOException("the encoder's input is closed");
        }
        // The queue holds every buffer of the pool, so this never waits.
        queued.add(frame);
    }

    /** Ends the input after the frames queued so far; ffmpeg then finishes the files. */
    public void closeInput() {
        if (!inputClosed) {
            inputClosed = true;
            queued.add(END);
        }
    }

    /** Stops ffmpeg at once; the files it was writing are left as they are. */
    public void kill() {
        inputClosed = true;
        writer.interrupt();
        process.destroyForcibly();
    }

    /** True once every frame is written and ffmpeg has exited. */
    public boolean isFinished() {
        return (written || !writer.isAlive()) && !process.isAlive();
    }

    /** ffmpeg's exit code, or -1 while it runs. */
    public int exitCode() {
        return process.isAlive() ? -1 : process.exitValue();
    }

    public Path log() {
        return log;
    }

    /** Time spent in {@link #acquire()} waiting for a free buffer. */
    public long acquireWaitNanos() {
        return acquireWaitNanos;
    }

    private void throwIfFailed() throws IOException {
        IOException e = failure;
        if (e != null) {
            throw e;
        }
    }

    /** The writer thread: feeds queued frames to ffmpeg until the end marker, then closes its input. */
    private void write() {
        try (OutputStream in = process.getOutputStream()) {
            while (true) {
                byte[] frame = queued.take();
                if (frame == END) {
                    break;
                }
                try {
                    in.write(frame);
                } finally {
                    free.add(frame);
                }
            }
            in.flush();
        } catch (IOException e) {
            failure = new IOException("could not feed ffmpeg, see " + log, e);
        } catch (InterruptedException e) {
            // killed
        } finally {
            written = true;
        }
    }
}
