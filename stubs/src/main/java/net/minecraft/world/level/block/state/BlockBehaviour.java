// Stand-in for Minecraft's block behaviour base: the properties every block is built from.
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        float friction = 0.6F;
        int lightEmission;
        boolean requiresCorrectToolForDrops;
        @Nullable
        ResourceKey<Block> id;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> key) {
            this.id = key;
            return this;
        }

        public Properties strength(float destroy, float resistance) {
            this.destroyTime = destroy;
            this.explosionResistance = Math.max(0.0F, resistance);
            return this;
        }

        public Properties strength(float both) {
            return strength(both, both);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties destroyTime(float value) {
            this.destroyTime = value;
            return this;
        }

        public Properties friction(float value) {
            this.friction = value;
            return this;
        }

        /**
         * This stub takes one fixed light level, where the game takes a function from the block
         * state to its light level.
         */
        public Properties lightLevel(int level) {
            this.lightEmission = level;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public float explosionResistance() {
            return explosionResistance;
        }

        public float friction() {
            return friction;
        }

        public int lightEmission() {
            return lightEmission;
        }

        public boolean requiresTool() {
            return requiresCorrectToolForDrops;
        }

        @Nullable
        public ResourceKey<Block> id() {
            return id;
        }
    }
}
