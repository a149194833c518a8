// Stand-in for the game's fluid state: the fluid a block holds, if any.
package net.minecraft.world.level.material;

public record FluidState(Fluid type) {
    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
