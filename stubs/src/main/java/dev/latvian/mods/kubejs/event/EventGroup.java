// Stand-in for KubeJS's event group: a named set of handlers, as scripts see it (ServerEvents, ...).
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class EventGroup {
    public final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    public EventGroup(String name) {
        this.name = name;
    }

    public EventHandler add(String name, Predicate<ScriptType> scriptTypes, Supplier<Class<?>> eventType) {
        EventHandler handler = new EventHandler(this, name, scriptTypes, eventType);
        handlers.put(name, handler);
        return handler;
    }

    public Map<String, EventHandler> getHandlers() {
        return handlers;
    }
}
