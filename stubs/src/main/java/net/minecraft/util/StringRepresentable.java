// Stand-in for Minecraft's named-constant interface: a value with a serialized name.
package net.minecraft.util;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] all = values.get();
        return Codec.stringResolver(StringRepresentable::getSerializedName, name -> {
            for (E e : all) {
                if (e.getSerializedName().equals(name)) {
                    return e;
                }
            }
            return null;
        });
    }
}
