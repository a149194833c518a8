package com.lowdragmc.lowdraglib2.uitest;

import dev.pellatec.kubejsstudio.Play;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A recording from the start: its take goes through ffmpeg and its files land under the game directory. */
class UITestRecordingTest {

    @Test
    void videoClockRecordsItsTake(@TempDir Path gameDir) throws Exception {
        Play.boot(gameDir);
        String out = Play.in("uitest video_clock");
        Play.assertHas(out, "ffmpeg exited with 0", "uitest video_clock: passed");
        Path dir = gameDir.resolve("ldlib2-uitest/video_clock");
        assertTrue(Files.size(dir.resolve("clock.mp4")) > 0, out);
        assertTrue(Files.readString(dir.resolve("clock.timeline.json")).contains("\"fps\": 30"), out);
    }
}
