// Stand-in for Minecraft's loot context.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public class LootContext {
    private LootContext() {
    }

    public static class Builder {
        /**
         * Ignores the params, unlike Minecraft's builder, which keeps them.
         */
        public Builder(LootParams params) {
        }

        public LootContext create(Optional<Identifier> randomSequence) {
            return new LootContext();
        }
    }
}
