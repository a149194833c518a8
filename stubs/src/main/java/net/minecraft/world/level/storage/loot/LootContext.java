// Stand-in for Minecraft's loot context: the parameters one roll or check reads.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public class LootContext {
    private LootContext(LootParams params) {
    }

    public static class Builder {
        private final LootParams params;

        public Builder(LootParams params) {
            this.params = params;
        }

        public LootContext create(Optional<Identifier> randomSequence) {
            return new LootContext(params);
        }
    }
}
