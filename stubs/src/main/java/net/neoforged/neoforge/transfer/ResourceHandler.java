// Stand-in for NeoForge's resource handler: slots of one kind of resource, filled and emptied in transactions.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public interface ResourceHandler<T extends Resource> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    /** Puts up to {@code amount} of the resource into the slots; returns how much went in. */
    int insert(T resource, int amount, TransactionContext transaction);

    /** Takes up to {@code amount} of the resource out of the slots; returns how much came out. */
    int extract(T resource, int amount, TransactionContext transaction);
}
