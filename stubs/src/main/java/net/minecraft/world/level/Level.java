// Stand-in for Minecraft's level: a world with its registries and fuel values.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.FuelValues;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    private long gameTime;

    protected Level(RegistryAccess registryAccess, boolean isClientSide) {
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    /** The stand-in world has one level, the overworld. */
    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    /** Ticks the level has run. */
    public long getGameTime() {
        return gameTime;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Read from the current item tags, so a data reload shows at once. */
    public FuelValues fuelValues() {
        return FuelValues.vanillaBurnTimes();
    }
}
