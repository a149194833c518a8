/*
 * Loads images by resource id into Animated values and caches each result, failures included, by
 * id and strip settings. load picks one path: a .gif is decoded and its frames are registered as
 * new dynamic textures. Otherwise a numbered series of files becomes an animation that uses the
 * files themselves as frames, or a single image is cut as a strip or as a sheet described by its
 * .mcmeta. Registered ids go into OWNED, so invalidate can release them along with the cache.
 */
package dev.pellatec.embersquesting.client.image;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.pellatec.embersquesting.Constants;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

public final class Images {
    private static final Pattern SERIES = Pattern.compile("(.*_)(\\d+)\\.png");
    /**
     * Values are Optional so a failed load is kept as empty and not retried until invalidate.
     */
    private static final Map<Key, Optional<Animated>> CACHE = new HashMap<>();
    private static final List<Identifier> OWNED = new ArrayList<>();
    /**
     * Counter for texture folders; invalidate does not reset it, so ids registered after a clear
     * never repeat earlier ones.
     */
    private static int next;

    /**
     * frames 0 marks a plain lookup; strip lookups with different frames or frametime are cached
     * apart.
     */
    private record Key(Identifier id, int frames, int frametime) {}

    private Images() {}

    /** A missing or corrupt image is cached as absent, so it is only tried once. */
    @Nullable
    public static Animated get(Identifier id) {
        return CACHE.computeIfAbsent(new Key(id, 0, 0), Images::load).orElse(null);
    }

    @Nullable
    public static Animated strip(Identifier id, int frames, int frametime) {
        return CACHE.computeIfAbsent(new Key(id, frames, frametime), Images::load).orElse(null);
    }

    /**
     * Current time in ticks, the unit frame delays use: the level's game time when one is loaded,
     * else wall-clock millis / 50, which is 20 per second.
     */
    public static long time() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null ? level.getGameTime() : Util.getMillis() / 50;
    }

    /** Releases the textures registered here and clears the cache of loaded images. */
    public static void invalidate() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        OWNED.forEach(textures::release);
        OWNED.clear();
        CACHE.clear();
    }

    /**
     * Any IOException or RuntimeException is logged and yields empty, which the cache then keeps.
     */
    private static Optional<Animated> load(Key key) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Identifier id = key.id();
        try {
            if (id.getPath().endsWith(".gif")) {
                Optional<Resource> gif = resources.getResource(id);
                if (gif.isEmpty()) return Optional.empty();
                try (InputStream in = gif.get().open()) {
                    return Optional.of(register(Frames.gif(in)));
                }
            }
            List<Identifier> files = key.frames() == 0 ? series(resources, id) : List.of();
            // A series needs at least two files. Its frames reference the files directly, so
            // nothing is registered, and the size comes from the first file.
            if (files.size() > 1) {
                BufferedImage first = read(resources, files.getFirst());
                int[] delays = new int[files.size()];
                Arrays.fill(delays, Frames.STRIP_FRAMETIME);
                return first == null ? Optional.empty() : Optional.of(new Animated(first.getWidth(), first.getHeight(), files.toArray(Identifier[]::new), delays));
            }
            BufferedImage image = read(resources, id);
            if (image == null) return Optional.empty();
            Frames frames = key.frames() > 0
                    ? Frames.strip(image, key.frames(), key.frametime())
                    : Frames.sheet(image, animation(resources, id));
            // A single frame uses the source id as its texture with delay 1 and does not register
            // a copy.
            return Optional.of(frames.count() == 1
                    ? new Animated(frames.width(), frames.height(), new Identifier[] {id}, new int[] {1})
                    : register(frames));
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not load image {}: {}", id, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * For a path like a_01.png this collects a_01.png, a_02.png and so on, keeping the zero
     * padding, until a file is missing or has its own .mcmeta animation. If the first file is
     * missing or animated the list is empty, as it is when the path does not match.
     */
    static List<Identifier> series(ResourceProvider resources, Identifier id) throws IOException {
        Matcher series = SERIES.matcher(id.getPath());
        List<Identifier> files = new ArrayList<>();
        if (!series.matches()) return files;
        String digits = series.group(2);
        int n = Integer.parseInt(digits);
        while (true) {
            Identifier file = id.withPath(series.group(1) + String.format(Locale.ROOT, "%0" + digits.length() + "d", n) + ".png");
            if (resources.getResource(file).isEmpty() || animation(resources, file) != null) return files;
            files.add(file);
            n++;
        }
    }

    @Nullable
    private static BufferedImage read(ResourceManager resources, Identifier id) throws IOException {
        Optional<Resource> resource = resources.getResource(id);
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().open()) {
            // ImageIO.read returns null when no reader recognises the data, which load treats like
            // a missing file.
            return ImageIO.read(in);
        }
    }

    @Nullable
    static JsonObject animation(ResourceProvider resources, Identifier id) throws IOException {
        // The metadata sits beside the image as <path>.mcmeta; null means no such file or no
        // animation object in it.
        Optional<Resource> meta = resources.getResource(id.withSuffix(".mcmeta"));
        if (meta.isEmpty()) return null;
        try (Reader reader = meta.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            return root.has("animation") ? root.getAsJsonObject("animation") : null;
        }
    }

    private static Animated register(Frames frames) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        int w = frames.width();
        int h = frames.height();
        // Each call gets a fresh folder under the mod namespace, so frames of different images
        // never share ids.
        String base = "image/" + next++ + "/";
        Identifier[] ids = new Identifier[frames.count()];
        for (int i = 0; i < ids.length; i++) {
            int[] pixels = frames.pixels().get(i);
            NativeImage image = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    image.setPixel(x, y, pixels[y * w + x]);
                }
            }
            ids[i] = Identifier.fromNamespaceAndPath("embersquesting", base + i);
            textures.register(ids[i], new DynamicTexture(ids[i]::toString, image));
            // Recorded so invalidate can release it.
            OWNED.add(ids[i]);
        }
        return new Animated(w, h, ids, frames.delays());
    }
}
