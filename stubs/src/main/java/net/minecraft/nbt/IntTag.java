// Stand-in for Minecraft's int NBT tag.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    /**
     * valueOf always builds a new record, where Minecraft's IntTag reuses cached instances for
     * small values.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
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
        return value + "";
    }
}
