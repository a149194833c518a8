// Stand-in for Minecraft's saved data type: its file id, how to make it and its codec.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.util.datafix.DataFixTypes;

import org.jetbrains.annotations.Nullable;

public record SavedDataType<T extends SavedData>(String id, Supplier<T> constructor, Codec<T> codec,
                                                 @Nullable DataFixTypes dataFixType) {
}
