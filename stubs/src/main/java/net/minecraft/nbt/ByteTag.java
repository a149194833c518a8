// Stand-in for Minecraft's byte NBT tag.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    /**
     * A new tag on each call; Minecraft reuses cached ones.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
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
        return value + "b";
    }
}
