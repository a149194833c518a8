// Stand-in for the renderer's pipeline description: only its name, nothing is compiled.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
