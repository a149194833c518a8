// Stand-in for Rhino's context factory: owns one top-level scope and enters contexts on it.
package dev.latvian.mods.rhino;

public class ContextFactory {
    private final Scriptable topLevelScope = new ScriptableObject();

    public ContextFactory() {
    }

    public Context enter() {
        return new Context(this, topLevelScope);
    }
}
