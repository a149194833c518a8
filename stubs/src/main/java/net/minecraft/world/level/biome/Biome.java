// Stand-in for the game's biome: a kind of area of the world, what falls from its sky and how warm it is.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final Precipitation precipitation;
    private final float temperature;

    public Biome(Precipitation precipitation, float temperature) {
        this.precipitation = precipitation;
        this.temperature = temperature;
    }

    /** Rain turns to snow where it is cold. */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (precipitation == Precipitation.NONE) {
            return Precipitation.NONE;
        }
        return temperature < 0.15f ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
