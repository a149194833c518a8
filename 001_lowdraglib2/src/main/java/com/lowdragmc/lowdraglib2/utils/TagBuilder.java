/*
 * compound() starts an empty builder, each add stores one entry and returns the same builder so
 * the calls chain, and build() hands back the tag the adds filled.
 */
package com.lowdragmc.lowdraglib2.utils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Builds a compound tag entry by entry.
 */
public final class TagBuilder {
    private final CompoundTag tag = new CompoundTag();

    private TagBuilder() {
    }

    public static TagBuilder compound() {
        return new TagBuilder();
    }

    /**
     * A later add with the same key replaces the earlier entry, whatever its type.
     */
    public TagBuilder add(String key, int value) {
        tag.putInt(key, value);
        return this;
    }

    public TagBuilder add(String key, String value) {
        tag.putString(key, value);
        return this;
    }

    public TagBuilder add(String key, double value) {
        tag.putDouble(key, value);
        return this;
    }

    public TagBuilder add(String key, Tag value) {
        tag.put(key, value);
        return this;
    }

    /**
     * Returns the builder's own tag, not a copy, so adds made after build still change it.
     */
    public CompoundTag build() {
        return tag;
    }
}
