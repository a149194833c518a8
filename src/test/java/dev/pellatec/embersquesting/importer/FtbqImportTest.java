package dev.pellatec.embersquesting.importer;

import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.KillTask;
import dev.pellatec.embersquesting.reward.TableReward;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An FTB Quests folder imported into the config tree, then loaded back. */
class FtbqImportTest {
    @TempDir
    Path dir;

    private Path write(String path, String snbt) throws IOException {
        Path file = dir.resolve("ftbquests").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, snbt);
        return file;
    }

    @Test
    void importedFolderLoadsWithItsDependenciesTasksAndTables() throws IOException {
        write("data.snbt", "{\n\tdefault_consume_items: false\n}\n");
        write("lang/en_us.snbt", "{\n\tquest.00000000000000A2.title: \"Slay\"\n}\n");
        write("reward_tables/loot.snbt", """
                {
                	id: "00000000000000F1"
                	title: "Loot"
                	rewards: [
                		{ item: "minecraft:apple", weight: 3.0f }
                		{ item: "minecraft:bread" }
                	]
                }
                """);
        write("chapters/getting_started.snbt", """
                {
                	id: "00000000000000C1"
                	title: "Getting Started"
                	quests: [
                		{
                			id: "00000000000000A1"
                			title: "Logs"
                			x: 0.0d
                			y: 0.0d
                			tasks: [{ id: "00000000000000B1", type: "item", item: "minecraft:oak_log", count: 4L }]
                			rewards: [{ type: "random", table_id: 241L }]
                		}
                		{
                			id: "00000000000000A2"
                			x: 2.0d
                			y: 0.0d
                			dependencies: ["00000000000000A1"]
                			tasks: [{ type: "kill", entity: "minecraft:zombie", value: 3L }]
                		}
                	]
                }
                """);
        write("chapters/broken.snbt", "{ id: \"00000000000000C2\" quests: [ }");

        FtbqImport.Result result = FtbqImport.read(dir.resolve("ftbquests"));
        assertTrue(result.report().stream().anyMatch(line -> line.startsWith("chapters/broken.snbt: skipped")),
                result.report().toString());
        Path config = dir.resolve("config");
        FtbqImport.Written written = FtbqImport.write(config, result, false);
        assertEquals(1, written.chapters(), written.lines().toString());
        assertEquals(2, written.quests());

        QuestBook book = QuestLoader.loadLabeled(config, new MultiPackResourceManager("data")).book();
        assertEquals(List.of(), book.problems());
        Quest logs = book.quest("getting_started/logs");
        Quest slay = book.quest("getting_started/slay");
        assertInstanceOf(ItemTask.class, logs.tasks().getFirst());
        assertEquals(4, logs.tasks().getFirst().target());
        assertEquals(List.of("getting_started/logs"), slay.deps().all());
        assertInstanceOf(KillTask.class, slay.tasks().getFirst());
        assertEquals(3, slay.tasks().getFirst().target());
        TableReward table = (TableReward) logs.rewards().getFirst().base();
        assertEquals(2, book.tables().get(table.table()).entries().size());
    }
}
