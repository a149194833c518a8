// Stand-in for KubeJS's event group registry: the built-in groups ServerEvents (recipes, tags) and StartupEvents (registry).
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.latvian.mods.kubejs.registry.RegistryKubeEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.server.tag.TagKubeEvent;
import dev.latvian.mods.kubejs.util.Lazy;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.ModList;

public class EventGroups {
    static {
        // Without kubejs in the mod list its jar is not there: the class cannot be loaded.
        if (!ModList.get().isLoaded("kubejs")) {
            throw new NoClassDefFoundError("dev/latvian/mods/kubejs/event/EventGroups: kubejs is not installed");
        }
    }

    public static final Lazy<EventGroups> ALL = Lazy.of(EventGroups::builtIn);

    private final Map<String, EventGroup> map = new LinkedHashMap<>();

    public EventGroup register(EventGroup group) {
        map.put(group.name, group);
        return group;
    }

    public Map<String, EventGroup> map() {
        return map;
    }

    private static EventGroups builtIn() {
        EventGroups groups = new EventGroups();
        EventGroup server = groups.register(new EventGroup("ServerEvents"));
        server.add("recipes", t -> t == ScriptType.SERVER, () -> RecipesKubeEvent.class);
        server.add("tags", t -> t == ScriptType.SERVER, () -> TagKubeEvent.class).requiredTarget("registry");
        EventGroup startup = groups.register(new EventGroup("StartupEvents"));
        startup.add("registry", t -> t == ScriptType.STARTUP, () -> RegistryKubeEvent.class).requiredTarget("registry");
        return groups;
    }
}
