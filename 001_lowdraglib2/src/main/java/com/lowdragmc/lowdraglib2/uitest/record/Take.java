/*
 * Frames and records one take. open converts the screen to GUI units, picks the home region and
 * output size, opens the overlay and video recorder, and registers itself as the driver's input
 * listener. Each captureFrame eases the camera toward its glide target, sends the region to the
 * recorder in pixels and to the overlay in GUI units, records the frame, then paces the integrated
 * server. Zooms, spotlights, captions, steps and input events are appended to a timeline stamped
 * with video time. finish or abort detaches the listener and closes the overlay; finish also
 * writes the caption and timeline files, and the remaining methods relay the recorder's progress.
 */
package com.lowdragmc.lowdraglib2.uitest.record;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.uitest.input.InputDriver;
import com.lowdragmc.lowdraglib2.uitest.input.InputListener;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * One framed recording: an eased camera over the frame, a spotlight and captions burned into the
 * frame itself, producing a video, the caption files and a timeline of every action.
 * {@link #abort()} throws the take away.
 */
public final class Take implements InputListener {
    private final String name;
    private final TakeOptions options;
    private final InputDriver driver;
    private final RecordingOverlay overlay;
    private final VideoRecorder recorder;
    private final Path directory;
    @Nullable
    private final Path poster;
    private final double guiScale;
    private final float screenWidth;
    private final float screenHeight;
    /**
     * Home framing rectangle as x, y, width, height in GUI units; zoomOut glides back to it.
     */
    private final float[] home;
    private final float aspect;
    /**
     * Current camera rectangle, started as a copy so moving it never alters home.
     */
    private final float[] camera;
    private final float[] cameraFrom = new float[4];
    private final float[] cameraTo = new float[4];
    /**
     * Glide start, read from Util.getNanos, which the recorder's VideoClock steps by one frame per
     * captured frame, so glides run in video time.
     */
    private long cameraStart;
    /**
     * Glide duration; zero means the camera is at rest.
     */
    private long cameraNanos;

    private final Captions captions = new Captions();
    private final ServerPace serverPace = new ServerPace();
    private final JsonArray timeline = new JsonArray();
    private final List<Path> files = new ArrayList<>();
    private boolean finished;

    private Take(String name, TakeOptions options, InputDriver driver, RecordingOverlay overlay, VideoRecorder recorder,
                 Path directory, @Nullable Path poster, double guiScale, float screenWidth, float screenHeight,
                 float[] home, float aspect) {
        this.name = name;
        this.options = options;
        this.driver = driver;
        this.overlay = overlay;
        this.recorder = recorder;
        this.directory = directory;
        this.poster = poster;
        this.guiScale = guiScale;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.home = home;
        this.aspect = aspect;
        this.camera = home.clone();
    }

    public static Take open(RecordSettings settings, TakeOptions options, String name, Path directory,
                            InputDriver driver, RenderTarget source, double guiScale, @Nullable float[] target)
            throws IOException {
        // Pixels divided by the GUI scale, e.g. 1920x1080 at scale 2 gives 960x540.
        float screenWidth = (float) (source.width / guiScale);
        float screenHeight = (float) (source.height / guiScale);
        float[] home = Framing.region(options, target, screenWidth, screenHeight);
        int[] size = Framing.outputSize(options, home, guiScale);
        if (size == null) {
            throw new IllegalStateException("take '" + name + "' has nothing to record");
        }
        // A positive fps in the take options overrides the run settings.
        int fps = options.fps > 0 ? options.fps : settings.fps();
        Path poster = options.poster ? directory.resolve(name + ".png") : null;

        RecordingOverlay overlay = new RecordingOverlay(driver);
        overlay.show(options.cursor, options.clicks, options.keys);
        overlay.setRegion(home[0], home[1], home[2], home[3]);
        VideoRecorder recorder;
        try {
            // Poster frame index by integer division, e.g. 2500 ms at 30 fps is frame 75; the
            // region is passed in pixels.
            recorder = VideoRecorder.open(settings, fps, directory.resolve(name + ".mp4"), poster,
                    options.posterAtMs * fps / 1000L, source, overlay, scaled(home, guiScale), size[0], size[1]);
        } catch (IOException | RuntimeException e) {
            // The overlay is already open, so it is closed here before the failure propagates.
            overlay.close();
            throw e;
        }
        var take = new Take(name, options, driver, overlay, recorder, directory, poster, guiScale,
                screenWidth, screenHeight, home, (float) size[0] / size[1]);
        // Registered last so input events reach only a fully built take.
        driver.setListener(take);
        return take;
    }

    /**
     * Multiplies x, y, width and height alike, turning GUI units into pixels.
     */
    private static float[] scaled(float[] rect, double scale) {
        return new float[] { (float) (rect[0] * scale), (float) (rect[1] * scale),
                (float) (rect[2] * scale), (float) (rect[3] * scale) };
    }

    public String name() {
        return name;
    }

    public float[] home() {
        // Returns a copy so callers cannot change the home framing.
        return home.clone();
    }

    /**
     * Moves the camera, renders one frame into the recording and paces the integrated server to
     * the video time recorded so far.
     */
    public void captureFrame(RenderTarget source) throws IOException {
        // The camera moves first so this frame shows the region for the current time.
        moveCamera();
        recorder.captureFrame(source);
        var minecraft = Minecraft.getInstance();
        // Uses the video time after this frame was issued.
        serverPace.await(minecraft.getSingleplayerServer(), minecraft.isPaused(), recorder.videoSeconds());
    }

    private void moveCamera() {
        if (cameraNanos <= 0) {
            return;
        }
        // Fraction of the glide elapsed, clamped to 1; a 500 ms glide at 30 fps spans 15 captured
        // frames.
        float t = Math.min(1f, (float) (Util.getNanos() - cameraStart) / cameraNanos);
        // Quintic smootherstep, 6t^5 - 15t^4 + 10t^3, with zero speed and acceleration at both
        // ends; t = 0.25 gives about 0.104, t = 0.5 gives 0.5.
        float eased = t * t * t * (10 - 15 * t + 6 * t * t);
        for (int i = 0; i < 4; i++) {
            camera[i] = cameraFrom[i] + (cameraTo[i] - cameraFrom[i]) * eased;
        }
        // At t = 1 eased is exactly 1, so the camera lands on the target before the glide stops.
        if (t >= 1) {
            cameraNanos = 0;
        }
        // The recorder takes source pixels while the overlay takes GUI units.
        float[] pixel = scaled(camera, guiScale);
        recorder.setRegion(pixel[0], pixel[1], pixel[2], pixel[3]);
        overlay.setRegion(camera[0], camera[1], camera[2], camera[3]);
    }

    // camera and overlay

    public void zoomTo(float[] rect, float padding, long millis) {
        // The third flag is true when key display or burned captions are enabled.
        float[] frame = Framing.zoom(rect, padding, options.keys || options.burnCaptions != null,
                aspect, screenWidth, screenHeight);
        glide(frame, millis);
        // Timeline detail such as "120,40 320x180", rounded to whole units.
        event("zoom", String.format(Locale.ROOT, "%.0f,%.0f %.0fx%.0f", frame[0], frame[1], frame[2], frame[3]));
    }

    public void zoomOut(long millis) {
        glide(home, millis);
        event("zoom", "home");
    }

    public boolean isCameraMoving() {
        return cameraNanos > 0;
    }

    /**
     * Starts from the current camera, so a glide issued mid-glide continues without a jump.
     */
    private void glide(float[] to, long millis) {
        System.arraycopy(camera, 0, cameraFrom, 0, 4);
        System.arraycopy(to, 0, cameraTo, 0, 4);
        cameraStart = Util.getNanos();
        // A duration of at least 1 ms keeps cameraNanos positive, so even a zero-length glide is
        // applied on the next frame.
        cameraNanos = Math.max(1, millis) * 1_000_000L;
    }

    public void spotlight(@Nullable Supplier<float[]> bounds, String description) {
        overlay.setSpotlight(bounds);
        // A null supplier clears the spotlight and logs an empty detail.
        event("spotlight", bounds == null ? "" : description);
    }

    // captions and the timeline

    public void caption(String language, String text) {
        // Each caption is timed at the video time reached so far.
        captions.caption(language, text, recorder.videoSeconds());
        // Only the burned language is drawn; if burnCaptions is null this never matches.
        if (language.equals(options.burnCaptions)) {
            overlay.setCaption(text);
        }
        event("caption", language + ": " + text);
    }

    public void step(String step) {
        event("step", step);
    }

    private void event(String type, String detail) {
        var json = new JsonObject();
        // Time rounded to milliseconds, e.g. 1.23456 s is stored as 1.235.
        json.addProperty("t", Math.round(recorder.videoSeconds() * 1000.0) / 1000.0);
        json.addProperty("type", type);
        json.addProperty("detail", detail);
        timeline.add(json);
    }

    // input listener: keep the overlay in sync and put every action on the timeline

    @Override
    public void mouseDown(float x, float y, int button) {
        overlay.mouseDown(x, y, button);
        event("press", String.format(Locale.ROOT, "button %d at %.0f,%.0f", button, x, y));
    }

    @Override
    public void mouseUp(float x, float y, int button) {
        overlay.mouseUp(x, y, button);
        event("release", String.format(Locale.ROOT, "button %d at %.0f,%.0f", button, x, y));
    }

    @Override
    public void scroll(float x, float y, double amount) {
        overlay.scroll(x, y, amount);
        event("scroll", String.valueOf(amount));
    }

    @Override
    public void keyDown(int keyCode, int modifiers) {
        overlay.keyDown(keyCode, modifiers);
        event("keyDown", keyCode + (modifiers == 0 ? "" : " mods " + modifiers));
    }

    @Override
    public void keyUp(int keyCode, int modifiers) {
        // Key releases update the overlay but are not added to the timeline.
        overlay.keyUp(keyCode, modifiers);
    }

    @Override
    public void charTyped(char codePoint) {
        overlay.charTyped(codePoint);
        event("type", String.valueOf(codePoint));
    }

    // closing a take

    /** Closes the video and writes the caption files and the timeline next to it. */
    public void finish() throws IOException {
        // Repeat calls, and calls after abort, do nothing.
        if (finished) {
            return;
        }
        finished = true;
        // End time is read before anything closes; it is the count of issued frames divided by
        // fps.
        double end = recorder.videoSeconds();
        // Detaching input first keeps further events off the timeline being written.
        release();
        try {
            // One WebVTT file per caption language, named like take.en.vtt.
            for (var track : captions.toVtt(end).entrySet()) {
                Path file = directory.resolve(name + "." + track.getKey() + ".vtt");
                Files.writeString(file, track.getValue(), StandardCharsets.UTF_8);
                files.add(file);
            }
            var json = new JsonObject();
            json.addProperty("take", name);
            json.addProperty("fps", recorder.fps());
            // Frame count recovered from the end time, which equals the frames issued.
            json.addProperty("frames", Math.round(end * recorder.fps()));
            json.addProperty("seconds", end);
            json.add("events", timeline);
            Path file = directory.resolve(name + ".timeline.json");
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json),
                    StandardCharsets.UTF_8);
            files.add(file);
        } finally {
            // Runs even if writing a file fails, so the encoder's input is still closed.
            recorder.finish();
        }
    }

    /** Throws the take away: the driver, the overlay and the encoder all stop. */
    public void abort() {
        // Marking finished makes a later finish a no-op after the encoder is killed.
        finished = true;
        release();
        recorder.abort();
    }

    private void release() {
        // Clears the listener so the driver stops calling this take.
        driver.setListener(null);
        overlay.close();
    }

    // relaying the recorder's progress

    public boolean isDone() {
        // The recorder's finish does not wait for in-flight frames, so callers poll this.
        return recorder.isDone();
    }

    public void closeNow() {
        recorder.closeNow();
    }

    @Nullable
    public IOException failure() {
        return recorder.failure();
    }

    public int exitCode() {
        return recorder.exitCode();
    }

    public Path video() {
        return recorder.output();
    }

    public Path log() {
        return recorder.log();
    }

    /** The poster (if any) plus the caption files and the timeline, in that order. */
    public List<Path> extras() {
        var out = new ArrayList<Path>();
        // The poster is listed only if its file actually exists.
        if (poster != null && Files.isRegularFile(poster)) {
            out.add(poster);
        }
        out.addAll(files);
        return out;
    }

    /** True when a poster was requested but no poster file exists. */
    public boolean posterMissing() {
        return poster != null && !Files.isRegularFile(poster);
    }

    public String summary() {
        return recorder.summary();
    }
}
