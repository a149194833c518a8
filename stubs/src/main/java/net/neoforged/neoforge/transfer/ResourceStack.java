// Stand-in for NeoForge's resource stack: a resource with an amount.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;

public record ResourceStack<T extends Resource>(T resource, int amount) {
}
