// Stand-in for Rhino's context: the top-level scope and the JavaScript edition it parses.
package dev.latvian.mods.rhino;

public class Context {
    public final Scriptable topLevelScope;
    public final int languageVersion = org.mozilla.javascript.Context.VERSION_ECMASCRIPT;

    public Context(ContextFactory factory, Scriptable topLevelScope) {
        this.topLevelScope = topLevelScope;
    }
}
