// Stand-in for Minecraft's game test environment: what is set up in the level before a test and torn down after.
package net.minecraft.gametest.framework;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;

public interface TestEnvironmentDefinition<SavedDataType> {
    SavedDataType setup(ServerLevel level);

    default void teardown(ServerLevel level, SavedDataType saved) {
    }

    /** Every one of the environments, set up in order. */
    record AllOf(List<Holder<TestEnvironmentDefinition<?>>> definitions) implements TestEnvironmentDefinition<Object> {
        @SafeVarargs
        public AllOf(Holder<TestEnvironmentDefinition<?>>... definitions) {
            this(List.of(definitions));
        }

        @Override
        public Object setup(ServerLevel level) {
            return definitions.stream().map(d -> d.value().setup(level)).toList();
        }
    }
}
