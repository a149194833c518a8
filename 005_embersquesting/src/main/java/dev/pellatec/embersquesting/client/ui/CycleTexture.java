package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.DynamicTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;

import dev.pellatec.embersquesting.client.content.Cycle;

import java.util.List;

import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * An item-cycle id (starting with {@code #}) shown as a texture that steps
 * through the cycle's stacks, one frame every 50 ms.
 */
public final class CycleTexture extends DynamicTexture {

    private CycleTexture(IGuiTexture[] frames) {
        // Frames step every 50 ms, 20 per second. of only builds this with at least one frame.
        super(() -> frames[Cycle.index(Util.getMillis() / 50L, frames.length)]);
    }

    /** A stepping texture for an item-cycle, or null when {@code id} is a plain id or the cycle is empty. */
    @Nullable
    public static CycleTexture of(String id) {
        // Plain ids and empty cycles give null, so callers fall back to another texture.
        if (!id.startsWith("#")) return null;
        List<ItemStack> stacks = Cycle.stacks(id, 1);
        return stacks.isEmpty() ? null : new CycleTexture(stacks.stream()
                .map(stack -> (IGuiTexture) new ItemStackTexture(stack))
                .toArray(IGuiTexture[]::new));
    }
}
