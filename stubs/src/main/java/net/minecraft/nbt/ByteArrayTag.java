// Stand-in for Minecraft's byte array NBT tag.
package net.minecraft.nbt;

import java.util.Arrays;

public record ByteArrayTag(byte[] values) implements CollectionTag {
    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Tag copy() {
        return new ByteArrayTag(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < values.length; i++) {
            // Each value gets a lowercase b here, whereas the game writes an uppercase B after
            // each value in byte arrays.
            sb.append(i == 0 ? "" : ",").append(values[i]).append("b");
        }
        return sb.append(']').toString();
    }
}
