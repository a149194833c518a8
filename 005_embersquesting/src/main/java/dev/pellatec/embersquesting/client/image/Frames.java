/*
 * Turns GIF files, sprite sheets with an optional animation object, and vertical strips into lists
 * of same-size ARGB frames, each with a delay in game ticks. gif composites each GIF frame onto a
 * running canvas and snapshots it. sheet and strip both end in cells, which cuts fixed-size cells
 * out of one image by index. playable caps the pixel total a GIF may decode into, and ticks turns
 * GIF delays into ticks.
 */
package dev.pellatec.embersquesting.client.image;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellatec.embersquesting.Constants;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Node;

/** Decoded animation frames as ARGB pixel arrays, with a delay in ticks for each frame. */
record Frames(int width, int height, List<int[]> pixels, int[] delays) {
    /**
     * Delay in ticks that Images gives every file of a numbered image series.
     */
    static final int STRIP_FRAMETIME = 2;
    /**
     * Limit on frames × width × height for a GIF, 2^26 = 67,108,864 pixels; above it only the
     * first frame is kept.
     */
    static final long MAX_PIXELS = 1 << 26;

    int count() {
        return pixels.size();
    }

    /**
     * Frames are composited onto a canvas of the logical screen size, so a partial frame drawn at
     * an offset builds on what earlier frames left. The reader is disposed on every exit path.
     */
    static Frames gif(InputStream in) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            reader.setInput(stream, false);
            // Passing true makes the reader scan the whole stream, so the exact frame count is
            // known before the size check and the allocations.
            int count = reader.getNumImages(true);
            if (count < 1) throw new IOException("GIF has no frames");

            int width = 0;
            int height = 0;
            IIOMetadata streamMeta = reader.getStreamMetadata();
            Node screen = streamMeta == null ? null : child(streamMeta.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            if (screen != null) {
                width = number(screen, "logicalScreenWidth");
                height = number(screen, "logicalScreenHeight");
            }
            // A missing descriptor, or a zero size in it, falls back to the size of the first
            // frame.
            if (width <= 0 || height <= 0) {
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            }
            int playable = playable(count, width, height);
            if (playable < count) {
                Constants.LOGGER.warn("GIF with {} frames at {}x{} is too large to animate, showing the first frame", count, width, height);
                count = playable;
            }

            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            List<int[]> pixels = new ArrayList<>(count);
            int[] delays = new int[count];
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(tree, "ImageDescriptor");
                int x = descriptor == null ? 0 : number(descriptor, "imageLeftPosition");
                int y = descriptor == null ? 0 : number(descriptor, "imageTopPosition");
                Node control = child(tree, "GraphicControlExtension");
                String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
                // For restoreToPrevious the canvas is saved before drawing, so it can be put back
                // after this frame is captured.
                int[] previous = disposal.equals("restoreToPrevious") ? canvas.getRGB(0, 0, width, height, null, 0, width) : null;

                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, x, y, null);
                // The snapshot is taken after drawing and before disposal, so disposal only
                // affects what the next frame is drawn on.
                pixels.add(canvas.getRGB(0, 0, width, height, null, 0, width));
                delays[i] = ticks(control == null ? 0 : number(control, "delayTime"));
                // restoreToBackgroundColor clears only the rectangle this frame covered to
                // transparent; other disposal values leave the canvas as drawn.
                if (disposal.equals("restoreToBackgroundColor")) {
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(x, y, frame.getWidth(), frame.getHeight());
                } else if (previous != null) {
                    canvas.setRGB(0, 0, width, height, previous, 0, width);
                }
                g.dispose();
            }
            return new Frames(width, height, pixels, delays);
        } finally {
            reader.dispose();
        }
    }

    /**
     * Without an animation object the whole image is one frame of delay 1. With one, if both sizes
     * are missing the frames are squares of the shorter side, and if one is missing that side is
     * the full image side. A 16x64 image with no sizes gives 16x16 cells in 1 column and 4 rows.
     */
    static Frames sheet(BufferedImage image, @Nullable JsonObject animation) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        if (animation == null) return cells(image, w, h, new int[] {0}, new int[] {1});

        int fw = animation.has("width") ? animation.get("width").getAsInt() : -1;
        int fh = animation.has("height") ? animation.get("height").getAsInt() : -1;
        if (fw < 0 && fh < 0) {
            fw = fh = Math.min(w, h);
        } else {
            fw = fw < 0 ? w : fw;
            fh = fh < 0 ? h : fh;
        }
        if (fw == 0 || fh == 0 || w % fw != 0 || h % fh != 0) {
            throw new IOException("Frame size " + fw + "x" + fh + " does not divide " + w + "x" + h);
        }

        int cells = (w / fw) * (h / fh);
        // frametime defaults to 1 and is raised to at least 1; per-frame times get the same floor.
        int time = Math.max(1, animation.has("frametime") ? animation.get("frametime").getAsInt() : 1);
        if (!animation.has("frames")) {
            int[] indices = new int[cells];
            Arrays.setAll(indices, i -> i);
            int[] delays = new int[cells];
            Arrays.fill(delays, time);
            return cells(image, fw, fh, indices, delays);
        }

        List<JsonElement> entries = animation.getAsJsonArray("frames").asList();
        int[] indices = new int[entries.size()];
        int[] delays = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            JsonElement entry = entries.get(i);
            // An entry is either an object with index and optional time, or a bare index that uses
            // the default time.
            if (entry.isJsonObject()) {
                JsonObject frame = entry.getAsJsonObject();
                indices[i] = frame.get("index").getAsInt();
                delays[i] = Math.max(1, frame.has("time") ? frame.get("time").getAsInt() : time);
            } else {
                indices[i] = entry.getAsInt();
                delays[i] = time;
            }
            if (indices[i] < 0 || indices[i] >= cells) {
                throw new IOException("Frame index " + indices[i] + " is outside the " + cells + " frames");
            }
        }
        return cells(image, fw, fh, indices, delays);
    }

    /**
     * Splits the image into count rows of full width, with count clamped to 1..height. A 16x64
     * image with count 4 gives 16x16 frames; with count 5 each frame is 12 rows and the last 4
     * rows are never shown.
     */
    static Frames strip(BufferedImage image, int count, int frametime) {
        int frames = Math.clamp(count, 1, image.getHeight());
        int[] indices = new int[frames];
        Arrays.setAll(indices, i -> i);
        int[] delays = new int[frames];
        Arrays.fill(delays, Math.max(1, frametime));
        return cells(image, image.getWidth(), Math.max(1, image.getHeight() / frames), indices, delays);
    }

    private static Frames cells(BufferedImage image, int fw, int fh, int[] indices, int[] delays) {
        // Cells are numbered row-major: with 2 columns of 16x16, index 3 starts at x = 3 % 2 * 16
        // = 16, y = 3 / 2 * 16 = 16.
        int columns = image.getWidth() / fw;
        List<int[]> pixels = new ArrayList<>(indices.length);
        for (int index : indices) {
            pixels.add(image.getRGB(index % columns * fw, index / columns * fh, fw, fh, null, 0, fw));
        }
        return new Frames(fw, fh, pixels, delays);
    }

    static int playable(int count, int width, int height) {
        // The product is taken in long so it cannot overflow int; 100 frames at 1024x1024 give
        // 104,857,600, over the limit, so 1 is returned.
        return (long) count * width * height > MAX_PIXELS ? 1 : count;
    }

    private static int ticks(int centis) {
        // GIF delays are in hundredths of a second and a tick is 5 of them; 0 or 1 is treated as
        // 10. So 13 gives round(2.6) = 3, 0 gives 2, and 2 gives round(0.4) = 0, raised to 1.
        return Math.max(1, Math.round((centis <= 1 ? 10 : centis) / 5f));
    }

    @Nullable
    private static Node child(Node parent, String name) {
        // Only direct children are searched; the first with a matching name wins, and null means
        // none.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) return node;
        }
        return null;
    }

    private static int number(Node node, String attribute) {
        Node value = node.getAttributes().getNamedItem(attribute);
        // A missing attribute reads as 0; a present one that is not an integer throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.getNodeValue());
    }
}
