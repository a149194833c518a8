package dev.pellatec.embersquesting.client.image;

import com.lowdragmc.lowdraglib2.gui.texture.DynamicTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;

import java.util.Arrays;

import net.minecraft.resources.Identifier;

/**
 * A loaded image: its frame size, one texture a frame and how many ticks each frame shows. A
 * still image is one frame.
 */
public record Animated(int width, int height, Identifier[] frames, int[] delays) {

    /** The image as a GUI texture, showing the frame of the current time. */
    public IGuiTexture asTexture() {
        if (frames.length == 1) return SpriteTexture.of(frames[0]);
        IGuiTexture[] sprites = Arrays.stream(frames).map(id -> (IGuiTexture) SpriteTexture.of(id)).toArray(IGuiTexture[]::new);
        return new DynamicTexture(() -> sprites[frame(Images.time())]);
    }

    /** The texture of frame {@code frame}. */
    public Identifier texture(int frame) {
        return frames[Math.floorMod(frame, frames.length)];
    }

    /** The frame showing at {@code time} ticks, the animation looping. */
    public int frame(long time) {
        long total = 0;
        for (int delay : delays) total += Math.max(1, delay);
        if (frames.length <= 1 || total <= 0) return 0;
        long at = Math.floorMod(time, total);
        for (int i = 0; i < frames.length; i++) {
            at -= Math.max(1, delays[i]);
            if (at < 0) return i;
        }
        return frames.length - 1;
    }
}
