// Stand-in for KubeJS's script-side event group: what a script's ServerEvents, StartupEvents, ... are bound to.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

public class EventGroupWrapper {
    private final EventGroup group;

    public EventGroupWrapper(ScriptType scriptType, EventGroup group) {
        this.group = group;
    }
}
