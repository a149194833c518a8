// Stand-in for NeoForge's handler whose slots hold resource stacks.
package net.neoforged.neoforge.transfer;

import com.mojang.serialization.Codec;

import net.neoforged.neoforge.transfer.resource.Resource;

public abstract class ResourceStacksResourceHandler<R extends Resource> extends StacksResourceHandler<ResourceStack<R>, R> {
    protected ResourceStacksResourceHandler(int size, R emptyResource, Codec<ResourceStack<R>> stackCodec) {
        super(size, new ResourceStack<>(emptyResource, 0), stackCodec);
    }

    @Override
    protected R getResourceFrom(ResourceStack<R> stack) {
        return stack.resource();
    }

    @Override
    protected int getAmountFrom(ResourceStack<R> stack) {
        return stack.amount();
    }

    @Override
    protected ResourceStack<R> getStackFrom(R resource, int amount) {
        return new ResourceStack<>(resource, amount);
    }
}
