// Stand-in for KubeJS's `BlockStatePredicate` script binding (BlockStatePredicate); callers only reach the class by name.
package dev.latvian.mods.kubejs.block.state;

public final class BlockStatePredicate {
    private BlockStatePredicate() {
    }
}
