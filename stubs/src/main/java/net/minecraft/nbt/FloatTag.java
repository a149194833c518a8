// Stand-in for Minecraft's float NBT tag.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    /**
     * Minecraft reuses one tag for zero.
     */
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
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
        return value + "f";
    }
}
