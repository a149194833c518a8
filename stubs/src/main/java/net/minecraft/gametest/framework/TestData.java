// Stand-in for Minecraft's game test data: the environment, structure, tick limit and placement of a test.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;

public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks, int setupTicks,
        boolean required, Rotation rotation) {
}
