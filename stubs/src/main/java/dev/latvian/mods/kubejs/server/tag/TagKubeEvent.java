// Stand-in for KubeJS's tag event: tag edits for one registry, kept as tag id to added and removed entries, and the tags emptied.
package dev.latvian.mods.kubejs.server.tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class TagKubeEvent {
    public final ResourceKey<?> registry;
    public final Map<String, List<String>> added = new LinkedHashMap<>();
    public final Map<String, List<String>> removed = new LinkedHashMap<>();
    public final List<String> emptied = new ArrayList<>();

    public TagKubeEvent(ResourceKey<?> registry) {
        this.registry = registry;
    }

    public void add(String tag, String... values) {
        added.computeIfAbsent(tag, k -> new ArrayList<>()).addAll(List.of(values));
    }

    public void remove(String tag, String... values) {
        removed.computeIfAbsent(tag, k -> new ArrayList<>()).addAll(List.of(values));
    }

    public void removeAll(String tag) {
        emptied.add(tag);
    }
}
