// Stand-in for Minecraft's long NBT tag.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    /**
     * valueOf always builds a new record, where Minecraft's LongTag reuses cached instances for
     * small values.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
