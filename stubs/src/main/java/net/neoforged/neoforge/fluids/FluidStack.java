// Stand-in for NeoForge's fluid stack: a fluid, an amount and the stack's components.
package net.neoforged.neoforge.fluids;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0, (PatchedDataComponentMap) null);

    /** {@code {"id": "minecraft:water", "amount": 1000, "components": {…}}}. */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.lazyInitialized(() -> BuiltInRegistries.FLUID.byNameCodec()).fieldOf("id").forGetter(FluidStack::getFluid),
            Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(FluidStack::getComponentsPatch)
    ).apply(i, FluidStack::new));
    /** As {@link #CODEC}, with the empty stack as an empty map. */
    public static final Codec<FluidStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<FluidStack, T>> decode(DynamicOps<T> ops, T input) {
            // Delegates to CODEC, which here takes any int amount and any fluid, empty included,
            // whereas NeoForge's codec requires a positive amount and a non-empty fluid.
            boolean empty = ops.getMapValues(input).result().map(entries -> entries.findAny().isEmpty()).orElse(false);
            return empty ? DataResult.success(Pair.of(EMPTY, input)) : CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(FluidStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(input, ops, prefix);
        }
    };

    @Nullable
    private final Fluid fluid;
    private int amount;
    @Nullable
    private final PatchedDataComponentMap components;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, new PatchedDataComponentMap(DataComponentMap.EMPTY));
    }

    public FluidStack(Fluid fluid, int amount, DataComponentPatch patch) {
        this(fluid, amount);
        applyComponents(patch);
    }

    private FluidStack(@Nullable Fluid fluid, int amount, @Nullable PatchedDataComponentMap components) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        // On EMPTY this is silently ignored, whereas NeoForge throws an IllegalStateException.
        if (this != EMPTY) {
            this.amount = amount;
        }
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components.copy());
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch();
    }

    public void applyComponents(DataComponentPatch patch) {
        if (!isEmpty()) {
            components.applyPatch(patch);
        }
    }

    @Nullable
    public <T> T set(DataComponentType<T> type, @Nullable T value) {
        return isEmpty() ? null : components.set(type, value);
    }

    @Override
    public String toString() {
        return getAmount() + " " + getFluid();
    }
}
