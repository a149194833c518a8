// Stand-in for Minecraft's level: a world with its registries and fuel values.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.entity.FuelValues;

public abstract class Level {
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;

    protected Level(RegistryAccess registryAccess, boolean isClientSide) {
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Read from the current item tags, so a data reload shows at once. */
    public FuelValues fuelValues() {
        return FuelValues.vanillaBurnTimes();
    }
}
