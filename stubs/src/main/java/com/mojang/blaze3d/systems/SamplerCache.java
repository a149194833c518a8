// Stand-in for Blaze3D's sampler cache: one sampler per edge and filter mode.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> repeat = new EnumMap<>(FilterMode.class);

    public GpuSampler getRepeat(FilterMode filter) {
        return repeat.computeIfAbsent(filter, f -> new GpuSampler(AddressMode.REPEAT, f));
    }
}
