// Stand-in for the game's camera render state: where the camera is and which way it looks.
package net.minecraft.client.renderer.state;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class CameraRenderState {
    public final Vector3f pos = new Vector3f();
    public final Quaternionf orientation = new Quaternionf();
}
