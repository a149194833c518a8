package com.lowdragmc.lowdraglib2.uitest.record;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules a take's framing, caption tracks and key row follow. */
class RecordRulesTest {
    private static final long MS = 1_000_000L;

    @Test
    void framing() {
        var options = new TakeOptions().padding(10).scale(0.5f);
        // padded, and kept on a 400x200 screen
        assertArrayEquals(new float[]{0, 20, 120, 60}, Framing.region(options, new float[]{5, 30, 100, 40}, 400, 200));
        // a fixed 16:9 size widens a square target about its centre
        assertArrayEquals(new float[]{0, 0, 160, 90}, Framing.region(new TakeOptions().size(1920, 1080), new float[]{0, 0, 90, 90}, 400, 200),
                "widened about its centre, then moved onto the screen");
        // odd pixel sizes round down to even; under 2 pixels there is nothing to record
        assertArrayEquals(new int[]{306, 10}, Framing.outputSize(options, new float[]{0, 0, 205, 7}, 3));
        assertNull(Framing.outputSize(options, new float[]{0, 0, 205, 1}, 3));
        assertArrayEquals(new int[]{1920, 1080}, Framing.outputSize(new TakeOptions().size(1921, 1080), new float[]{0, 0, 1, 1}, 1),
                "a fixed size wins, made even");
        // a zoom keeps the aspect, reserves the foot and never leaves the screen
        float[] zoom = Framing.zoom(new float[]{380, 10, 20, 10}, 0, true, 2, 400, 200);
        assertEquals(2, zoom[2] / zoom[3], 1e-4);
        assertTrue(zoom[0] + zoom[2] <= 400 && zoom[3] > 10 + Framing.keyHeight(10) * 2);
        assertEquals(8, Framing.keyHeight(20));
        assertEquals(54, Framing.keyHeight(1080));
    }

    @Test
    void captions() {
        var captions = new Captions();
        captions.caption("en", "Gone", 0);
        captions.caption("en", "Hello", 0);
        captions.caption("en", "", 1.5);
        captions.caption("zh", "你好", 1);
        captions.caption("de", "", 1);
        var vtt = captions.toVtt(75.5);
        assertEquals(List.of("en", "zh"), List.copyOf(vtt.keySet()), "a track with no shown cue writes no file");
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:01.500\nHello\n", vtt.get("en"));
        assertEquals("WEBVTT\n\n00:00:01.000 --> 00:01:15.500\n你好\n", vtt.get("zh"));
    }

    @Test
    void keyRow() {
        var keys = new KeyDisplay();
        keys.keyDown(225, 0);            // shift alone shows nothing
        keys.keyDown(4, 0);              // shift+A types, so the character shows instead
        keys.charTyped('A', 0);
        keys.keyUp(225);
        keys.charTyped('b', 500 * MS);   // joins the typed pill
        keys.keyDown(224, 600 * MS);
        keys.keyDown(4, 600 * MS);       // ctrl+A is a chord
        keys.mouseDown(0, 700 * MS);     // ctrl still held
        keys.keyUp(224);
        keys.mouseDown(1, 800 * MS);
        keys.scroll(1, 900 * MS);
        keys.scroll(2, 950 * MS);        // the same direction refreshes its pill
        keys.keyDown(40, 1000 * MS);
        keys.charTyped('c', 2000 * MS);  // too late to join: a new pill
        var shown = keys.visible(2000 * MS);
        // seven pills, of which the newest six show
        assertEquals(List.of("Ctrl+A", "Ctrl+Click", "Right click", "Scroll ↑", "Enter", "c"),
                shown.stream().map(KeyDisplay.Key::text).toList());
        var last = shown.getLast();
        assertTrue(Float.isNaN(last.x));
        assertEquals(0, last.appear(2000 * MS));
        assertEquals(1, last.appear(2150 * MS));
        assertEquals(1, last.alpha(3500 * MS));
        assertEquals(0.5f, last.alpha(3700 * MS), 1e-4);
        assertFalse(keys.visible(3900 * MS).contains(last), "a faded pill is forgotten");
    }
}
