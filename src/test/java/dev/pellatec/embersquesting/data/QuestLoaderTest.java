/*
 * Checks how the loader and validator treat a quest tree: a file that fails to parse is skipped,
 * and the files that load are still checked. Each test writes JSON into its own temporary config
 * folder and loads it with QuestLoader.loadLabeled. assertProblem then looks in the book's problem
 * list for a message tied to a file. The final count makes sure each fault is reported once and
 * nothing else is.
 */
package dev.pellatec.embersquesting.data;

import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The loader's and validator's rules on a quest tree in the config folder. */
class QuestLoaderTest {
    /**
     * Not static, so each test gets a fresh config folder.
     */
    @TempDir
    Path config;

    private void write(String path, String json) throws IOException {
        Path file = config.resolve("embersquesting").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /**
     * Matches the file by path suffix and the message by substring, so the temporary folder's path
     * does not matter. On failure, the message lists every problem found.
     */
    private static void assertProblem(QuestBook book, String file, String message) {
        assertTrue(book.problems().stream().anyMatch(p -> p.file().endsWith(file) && p.message().contains(message)),
                "no '" + message + "' in " + file + ": " + book.problems());
    }

    @Test
    void brokenFilesAreSkippedAndTheRestIsCheckedAndReported() throws IOException {
        write("main/intro/chapter.json", "{\"title\": \"Intro\"}");
        write("main/intro/start.json", "{\"title\": \"Start\", \"tasks\": [{\"type\": \"checkmark\"}]}");
        // Truncated JSON, so this file fails to parse.
        write("main/intro/broken.json", "{\"title\": \"Broken\",");
        // After has one good dependency, one on the broken file, one on nothing, and a misspelled
        // field: three faults in one file.
        write("main/intro/after.json", "{\"title\": \"After\", \"deps\": {\"all\": [\"start\", \"broken\", \"nowhere\"]},"
                + " \"sequentail\": true}");
        // a needs b and b needs a. One uses all and the other any, and together they still form a
        // cycle.
        write("main/intro/a.json", "{\"title\": \"A\", \"deps\": {\"all\": [\"b\"]}}");
        write("main/intro/b.json", "{\"title\": \"B\", \"deps\": {\"any\": [\"a\"]}}");
        // The explicit id field gives this file the id start, which the file start.json already
        // holds.
        write("main/intro/twin.json", "{\"id\": \"start\", \"title\": \"Twin\"}");

        QuestBook book = QuestLoader.loadLabeled(config, new MultiPackResourceManager("data")).book();

        // The broken file is left out, named by where it is; the rest loads.
        assertProblem(book, "main/intro/broken.json", "Broken JSON");
        assertNull(book.quest("intro/broken"));
        assertNotNull(book.quest("intro/after"));
        assertProblem(book, "main/intro/after.json", "Depends on intro/broken, which failed to load");
        assertProblem(book, "main/intro/after.json", "Unknown dependency intro/nowhere");
        assertProblem(book, "main/intro/after.json", "Unknown field sequentail (did you mean sequential?)");
        // Bare refs are resolved within the chapter, so the cycle is found across the two files.
        assertProblem(book, ".json", "Dependency cycle intro/a -> intro/b -> intro/a");
        // The second quest claiming an id is left out; the first keeps it.
        assertProblem(book, "main/intro/twin.json", "Quest id intro/start is already used by");
        assertEquals("Start", book.quest("intro/start").title());
        List<Problem> problems = book.problems();
        // Six problems in total: broken JSON, failed dependency, unknown dependency, unknown
        // field, cycle and duplicate id. An extra or repeated report would change the count.
        assertEquals(6, problems.size(), problems.toString());
    }
}
