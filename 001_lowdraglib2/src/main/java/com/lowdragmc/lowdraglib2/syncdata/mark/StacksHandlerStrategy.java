package com.lowdragmc.lowdraglib2.syncdata.mark;

import com.lowdragmc.lowdraglib2.syncdata.utils.StackSnapshots;

import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.StacksResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.resource.Resource;

import org.jetbrains.annotations.NotNull;

/// Marks a [StacksResourceHandler] by snapshotting every slot it
/// reports through `size()`.
final class StacksHandlerStrategy
    implements IMarkStrategy<StacksResourceHandler<?, ?>, StacksHandlerStrategy.Mark> {

    /// The resource and amount of each slot at the time of marking.
    record Mark(Resource[] resources, long[] amounts) {
    }

    /**
     * If any of the four methods is overridden, the strategy declines. The type then goes to a
     * later strategy or to the field's own fallback.
     */
    @Override
    public boolean test(Class<?> type) {
        // Only handlers that keep the base class's serialization and
        // slot access, so the slots read here are the ones it saves.
        return StacksResourceHandler.class.isAssignableFrom(type)
            && MarkStrategies.isDeclaredBy(type, StacksResourceHandler.class, "serialize", ValueOutput.class)
            && MarkStrategies.isDeclaredBy(type, StacksResourceHandler.class, "size")
            && MarkStrategies.isDeclaredBy(type, StacksResourceHandler.class, "getResource", int.class)
            && MarkStrategies.isDeclaredBy(type, StacksResourceHandler.class, "getAmountAsLong", int.class);
    }

    @Override
    @NotNull
    public Mark obtainManagedMark(@NotNull StacksResourceHandler<?, ?> value) {
        // The size is read once. A slot count that changes later is caught by the length check in
        // areDifferent.
        int size = value.size();
        var resources = new Resource[size];
        var amounts = new long[size];
        for (int i = 0; i < size; i++) {
            // A resource with a component patch is copied, so the mark does not share that data
            // with the handler.
            resources[i] = snapshot(value.getResource(i));
            amounts[i] = value.getAmountAsLong(i);
        }
        return new Mark(resources, amounts);
    }

    @Override
    public boolean areDifferent(@NotNull Mark managedMark, @NotNull StacksResourceHandler<?, ?> current) {
        int size = current.size();
        // A changed slot count is a difference, whatever the slots hold.
        if (managedMark.resources.length != size) return true;
        for (int i = 0; i < size; i++) {
            if (managedMark.amounts[i] != current.getAmountAsLong(i)) return true;
            // This relies on the Resource equals method, so it compares a snapshot copy with the
            // live resource.
            if (!managedMark.resources[i].equals(current.getResource(i))) return true;
        }
        return false;
    }

    /// Resources with a component patch are copied through
    /// [StackSnapshots]; all others are kept as they are.
    private static Resource snapshot(Resource resource) {
        if (resource instanceof ItemResource item && !item.isComponentsPatchEmpty()) {
            return ItemResource.of(StackSnapshots.of(item.toStack()));
        }
        if (resource instanceof FluidResource fluid && !fluid.isComponentsPatchEmpty()) {
            // Amount 1 is enough here, because the amount of each slot is kept separately in
            // amounts.
            return FluidResource.of(StackSnapshots.of(fluid.toStack(1)));
        }
        return resource;
    }
}
