// Stand-in for Minecraft's NBT helpers: comparing tags and writing block states.
package net.minecraft.nbt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class NbtUtils {
    private NbtUtils() {
    }

    /**
     * Whether {@code actual} holds {@code expected}. With {@code partial}, a compound may hold more keys
     * than asked for and each listed element must be somewhere in the actual list.
     */
    public static boolean compareNbt(@Nullable Tag expected, @Nullable Tag actual, boolean partial) {
        if (expected == actual) {
            return true;
        }
        if (expected == null) {
            return true;
        }
        if (actual == null || !expected.getClass().equals(actual.getClass())) {
            return false;
        }
        if (expected instanceof CompoundTag want && actual instanceof CompoundTag have) {
            if (!partial && want.size() != have.size()) {
                return false;
            }
            for (String key : want.keySet()) {
                if (!compareNbt(want.get(key), have.get(key), partial)) {
                    return false;
                }
            }
            return true;
        }
        if (expected instanceof ListTag want && actual instanceof ListTag have && partial) {
            for (Tag element : want) {
                if (have.stream().noneMatch(candidate -> compareNbt(element, candidate, true))) {
                    return false;
                }
            }
            return true;
        }
        return expected.equals(actual);
    }

    /** A block state as structure files keep it: the block's id as {@code Name}, its property values as {@code Properties}. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        state.getValues().forEach((property, value) -> properties.putString(property.getName(), String.valueOf(value)));
        if (!properties.isEmpty()) {
            tag.put("Properties", properties);
        }
        return tag;
    }
}
