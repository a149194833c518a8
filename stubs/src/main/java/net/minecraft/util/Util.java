// Stand-in for Minecraft's utilities: the clock, description ids and the desktop opener.
package net.minecraft.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.LongSupplier;

import net.minecraft.resources.Identifier;

public final class Util {
    private static volatile LongSupplier timeSource = System::nanoTime;

    private Util() {
    }

    /** Where the game runs work off its main thread. */
    public static Executor backgroundExecutor() {
        return ForkJoinPool.commonPool();
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    /** The game clock: {@link System#nanoTime()} unless a time source replaced it. */
    public static long getNanos() {
        return timeSource.getAsLong();
    }

    public static void setTimeSource(LongSupplier source) {
        timeSource = source;
    }

    public static String makeDescriptionId(String type, Identifier id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** The link as a URI, when it is one the game lets a player open: an http or https link. */
    public static URI parseAndValidateUntrustedUri(String link) throws URISyntaxException {
        URI uri = new URI(link);
        String scheme = uri.getScheme();
        if (scheme == null) {
            throw new URISyntaxException(link, "Missing protocol in URI");
        }
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            throw new URISyntaxException(link, "Unsupported protocol in URI: " + scheme);
        }
        return uri;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        return name.contains("linux") || name.contains("unix") ? OS.LINUX : OS.UNKNOWN;
    }

    /** The desktop opener of each system; the stand-in game prints what it would open instead of starting a program. */
    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        public void openUri(URI uri) {
            System.out.println("[Open] " + uri);
        }

        public void openUri(String uri) {
            openUri(URI.create(uri));
        }

        public void openFile(File file) {
            openUri(file.toURI());
        }
    }
}
