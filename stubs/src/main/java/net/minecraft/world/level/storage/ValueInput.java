// Stand-in for Minecraft's value input: named values read through codecs from saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean defaultValue);

    int getIntOr(String key, int defaultValue);

    String getStringOr(String key, String defaultValue);

    Optional<ValueInput> child(String key);

    HolderLookup.Provider lookup();

    Optional<String> getString(String key);

    /** The entries of the list of compound values under {@code key}, none when it is absent. */
    List<ValueInput> childrenListOrEmpty(String key);
}
