// Stand-in for Rhino's plain scriptable object: keeps its properties in insertion order.
package dev.latvian.mods.rhino;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A missing name gives null, unlike Rhino, which returns NOT_FOUND.
 */
public class ScriptableObject implements Scriptable {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @Override
    public synchronized Object[] getIds(Context cx) {
        return properties.keySet().toArray();
    }

    @Override
    public synchronized Object get(Context cx, String name, Scriptable start) {
        return properties.get(name);
    }

    @Override
    public synchronized void put(Context cx, String name, Scriptable start, Object value) {
        properties.put(name, value);
    }
}
