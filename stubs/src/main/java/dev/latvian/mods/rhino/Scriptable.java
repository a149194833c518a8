// Stand-in for Rhino's scriptable object: named properties a script can read, bound by name.
package dev.latvian.mods.rhino;

public interface Scriptable {
    Object[] getIds(Context cx);

    Object get(Context cx, String name, Scriptable start);

    void put(Context cx, String name, Scriptable start, Object value);
}
