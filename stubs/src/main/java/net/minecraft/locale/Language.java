// Stand-in for Minecraft's language table: translation keys to text, read from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.packs.resources.MultiPackResourceManager;

public class Language {
    private static volatile Language instance;

    private final Map<String, String> storage;

    public Language(Map<String, String> storage) {
        this.storage = Collections.unmodifiableMap(new TreeMap<>(storage));
    }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                l = instance;
            }
        }
        return l;
    }

    /** Reads {@code assets/<namespace>/lang/en_us.json} of every namespace on the classpath. */
    public static Language loadDefault() {
        Map<String, String> map = new TreeMap<>();
        new MultiPackResourceManager("assets").listResourceStacks("lang", id -> id.getPath().equals("lang/en_us.json"))
                .forEach((id, stack) -> stack.forEach(resource -> {
                    try (Reader reader = resource.openAsReader()) {
                        if (JsonParser.parseReader(reader) instanceof JsonObject obj) {
                            obj.entrySet().forEach(e -> {
                                if (e.getValue().isJsonPrimitive()) {
                                    // Text is stored as read, whereas the game's loader rewrites
                                    // %d and %f format codes to %s.
                                    map.put(e.getKey(), e.getValue().getAsString());
                                }
                            });
                        }
                    } catch (IOException | RuntimeException e) {
                        System.err.println("Skipping unreadable language file " + resource + ": " + e);
                    }
                }));
        return new Language(map);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }

    public Map<String, String> getLanguageData() {
        return storage;
    }
}
