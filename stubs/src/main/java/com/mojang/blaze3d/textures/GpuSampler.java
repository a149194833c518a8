// Stand-in for Blaze3D's GPU sampler: its edge and filter modes.
package com.mojang.blaze3d.textures;

public record GpuSampler(AddressMode addressMode, FilterMode filterMode) {
}
