// Stand-in for NeoForge's handler backed by a list of stacks: one stack a slot, saved as the list of stacks.
package net.neoforged.neoforge.transfer;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public abstract class StacksResourceHandler<S, R extends Resource> implements ResourceHandler<R>, ValueIOSerializable {
    private final S emptyStack;
    private final Codec<S> stackCodec;
    protected NonNullList<S> stacks;

    protected StacksResourceHandler(int size, S emptyStack, Codec<S> stackCodec) {
        this.emptyStack = emptyStack;
        this.stackCodec = stackCodec;
        this.stacks = NonNullList.withSize(size, emptyStack);
    }

    protected abstract R getResourceFrom(S stack);

    protected abstract int getAmountFrom(S stack);

    protected abstract S getStackFrom(R resource, int amount);

    /** How much of the resource the slot holds at most. */
    protected abstract int getCapacity(int index, R resource);

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public R getResource(int index) {
        return getResourceFrom(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return getAmountFrom(stacks.get(index));
    }

    public int getAmountAsInt(int index) {
        return getAmountFrom(stacks.get(index));
    }

    /** Replaces a slot's contents. */
    public void set(int index, R resource, int amount) {
        S previous = stacks.get(index);
        stacks.set(index, resource.isEmpty() || amount <= 0 ? emptyStack : getStackFrom(resource, amount));
        onContentsChanged(index, previous);
    }

    protected void setStacks(NonNullList<S> stacks) {
        this.stacks = stacks;
    }

    protected void onContentsChanged(int index, S previousContents) {
    }

    @Override
    public int insert(R resource, int amount, TransactionContext transaction) {
        // Gives 0 here for an empty resource or non-positive amount, whereas NeoForge's
        // precondition checks throw on an empty resource or negative amount.
        if (resource.isEmpty() || amount <= 0) {
            return 0;
        }
        int inserted = 0;
        for (int i = 0; i < size() && inserted < amount; i++) {
            R held = getResource(i);
            if (!held.isEmpty() && !held.equals(resource)) {
                continue;
            }
            int room = getCapacity(i, resource) - getAmountAsInt(i);
            int moved = Math.min(room, amount - inserted);
            if (moved > 0) {
                change(i, resource, getAmountAsInt(i) + moved, transaction);
                inserted += moved;
            }
        }
        return inserted;
    }

    @Override
    public int extract(R resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0) {
            return 0;
        }
        int extracted = 0;
        for (int i = 0; i < size() && extracted < amount; i++) {
            if (!getResource(i).equals(resource)) {
                continue;
            }
            int moved = Math.min(getAmountAsInt(i), amount - extracted);
            change(i, resource, getAmountAsInt(i) - moved, transaction);
            extracted += moved;
        }
        return extracted;
    }

    private void change(int index, R resource, int amount, TransactionContext transaction) {
        S previous = stacks.get(index);
        // Here onContentsChanged fires at once, even for changes later rolled back, and rollback
        // skips it; NeoForge reports changes when the outermost transaction commits.
        transaction.onRollback(() -> stacks.set(index, previous));
        set(index, resource, amount);
    }

    @Override
    public void serialize(ValueOutput output) {
        output.store("stacks", stackCodec.listOf(), List.copyOf(stacks));
    }

    @Override
    public void deserialize(ValueInput input) {
        input.read("stacks", stackCodec.listOf()).ifPresent(list -> {
            NonNullList<S> read = NonNullList.withSize(list.size(), emptyStack);
            for (int i = 0; i < list.size(); i++) {
                read.set(i, list.get(i));
            }
            stacks = read;
        });
    }
}
