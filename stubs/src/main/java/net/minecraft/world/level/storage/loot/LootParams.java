// Stand-in for Minecraft's loot parameters.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;

public class LootParams {
    private LootParams() {
    }

    public static class Builder {
        public Builder(ServerLevel level) {
        }

        /**
         * Drops the value; Minecraft's builder stores it.
         */
        public <T> Builder withParameter(ContextKey<T> key, T value) {
            return this;
        }

        public Builder withLuck(float value) {
            return this;
        }

        public LootParams create(String paramSet) {
            return new LootParams();
        }
    }
}
