// Stand-in for Minecraft's int array NBT tag.
package net.minecraft.nbt;

import java.util.Arrays;

public record IntArrayTag(int[] values) implements CollectionTag {
    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]).append("");
        }
        return sb.append(']').toString();
    }
}
