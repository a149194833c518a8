package dev.pellatec.kubejsstudio.client.intel;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Owns the {@link SymbolIndex} for the IDE. Reflection harvesting needs KubeJS on the classpath;
 * when present we harvest on first use, cache {@code intel.json}, and install a
 * {@link LazyTypes resolver} so unlisted return types expand on demand. Otherwise we fall back
 * to the cached index, or the curated seed.
 */
public final class IntelStore {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Created on first get(); get() takes no lock.
     */
    private static IntelStore instance;

    private SymbolIndex index = SymbolIndex.empty();

    private IntelStore() {
        load();
    }

    public static IntelStore get() {
        if (instance == null) instance = new IntelStore();
        return instance;
    }

    /** Re-harvest and re-cache; without KubeJS, reload from the cache or the seed. */
    public void rebuild() {
        load();
    }

    private void load() {
        Path cache = cachePath();
        if (Harvester.present()) {
            SymbolIndex fresh = Harvester.harvest();
            // An empty harvest falls through to the cache or the seed and leaves intel.json as it
            // is.
            if (!fresh.isEmpty()) {
                try {
                    Files.createDirectories(cache.getParent());
                    Files.writeString(cache, fresh.toJson(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    LOG.warn("could not cache intel.json", e);
                }
                // Runs after the cache write, so intel.json holds the reflection-only index.
                KubeDocs.apply(fresh);   // richer curated arg names + docs over reflection
                index = fresh;
                install(index);
                return;
            }
        }
        // no live harvest: use the cached index, else the curated seed
        try {
            if (Files.exists(cache)) index = SymbolIndex.fromJson(Files.readString(cache, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // An unreadable or malformed cache resets to empty, so the seed is used next.
            index = SymbolIndex.empty();
        }
        // The seed is used as is, without KubeDocs.apply.
        if (index.isEmpty()) index = KubeDocs.seed();
        else KubeDocs.apply(index);   // richer curated arg names + docs even over a cached index
        install(index);
    }

    private static void install(SymbolIndex idx) {
        // The resolver is set only when KubeJS is present, because expanding types on demand needs
        // it.
        if (!Harvester.present()) return;
        idx.resolver = name -> LazyTypes.resolve(name, idx);
    }

    private static Path cachePath() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("kubejsstudio").resolve("intel.json");
    }

    public boolean ready() {
        return !index.isEmpty();
    }

    public SymbolIndex index() {
        return index;
    }

    public List<String> globalNames() {
        // Returns a copy, so callers cannot change the index's globals.
        return List.copyOf(index.globals.keySet());
    }

    public SymbolIndex.Type type(String name) {
        return index.type(name);
    }

    public List<SymbolIndex.Member> members(String typeName) {
        SymbolIndex.Type t = type(typeName);
        return t == null ? List.of() : t.members();
    }

    public String eventType(String group, String method) {
        // Keys take the form "group.method"; an unknown pair gives null.
        return index.events.get(group + "." + method);
    }
}
