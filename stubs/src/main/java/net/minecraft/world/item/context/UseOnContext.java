// Stand-in for Minecraft's use-on context: who used an item on which block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class UseOnContext {
    @Nullable
    private final Player player;
    private final BlockPos pos;

    /**
     * Drops the hand, whereas the game's context keeps it along with the item held in it.
     */
    public UseOnContext(@Nullable Player player, InteractionHand hand, BlockPos pos) {
        this.player = player;
        this.pos = pos;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    public BlockPos getClickedPos() {
        return pos;
    }

    public Level getLevel() {
        return player.level();
    }
}
