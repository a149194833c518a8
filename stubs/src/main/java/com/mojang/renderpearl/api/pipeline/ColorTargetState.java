// Stand-in for a pipeline's colour target: blend function, format and write mask.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

public record ColorTargetState(Optional<String> blendFunction, GpuFormat format, int writeMask) {
}
