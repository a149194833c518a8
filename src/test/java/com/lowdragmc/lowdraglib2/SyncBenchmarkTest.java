/*
 * Turns on the sync benchmark through system properties, boots a game into a fresh directory and
 * runs the gametest command. It then checks that each of the four benchmark tests passed and that
 * the Markdown report under the game directory has its four sections. The properties are set
 * before the boot.
 */
package com.lowdragmc.lowdraglib2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The sync benchmark, run from the start's {@code gametest} line behind its property, with a few holders. */
class SyncBenchmarkTest {
    @Test
    void eachBatchWritesItsSectionOfTheReport(@TempDir Path gameDir) throws IOException {
        System.setProperty("ldlib2.syncBench", "true");
        // This count is echoed in the report as "20 holders per profile", which the micro section
        // check expects; changing one means changing the other.
        System.setProperty("ldlib2.syncBench.holders", "20");
        String out = Main.boot(gameDir).input("gametest");
        for (String bench : new String[] {"change_detection_and_sending", "live_block_entities", "async_attach_and_detach", "wire_size"}) {
            assertTrue(out.contains("[gametest] ldlib2:sync_bench_" + bench + ": passed"), out);
        }

        String report = Files.readString(gameDir.resolve("ldlib2-syncbench/report.md"));
        // The micro table has a row for each of the 11 profiles, idle and active, measured with this run's holders.
        assertTrue(report.contains("## Micro: one sync period per holder") && report.contains("20 holders per profile"), report);
        // The pattern matches table rows whose first cell does not start with - or |, which skips
        // the separator row, and whose second cell is idle or active: 11 profiles times 2 states
        // gives 22.
        assertEquals(22, report.lines().filter(line -> line.matches("\\| [^-|].* \\| (idle|active) \\|.*")).count(), report);
        assertTrue(report.contains("## Macro: live block entities with the async thread")
                && report.contains("- 2048 block entities in a 16x8x16 block"), report);
        assertTrue(report.contains("## Lifecycle: attaching to and detaching from the async thread")
                && report.contains("- 20000 holders: attach"), report);
        assertTrue(report.contains("## Wire size of sync packets"), report);
        // The wire size section must hold six lines of the form "- N updates in a chunk, ...".
        assertEquals(6, report.lines().filter(line -> line.matches("- \\d+ updates in a chunk, .*")).count(), report);
    }
}
