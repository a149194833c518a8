// Stand-in for Minecraft's loot parameters: the level, the values a roll can read, and luck.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;

public class LootParams {
    private LootParams(ServerLevel level, Map<ContextKey<?>, Object> params, float luck) {
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        public Builder withLuck(float value) {
            this.luck = value;
            return this;
        }

        public LootParams create(String paramSet) {
            return new LootParams(level, params, luck);
        }
    }
}
