// Stand-in for the game's advancement: how it shows in the advancement screen, if it shows, and the names of its criteria.
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;

public record Advancement(Optional<DisplayInfo> display, List<String> criteria) {
}
