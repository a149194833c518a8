// Stand-in for Minecraft's tag loader: reads data/<ns>/tags/<registry>/**.json and binds the tags to the registries.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
    private TagLoader() {
    }

    public static void loadAndBindAll(ResourceManager resources, RegistryAccess registries) {
        registries.registries().forEach(entry -> loadAndBind(resources, entry.value()));
    }

    /** One registry's tags: entries from every pack (a "replace": true file drops the lower packs' entries), references resolved. */
    public static <T> void loadAndBind(ResourceManager resources, Registry<T> registry) {
        String folder = Registries.tagsDirPath(registry.key());
        Map<Identifier, List<Entry>> raw = new LinkedHashMap<>();
        resources.listResourceStacks(folder, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            Identifier tagId = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length() + 1, path.length() - 5));
            List<Entry> entries = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                    if (obj.has("replace") && obj.get("replace").getAsBoolean()) {
                        entries.clear();
                    }
                    // Only replace and values are read; NeoForge tag files may also drop entries
                    // through a remove list, which this stub ignores.
                    for (JsonElement e : obj.getAsJsonArray("values")) {
                        entries.add(Entry.read(e));
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("Couldn't read tag list " + tagId + " from " + resource + ": " + e);
                }
            }
            raw.put(tagId, entries);
        });
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        for (Identifier tagId : raw.keySet()) {
            Set<Holder<T>> members = new LinkedHashSet<>();
            if (resolve(registry, raw, tagId, members, new LinkedHashSet<>())) {
                bound.put(TagKey.create(registry.key(), tagId), List.copyOf(members));
            }
        }
        registry.bindTags(bound);
    }

    private static <T> boolean resolve(Registry<T> registry, Map<Identifier, List<Entry>> raw, Identifier tagId, Set<Holder<T>> out,
                                       Set<Identifier> visiting) {
        if (!visiting.add(tagId)) {
            System.err.println("Tag " + tagId + " in " + registry.key().identifier() + " refers to itself");
            return false;
        }
        for (Entry e : raw.getOrDefault(tagId, List.of())) {
            if (e.tag) {
                if (raw.containsKey(e.id)) {
                    resolve(registry, raw, e.id, out, visiting);
                } else if (e.required) {
                    System.err.println("Couldn't load tag " + tagId + ": missing tag reference #" + e.id);
                    return false;
                }
            } else {
                var holder = registry.get(e.id);
                if (holder.isPresent()) {
                    out.add(holder.get());
                } else if (e.required) {
                    System.err.println("Couldn't load tag " + tagId + " of " + registry.key().identifier() + ": missing " + e.id);
                    return false;
                }
            }
        }
        visiting.remove(tagId);
        return true;
    }

    private record Entry(Identifier id, boolean tag, boolean required) {
        static Entry read(JsonElement json) {
            String text;
            boolean required = true;
            if (json instanceof JsonObject obj) {
                text = obj.get("id").getAsString();
                required = !obj.has("required") || obj.get("required").getAsBoolean();
            } else {
                text = json.getAsString();
            }
            boolean tag = text.startsWith("#");
            return new Entry(Identifier.parse(tag ? text.substring(1) : text), tag, required);
        }
    }
}
