// Stand-in for KubeJS's event handler: a named script event, its event class, the script types it runs on and its target.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class EventHandler {
    public final EventGroup group;
    public final String name;
    public final Predicate<ScriptType> scriptTypePredicate;
    public final Supplier<Class<?>> eventType;
    /** What a handler call may name as its target (e.g. a registry), or null when it takes none. */
    @Nullable
    public String target;
    public boolean targetRequired;

    public EventHandler(EventGroup group, String name, Predicate<ScriptType> scriptTypePredicate, Supplier<Class<?>> eventType) {
        this.group = group;
        this.name = name;
        this.scriptTypePredicate = scriptTypePredicate;
        this.eventType = eventType;
    }

    public EventHandler requiredTarget(String target) {
        this.target = target;
        this.targetRequired = true;
        return this;
    }
}
