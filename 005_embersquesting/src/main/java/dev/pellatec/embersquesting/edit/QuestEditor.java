/*
 * Runs the server side of quest editing. mode checks the gamemaster permission only when turning
 * editing on, records the choice in Editors, resyncs the player's book and sends templates; apply
 * and saveTemplate both refuse players not in Editors. apply runs a batch of EditOps in order
 * against copies of the current chapter and quest maps, writing files through QuestFiles, then
 * reloads the book from disk and answers with an S2CEditResultPayload tagged with the batch id.
 * saveTemplate writes template files under Templates.root, then reloads the templates and sends
 * them out.
 */
package dev.pellatec.embersquesting.edit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.net.C2SEditPayload;
import dev.pellatec.embersquesting.net.C2SSaveTemplatePayload;
import dev.pellatec.embersquesting.net.S2CEditResultPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.server.Refusal;
import dev.pellatec.embersquesting.server.ServerQuests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.jetbrains.annotations.Nullable;

/**
 * The server side of the editor: who is editing, applying an editor's batch of changes to the
 * quest files and reloading, and saving templates. Only gamemasters may edit.
 */
public final class QuestEditor {
    /** Template names become file names. */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_.-]+");

    private QuestEditor() {
    }

    /** Turns editor mode on or off; the player gets the book as an editor or as a player sees it. */
    public static void mode(ServerPlayer player, boolean enabled) {
        // Only switching on needs the permission, so any player may always leave editor mode.
        if (enabled && !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            Refusal.ADMIN_ONLY.tell(player);
            return;
        }
        Editors.set(player.getUUID(), enabled);
        // The sync follows the change in Editors so the player receives the view for the new mode.
        ServerQuests.sync(player);
        if (enabled) {
            // Templates go only to players entering the mode.
            NetworkHelper.getInstance().sendToPlayer(player, Templates.payload());
        }
    }

    /** Writes the batch into the quest files and reloads; the editor is told how it went. */
    public static void apply(ServerPlayer player, C2SEditPayload payload) {
        if (!Editors.isEditor(player)) {
            reply(player, payload.id(), false, "not_editor");
            return;
        }
        Path config = PlatformHelper.getInstance().getConfigDir();
        QuestBook book = ServerQuests.book();
        // Chapters and quests this batch wrote, so later ops in it see them.
        Map<String, Chapter> chapters = new HashMap<>(book.chapters());
        Map<String, Quest> quests = new HashMap<>(book.quests());
        String failure = null;
        try {
            // Ops run in order and stop at the first throw; files written by earlier ops stay on
            // disk, since nothing here undoes them.
            for (EditOp op : payload.ops()) {
                apply(config, op, chapters, quests);
            }
        } catch (IOException | IllegalArgumentException e) {
            failure = e.getMessage();
        }
        // Whatever was written is read back, so the book matches the files even after a failure.
        MinecraftServer server = player.level().getServer();
        // The returned book's problems list decides whether a successful reply carries a summary.
        QuestBook loaded = ServerQuests.reload(server, server.getServerResources().resourceManager());
        if (failure != null) {
            reply(player, payload.id(), false, failure);
        } else {
            // The reload's summary goes with it when it found problems, which the editor then shows.
            reply(player, payload.id(), true, loaded.problems().isEmpty() ? "" : ServerQuests.summary(loaded).getString());
        }
    }

    /**
     * Applies one op to disk and mirrors it in the batch's maps; an unknown chapter or quest
     * throws IllegalArgumentException, which ends the batch.
     */
    private static void apply(Path config, EditOp op, Map<String, Chapter> chapters, Map<String, Quest> quests)
            throws IOException {
        switch (op) {
            case EditOp.PutQuest put -> {
                Quest quest = put.quest();
                Chapter chapter = chapters.get(quest.chapter());
                if (chapter == null) {
                    throw new IllegalArgumentException("Unknown chapter " + quest.chapter());
                }
                // A quest already known is first deleted from its old chapter's folder, so moving
                // it to another chapter leaves no stale copy there.
                Quest old = quests.get(quest.id());
                if (old != null) {
                    delete(config, chapters, old);
                }
                // The file is named by the id's last part, e.g. id "intro/start" is written as
                // start.json in the chapter's book folder.
                QuestFiles.writeQuest(config, QuestFiles.book(chapter), quest);
                quests.put(quest.id(), quest);
            }
            case EditOp.DeleteQuest delete -> {
                // Removing from the map first means later ops in the same batch no longer find the
                // quest.
                Quest old = quests.remove(delete.id());
                if (old == null) {
                    throw new IllegalArgumentException("Unknown quest " + delete.id());
                }
                delete(config, chapters, old);
            }
            case EditOp.PutChapter put -> {
                QuestFiles.writeChapter(config, put.chapter());
                chapters.put(put.chapter().id(), put.chapter());
            }
            case EditOp.DeleteChapter delete -> {
                // Removing from the map doubles as the existence check.
                if (chapters.remove(delete.id()) == null) {
                    throw new IllegalArgumentException("Unknown chapter " + delete.id());
                }
                QuestFiles.deleteChapter(config, delete.id());
                // The folder deletion already took the quest files; this keeps the batch's map in
                // step so later ops don't see them.
                quests.values().removeIf(quest -> quest.chapter().equals(delete.id()));
            }
            case EditOp.SetRoute route -> {
                Quest quest = quests.get(route.questId());
                if (quest == null) {
                    throw new IllegalArgumentException("Unknown quest " + route.questId());
                }
                // Goes through PutQuest so the changed quest is rewritten the same way, including
                // deletion of its current file.
                apply(config, new EditOp.PutQuest(quest.withRoute(route.dep(), route.route())), chapters, quests);
            }
            // Tables are not tracked in the batch's maps; they are only written.
            case EditOp.PutTable put -> QuestFiles.writeTable(config, put.table());
            case EditOp.PutBook put -> {
                // Two levels above the main book's book.json is the quest tree's root folder,
                // where every book has its folder.
                Path books = QuestFiles.bookFile(config).getParent().getParent().normalize();
                Path folder = books.resolve(put.id()).normalize();
                // Rejects ids that normalize outside the root or to the root itself, e.g. "../x"
                // or "."; an id such as "a/b" resolves inside and is accepted.
                if (!folder.startsWith(books) || folder.equals(books)) {
                    throw new IllegalArgumentException("Bad book id " + put.id());
                }
                QuestFiles.write(folder.resolve("book.json"), Book.CODEC, put.book());
            }
        }
    }

    /** Deletes the file a quest was read from: the one in its chapter folder whose id is the quest's. */
    private static void delete(Path config, Map<String, Chapter> chapters, Quest quest) throws IOException {
        // Without the chapter in the batch's map there is no folder to search, so nothing is
        // deleted.
        Chapter chapter = chapters.get(quest.chapter());
        if (chapter == null) {
            return;
        }
        Path folder = QuestFiles.chapterFile(config, QuestFiles.book(chapter), chapter.id()).getParent();
        // The file is matched by the id read from each file, since a file's name need not match
        // its quest's id.
        Path file = file(folder, quest);
        if (file != null) {
            Files.delete(file);
        }
    }

    @Nullable
    private static Path file(Path folder, Quest quest) throws IOException {
        // A missing folder means there is no file to delete.
        if (!Files.isDirectory(folder)) {
            return null;
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted by path, so when two files yield the same id the same one is always picked.
            for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                String name = file.getFileName().toString();
                // chapter.json holds the chapter's settings and is never taken for a quest.
                if (!name.equals("chapter.json") && quest.id().equals(id(file, quest.chapter()))) {
                    return file;
                }
            }
        }
        return null;
    }

    /** The id the quest tree's reader gives a quest file in the chapter's folder. */
    private static String id(Path file, String chapter) {
        String stem = file.getFileName().toString();
        // For chapter "intro" and file "start.json" the fallback is "intro/start".
        String fallback = chapter + "/" + stem.substring(0, stem.length() - ".json".length());
        try {
            // JSON whose top level is not an object also falls back to the name-based id.
            if (JsonParser.parseString(Files.readString(file)) instanceof JsonObject json) {
                // The folder's chapter is supplied when the file leaves it out, before questId
                // derives the id.
                if (!json.has("chapter")) {
                    json.addProperty("chapter", chapter);
                }
                return QuestLoader.questId(json, fallback);
            }
        } catch (IOException | RuntimeException e) {
            // A file that does not read is known by its name, as the reader reports it.
        }
        return fallback;
    }

    /** Saves a quest or chapter template and sends the editors the new set. */
    public static void saveTemplate(ServerPlayer player, C2SSaveTemplatePayload payload) {
        if (!Editors.isEditor(player)) {
            Refusal.ADMIN_ONLY.tell(player);
            return;
        }
        // An empty name falls back to the chapter's id, or else to the last part of the first
        // quest's id; with neither it stays empty and fails the check below.
        String name = payload.name().isEmpty() ? payload.chapter().map(Templates::name)
                .orElse(payload.quests().isEmpty() ? "" : Templates.name(payload.quests().getFirst())) : payload.name();
        // The name must match NAME because it becomes a file or folder name, and a quest template
        // without a chapter must hold exactly one quest.
        if (!NAME.matcher(name).matches() || payload.chapter().isEmpty() && payload.quests().size() != 1) {
            reply(player, -1, false, "bad_template");
            return;
        }
        Path config = PlatformHelper.getInstance().getConfigDir();
        Path root = Templates.root(config);
        try {
            Optional<Chapter> chapter = payload.chapter();
            if (chapter.isPresent()) {
                // A chapter template becomes a folder with chapter.json and each quest beside it,
                // named by the last part of its id.
                Path folder = root.resolve("chapters").resolve(name);
                QuestFiles.write(folder.resolve("chapter.json"), Chapter.CODEC, chapter.get());
                for (Quest quest : payload.quests()) {
                    QuestFiles.write(folder.resolve(Templates.name(quest) + ".json"), Quest.CODEC, quest);
                }
            } else {
                QuestFiles.write(root.resolve("quests").resolve(name + ".json"), Quest.CODEC, payload.quests().getFirst());
            }
        } catch (IOException e) {
            reply(player, -1, false, e.getMessage());
            return;
        }
        // Reloaded from disk after writing, so what is sent out is what the files now hold.
        Templates.load(config);
        ServerQuests.sendTemplates(player.level().getServer());
    }

    /**
     * Every reply from this class takes this route, carrying the id, success flag and message.
     */
    private static void reply(ServerPlayer player, int id, boolean ok, String message) {
        NetworkHelper.getInstance().sendToPlayer(player, new S2CEditResultPayload(id, ok, message));
    }
}
