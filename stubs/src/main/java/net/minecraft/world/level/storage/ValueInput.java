// Stand-in for the game's reader of saved data: values and child entries by key.
package net.minecraft.world.level.storage;

import java.util.List;
import java.util.Optional;

public interface ValueInput {
    Optional<String> getString(String key);

    /** The entries of the list of compound values under {@code key}, none when it is absent. */
    List<ValueInput> childrenListOrEmpty(String key);
}
