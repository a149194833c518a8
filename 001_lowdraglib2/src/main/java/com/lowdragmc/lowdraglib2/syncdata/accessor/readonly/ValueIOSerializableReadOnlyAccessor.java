/*
 * Syncs NeoForge ValueIOSerializable objects as read-only values: the object itself is kept, and
 * its state is saved to a CompoundTag and loaded back into the same instance. Change checks
 * compare a freshly saved tag against the stored mark, except in subclasses, which compare the
 * result of readReadOnlyValue under JavaOps. DynamicOps reads and writes resolve registries from
 * RegistryOps when given, and convert to or from NBT unless the ops is already NBT-backed. Stream
 * transfer writes the whole tag with the buffer's registry access.
 */
package com.lowdragmc.lowdraglib2.syncdata.accessor.readonly;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.DelegatingOpsAccessor;
import com.lowdragmc.lowdraglib2.syncdata.accessor.IMarkFunction;
import com.lowdragmc.lowdraglib2.syncdata.mark.MarkStrategies;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JavaOps;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.ValueIOSerializable;

import org.jetbrains.annotations.NotNull;

public class ValueIOSerializableReadOnlyAccessor implements IReadOnlyAccessor<ValueIOSerializable>, IMarkFunction<ValueIOSerializable, Object> {
    private static final IMarkFunction<ValueIOSerializable, Object> MARKS = MarkStrategies.orElse(new SavedTagMark());

    private record SavedTagMark() implements IMarkFunction<ValueIOSerializable, Tag> {

        /**
         * Problems are discarded here, so change checks never log, unlike the read and write paths
         * below, which report through a ScopedCollector on the library logger.
         */
        private static CompoundTag save(ValueIOSerializable value) {
            var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, Platform.getFrozenRegistry());
            value.serialize(output);
            return output.buildResult();
        }

        @Override
        @NotNull
        public Tag obtainManagedMark(@NotNull ValueIOSerializable value) {
            return save(value);
        }

        @Override
        public boolean areDifferent(@NotNull Tag managedMark, @NotNull ValueIOSerializable value) {
            return !save(value).equals(managedMark);
        }

        @Override
        public Tag updateMark(@NotNull Tag managedMark, @NotNull ValueIOSerializable value) {
            var tag = save(value);
            // Saving twice with identical state yields equal tags, so this returns null for an
            // unchanged value and the fresh tag as the new mark otherwise.
            return tag.equals(managedMark) ? null : tag;
        }
    }

    /**
     * Any subclass counts, so overriding readReadOnlyValue also changes what the marks compare.
     */
    private boolean subclassed() {
        return getClass() != ValueIOSerializableReadOnlyAccessor.class;
    }

    /**
     * The value is converted to plain Java objects so the mark can be compared with
     * Objects.equals.
     */
    private Object readValue(ValueIOSerializable value) {
        return readReadOnlyValue(Platform.getFrozenRegistry().createSerializationContext(JavaOps.INSTANCE),
                value);
    }

    @Override
    public boolean test(Class<?> type) {
        return ValueIOSerializable.class.isAssignableFrom(type);
    }

    @Override
    @NotNull
    public Object obtainManagedMark(@NotNull ValueIOSerializable value) {
        return subclassed() ? readValue(value) : MARKS.obtainManagedMark(value);
    }

    @Override
    public boolean areDifferent(@NotNull Object managedMark, @NotNull ValueIOSerializable value) {
        return subclassed() ? !Objects.equals(managedMark, readValue(value)) : MARKS.areDifferent(managedMark, value);
    }

    @Override
    public Object updateMark(@NotNull Object managedMark, @NotNull ValueIOSerializable value) {
        return subclassed() ? IMarkFunction.super.updateMark(managedMark, value) : MARKS.updateMark(managedMark, value);
    }

    @Override
    public <T> T readReadOnlyValue(DynamicOps<T> op, @NotNull ValueIOSerializable value) {
        HolderLookup.Provider registry = Platform.getFrozenRegistry();
        // Registry-aware ops supply their own lookup provider, so holder references resolve
        // against the caller's context rather than the frozen registry.
        if (op instanceof RegistryOps<T> registryOps) {
            registry = CommonHooks.extractLookupProvider(registryOps);
        }
        try (var reporter = new ProblemReporter.ScopedCollector(LDLib2.LOGGER)) {
            var output = TagValueOutput.createWithContext(reporter, registry);
            value.serialize(output);
            var tag = output.buildResult();
            // Plain NbtOps, or a delegating ops whose delegate is NbtOps, takes the tag as-is; any
            // other ops, such as JavaOps, gets a converted copy.
            return op == NbtOps.INSTANCE || op instanceof DelegatingOpsAccessor<?> accessor && accessor.getDelegate() == NbtOps.INSTANCE
                    ? (T) tag
                    : NbtOps.INSTANCE.convertTo(op, tag);
        }
    }

    @Override
    public <T> void writeReadOnlyValue(DynamicOps<T> op, ValueIOSerializable value, T payload) {
        HolderLookup.Provider registry = Platform.getFrozenRegistry();
        if (op instanceof RegistryOps<T> registryOps) {
            registry = CommonHooks.extractLookupProvider(registryOps);
        }
        try (var reporter = new ProblemReporter.ScopedCollector(LDLib2.LOGGER)) {
            // This mirrors the read path: an NBT-backed payload is cast directly, and anything
            // else is converted to NBT first.
            var data = op == NbtOps.INSTANCE || op instanceof DelegatingOpsAccessor<?> accessor && accessor.getDelegate() == NbtOps.INSTANCE
                    ? (Tag) payload
                    : op.convertTo(NbtOps.INSTANCE, payload);
            // A payload that isn't a compound is skipped, leaving the value's state unchanged.
            if (data instanceof CompoundTag tag) {
                value.deserialize(TagValueInput.create(reporter, registry, tag));
            }
        }
    }

    @Override
    public void readReadOnlyValueToStream(RegistryFriendlyByteBuf buffer, @NotNull ValueIOSerializable value) {
        try (var reporter = new ProblemReporter.ScopedCollector(LDLib2.LOGGER)) {
            var output = TagValueOutput.createWithContext(reporter, buffer.registryAccess());
            value.serialize(output);
            // The full compound is sent every time, whatever changed.
            buffer.writeNbt(output.buildResult());
        }
    }

    @Override
    public void writeReadOnlyValueFromStream(RegistryFriendlyByteBuf buffer, @NotNull ValueIOSerializable value) {
        var nbt = buffer.readNbt();
        // A null tag from the buffer leaves the value as it was.
        if (nbt != null) {
            try (var reporter = new ProblemReporter.ScopedCollector(LDLib2.LOGGER)) {
                value.deserialize(TagValueInput.create(reporter, buffer.registryAccess(), nbt));
            }
        }
    }
}
