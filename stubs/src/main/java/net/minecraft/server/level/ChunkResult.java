// Stand-in for Minecraft's result of loading a chunk: the chunk, or why there is none.
package net.minecraft.server.level;

import org.jetbrains.annotations.Nullable;

public record ChunkResult<T>(@Nullable T value, @Nullable String error) {
    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value, null);
    }

    public static <T> ChunkResult<T> error(String error) {
        return new ChunkResult<>(null, error);
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
