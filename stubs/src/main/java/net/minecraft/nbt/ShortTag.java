// Stand-in for Minecraft's short NBT tag.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    /**
     * valueOf always builds a new record, where Minecraft's ShortTag reuses cached instances for
     * small values.
     */
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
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
        return value + "s";
    }
}
