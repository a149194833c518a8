/*
 * Runs one three-second recording take over a panel whose two boxes are moved by a frame callback,
 * and checks that game time follows the video clock. A setup step registers the callback and
 * focuses a text field. Inside the take, mark stores the game clock, the wall clock, the video
 * frame count and the client and server tick counts in the test context. After the wait, measure
 * takes differences against those stored values. Game time must equal the frames rendered divided
 * by the recording fps to within a microsecond, and both tick counts must track 20 per second of
 * game time within a small slack.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIRecording;
import com.lowdragmc.lowdraglib2.uitest.record.VideoClock;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.TaffyPosition;

import net.minecraft.util.Util;

/// Game time inside a recording follows the rendered video frames, not the wall clock.
///
/// Over one clip this measures game time against the frames rendered, which should be exactly
/// `1 / fps` each, and the client and server ticks against game time.
@LDLRegisterClient(name = "video_clock", group = "ldlib2", registry = "ldlib2:ui_recording", environment = RegistrationEnvironment.DEV_ONLY)
public class VideoClockRecording implements UIRecording {

    /**
     * The boxes travel over TRACK_WIDTH - BOX, so with 320 and 16 their left edge runs from 0 to
     * 304 and never passes the track's end.
     */
    private static final int TRACK_WIDTH = 320;
    private static final int BOX = 16;
    /**
     * Three seconds of game time should bring about 60 client and 60 server ticks.
     */
    private static final long CLIP_MS = 3000;

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("selfcheck").requiresWorld(true);
    }

    @Override
    public void define(ScenarioBuilder s) {
        s.openModularUI("animated ui", VideoClockRecording::ui)
                .awaitScreen(ModularUIScreen.class).awaitModularUI()
                .awaitElement("#sweep")
                .step("drive the boxes from frame time", ctx -> {
                    // A frame callback moves the two boxes and updates the readout.
                    var sweep = ctx.el("#sweep").element();
                    var bounce = ctx.el("#bounce").element();
                    var readout = (Label) ctx.el("#readout").element();
                    var player = ctx.requirePlayer();
                    var server = ctx.requireServer();
                    // The callback is given the frame time in nanoseconds.
                    ctx.requireUI().addFrameCallback(nanos -> {
                        double seconds = nanos / 1.0e9;
                        // seconds / 2 % 1 makes a two-second sawtooth; for example, at 3 s it
                        // gives 0.5, so the box sits at 152.
                        float sweepX = (float) ((seconds / 2.0 % 1) * (TRACK_WIDTH - BOX));
                        // The sine has a two-second period: at 0.5 s it reaches 304, and at 1.5 s
                        // it reaches 0.
                        float bounceX = (float) ((0.5 + 0.5 * Math.sin(seconds * Math.PI)) * (TRACK_WIDTH - BOX));
                        sweep.getLayout().left(sweepX);
                        bounce.getLayout().left(bounceX);
                        readout.setText("client tick %d  server tick %d  frame %d".formatted(
                                player.tickCount, server.getTickCount(), VideoClock.frames()));
                    });
                    // A focused field shows its caret, so its blink is captured in the clip.
                    ctx.requireUI().requestFocus(ctx.el("#caret").element());
                })

                .take("clock", take -> take
                        .step("mark", VideoClockRecording::mark)
                        .waitMs(CLIP_MS)
                        .step("measure", VideoClockRecording::measure))
                .closeScreen();
    }

    /**
     * Must run before measure in the same context, which reads these keys back with the same
     * casts.
     */
    private static void mark(TestContext ctx) {
        ctx.put("nanos", Util.getNanos());
        ctx.put("wall", System.nanoTime());
        ctx.put("frames", VideoClock.frames());
        ctx.put("clientTicks", ctx.requirePlayer().tickCount);
        ctx.put("serverTicks", ctx.requireServer().getTickCount());
    }

    private static void measure(TestContext ctx) {
        // Game time elapsed, taken from the game's own nanosecond clock.
        double seconds = (Util.getNanos() - (long) ctx.get("nanos")) / 1.0e9;
        double wallSeconds = (System.nanoTime() - (long) ctx.get("wall")) / 1.0e9;
        int clientTicks = ctx.requirePlayer().tickCount - (int) ctx.get("clientTicks");
        int serverTicks = ctx.requireServer().getTickCount() - (int) ctx.get("serverTicks");

        // Logged rather than checked: the wall time depends on the host.
        ctx.log("%.3fs of game time in %.3fs wall; %d client ticks, %d server ticks"
                .formatted(seconds, wallSeconds, clientTicks, serverTicks));

        // For example, 90 frames at 30 fps gives an expected 3.0 s.
        long frames = VideoClock.frames() - (long) ctx.get("frames");
        double expectedSeconds = frames / (double) ctx.runner().recordSettings().fps();
        ctx.check("game time advanced exactly one video frame per rendered frame",
                Math.abs(seconds - expectedSeconds) < 1e-6, expectedSeconds, seconds);

        // For 3 s, 60 ticks are expected, so 58 to 62 passes; the server below gets one more tick
        // of slack.
        ctx.check("client ticked at 20 per second of game time",
                Math.abs(clientTicks - seconds * 20.0) <= 2,
                Math.round(seconds * 20.0), clientTicks);
        ctx.check("the integrated server ticked at 20 per second of game time",
                Math.abs(serverTicks - seconds * 20.0) <= 3,
                Math.round(seconds * 20.0), serverTicks);
    }

    private static ModularUI ui(TestContext ctx) {
        var track = new UIElement();
        // Three boxes tall, which holds the boxes at tops 0 and 32 with a gap between them.
        track.layout(l -> l.width(TRACK_WIDTH).height(BOX * 3));
        track.style(s -> s.backgroundTexture(new ColorRectTexture(0xFF202830)));
        // One box sweeps across the track, the other swings back and forth.
        track.addChildren(box("sweep", 0xFFE0A040, 0), box("bounce", 0xFF40A0E0, BOX * 2));

        // Focused later, so its caret blinks during the clip.
        var caret = new TextField();
        caret.setId("caret");
        caret.setText("the caret blinks once per second of video");
        caret.layout(l -> l.width(TRACK_WIDTH));

        var panel = new UIElement().addClass("panel_bg");
        panel.layout(l -> l.paddingAll(10).gapAll(8));
        panel.addChildren(track, caret, new Label().setId("readout"));

        var root = new UIElement();
        root.layout(l -> l.widthPercent(100).heightPercent(100)
                .alignItems(AlignItems.CENTER).justifyContent(AlignContent.CENTER));
        root.addChild(panel);

        return new ModularUI(
                UI.of(root, StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.GDP)),
                ctx.player());
    }

    /**
     * Absolute positioning takes the box out of the track's flow, so changing its left edge moves
     * only the box.
     */
    private static UIElement box(String id, int color, float top) {
        var box = new UIElement().setId(id);
        box.layout(l -> l.positionType(TaffyPosition.ABSOLUTE).top(top).left(0).width(BOX).height(BOX));
        box.style(s -> s.backgroundTexture(new ColorRectTexture(color)));
        return box;
    }
}
