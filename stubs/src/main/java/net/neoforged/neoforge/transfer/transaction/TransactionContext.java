// Stand-in for NeoForge's transaction context: the transaction a handler's changes belong to.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
    /** Registers how to undo a change, run when the transaction closes without being committed. */
    void onRollback(Runnable undo);
}
