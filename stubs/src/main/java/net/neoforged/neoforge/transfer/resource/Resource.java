// Stand-in for NeoForge's transfer resource: an immutable kind of thing a handler holds, without an amount.
package net.neoforged.neoforge.transfer.resource;

public interface Resource {
    boolean isEmpty();
}
