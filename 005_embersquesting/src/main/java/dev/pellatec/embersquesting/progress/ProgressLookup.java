package dev.pellatec.embersquesting.progress;

import dev.pellatec.embersquesting.quest.Quest;

import java.util.Set;

/** Which owner's progress counts for a quest, for one player, and the stages that player has. */
public interface ProgressLookup {
    OwnerProgress forQuest(Quest quest);

    Set<String> stages();

    /** Every quest from one owner's progress, with no stages. */
    static ProgressLookup of(OwnerProgress progress) {
        return new ProgressLookup() {
            @Override
            public OwnerProgress forQuest(Quest quest) {
                return progress;
            }

            @Override
            public Set<String> stages() {
                return Set.of();
            }
        };
    }
}
