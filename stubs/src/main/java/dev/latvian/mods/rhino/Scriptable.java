// Stand-in for Rhino's scriptable object: named properties a script can read.
package dev.latvian.mods.rhino;

public interface Scriptable {
    Object[] getIds(Context cx);

    Object get(Context cx, String name, Scriptable start);
}
