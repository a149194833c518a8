package dev.pellatec.embersquesting.progress;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.Map;
import java.util.UUID;

/**
 * Fits stored progress to a newly loaded book. When a quest's task list changed, each record
 * keeps the progress of the tasks that stayed the same at the same place and starts the others
 * over; records of quests that are gone are kept, in case the quest comes back.
 */
public final class ReloadRules {
    private ReloadRules() {
    }

    public static void apply(ProgressStore store, QuestBook book) {
        for (Quest quest : book.quests().values()) {
            String signature = quest.taskSignature();
            String before = store.signatures.put(quest.id(), signature);
            // A quest seen for the first time only has its signature noted.
            boolean changed = before != null && !before.equals(signature);
            JsonArray old = changed ? JsonParser.parseString(before).getAsJsonArray() : null;
            JsonArray now = changed ? JsonParser.parseString(signature).getAsJsonArray() : null;
            for (Map.Entry<UUID, OwnerProgress> owner : store.owners().entrySet()) {
                QuestProgress progress = owner.getValue().get(quest.id());
                if (progress == null || !changed && progress.tasks.length == quest.tasks().size()) {
                    continue;
                }
                long[] fitted = new long[quest.tasks().size()];
                for (int i = 0; i < fitted.length && i < progress.tasks.length; i++) {
                    // With no signature change only the length differs, so every kept slot stays.
                    boolean same = !changed || i < old.size() && old.get(i).equals(now.get(i));
                    fitted[i] = same ? Math.min(progress.tasks[i], quest.tasks().get(i).target()) : 0;
                }
                progress.tasks = fitted;
                store.markDirty(owner.getKey(), quest.id());
            }
            if (changed) {
                store.setDirty();
            }
        }
    }
}
