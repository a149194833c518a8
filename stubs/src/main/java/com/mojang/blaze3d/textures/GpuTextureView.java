// Stand-in for Blaze3D's view of a GPU texture; nothing is on a GPU here.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
}
