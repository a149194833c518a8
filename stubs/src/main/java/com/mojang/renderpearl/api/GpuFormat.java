// Stand-in for the renderer's texture formats.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    R8_UNORM,
    RGBA8_UNORM,
    RGBA16_FLOAT,
    RGBA32_FLOAT,
    D32_FLOAT
}
