/*
 * Records two takes of a small counter panel, then reads back the files the recorder wrote for
 * them. The first take asks for a padded, half-scale region at 30 fps with a poster and burned
 * English captions, and drives captions in two languages, a spotlight, a click and a zoom. The
 * second take asks only for a click, with the poster turned off. The panel width is stored in the
 * test context before the takes, so checkFramed can derive the expected video width from it. Every
 * file is looked up under the shared directory that dir resolves, named after its take.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIRecording;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;

/// The recorder's outputs, each written where it was asked for.
///
/// This recording asks for each output its own way, then reads the files back: the video's
/// size, the caption track in its language, the timeline's events in time order, and a poster
/// that exists only when it was asked for.
@LDLRegisterClient(name = "recorder_outputs", group = "ldlib2", registry = "ldlib2:ui_recording", environment = RegistrationEnvironment.DEV_ONLY)
public class RecorderOutputsRecording implements UIRecording {
    /**
     * Padding in GUI units around the panel region of the framed take. checkFramed adds it on both
     * sides when it derives the expected width, so the two uses must stay in step.
     */
    private static final float PADDING = 12;

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("selfcheck").requiresWorld(true);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // Each take clicks the button once, so the counter must read 2 after both takes.
        s.openModularUI("a panel", RecorderOutputsRecording::ui)
                .awaitScreen(ModularUIScreen.class).awaitModularUI()
                .awaitElement("#press")
                .step("remember the panel's width", ctx -> ctx.put("panelWidth", ctx.el("#panel").bounds().width()))

                .take("framed", o -> o.region("#panel").padding(PADDING).scale(0.5f).fps(30)
                                .poster(500).burnCaptions("en"),
                        t -> t.caption("Hello")
                                .caption("zh", "你好")
                                .spotlight("#press").click("#press").clearSpotlight()
                                .caption("")
                                .zoom("#press", 300).zoomOut(300)
                                .hold(300))

                .take("second", o -> o.noPoster(),
                        t -> t.click("#press").hold(200))
                .checkTextContains("#count", "2")
                .step("the framed take wrote everything it was asked to", RecorderOutputsRecording::checkFramed)
                .step("the second take recorded too, without a poster", ctx -> {
                    var dir = dir(ctx);
                    // size gives 0 for a missing file as well as an empty one, so this one check
                    // covers both.
                    ctx.check("second.mp4 is not empty", size(dir.resolve("second.mp4")) > 0);
                    // The second take set noPoster and gave no captions, so neither its png nor an
                    // English track may exist.
                    ctx.check("no poster was asked for", !Files.exists(dir.resolve("second.png")));
                    ctx.check("no captions were given", !Files.exists(dir.resolve("second.en.vtt")));
                })
                .closeScreen();
    }

    /**
     * Reads back every output of the framed take. Any IOException from reading a file is rethrown
     * unchecked, which fails the step.
     */
    private static void checkFramed(TestContext ctx) {
        try {
            var dir = dir(ctx);
            ctx.check("framed.mp4 is not empty", size(dir.resolve("framed.mp4")) > 0);

            var poster = dir.resolve("framed.png");
            ctx.require("the poster exists", Files.exists(poster));
            var bytes = Files.readAllBytes(poster);
            // Read the IHDR width/height straight from the PNG header.
            var header = ByteBuffer.wrap(bytes, 16, 8);
            // The 8-byte PNG signature plus the IHDR chunk's 4-byte length and 4-byte type put the
            // width at offset 16 and the height at 20. Both are big-endian, which is ByteBuffer's
            // default order.
            int w = header.getInt(), h = header.getInt();
            // Converts GUI units to pixels.
            double guiScale = ctx.mc().getWindow().getGuiScale();
            // The region is the padded panel, captured at the take's scale and rounded down to an
            // even width.
            int expectedW = ((int) (((float) ctx.get("panelWidth") + PADDING * 2) * guiScale * 0.5)) & ~1;
            // For example, if the panel measures 180 units, adding 24 of padding gives 204; at GUI
            // scale 2 that is 408 pixels, and half scale gives 204. The & ~1 clears the low bit,
            // so 204 stays, while 205 would become 204.
            ctx.check("the video is the padded panel at half scale",
                    w == expectedW, expectedW, w);
            // The height is only checked for evenness, not against a value.
            ctx.check("both sides are even", w % 2 == 0 && h % 2 == 0, "even", w + "x" + h);

            var en = Files.readString(dir.resolve("framed.en.vtt"), StandardCharsets.UTF_8);
            // Each caption language gets its own track, named take.language.vtt.
            var zh = Files.readString(dir.resolve("framed.zh.vtt"), StandardCharsets.UTF_8);
            // The newlines on both sides require the cue text to sit alone on its line.
            ctx.check("the English track has its cue",
                    en.startsWith("WEBVTT") && en.contains("\nHello\n"));
            ctx.check("the Chinese track has its cue", zh.contains("\n你好\n"));

            var timeline = JsonParser.parseString(
                    Files.readString(dir.resolve("framed.timeline.json"))).getAsJsonObject();
            // Must match the fps(30) the framed take asked for.
            ctx.check("the timeline records the take's frame rate",
                    timeline.get("fps").getAsInt() == 30);
            var types = new HashSet<String>();
            // Starts at 0, so a negative first time also counts as out of order.
            double last = 0;
            boolean ordered = true;
            for (var e : timeline.getAsJsonArray("events")) {
                var event = e.getAsJsonObject();
                types.add(event.get("type").getAsString());
                double t = event.get("t").getAsDouble();
                // The result is ANDed in, so a single backwards step keeps it false for the rest
                // of the loop.
                ordered &= t >= last;
                last = t;
            }
            ctx.log("timeline event types: " + types);
            ctx.check("events are in time order", ordered);
            // These are the kinds the take's actions should produce; press and release both come
            // from the single click.
            for (var type : new String[]{"step", "caption", "spotlight", "press", "release", "zoom"}) {
                ctx.check("the timeline has a " + type + " event", types.contains(type));
            }
            // The zoom, the zoom-out and the hold ask for 300 ms each, which gives the 0.9 s
            // floor.
            ctx.check("the take lasted as long as its steps",
                    timeline.get("seconds").getAsDouble() > 0.9);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Both takes and all the checks resolve their files in this one directory.
     */
    private static Path dir(TestContext ctx) {
        return ctx.outDir().resolve("recorder_outputs");
    }

    /**
     * Returns 0 for a missing or unreadable file, so a check fails instead of throwing.
     */
    private static long size(Path file) {
        try {
            return Files.exists(file) ? Files.size(file) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The count label starts at "0" and the button adds one to it per click.
     */
    private static ModularUI ui(TestContext ctx) {
        var count = new Label();
        count.setId("count");
        count.setText("0");

        var press = new Button();
        press.setId("press");
        press.setText("Press");
        // parseInt is fed only text this handler wrote, or the initial "0".
        press.setOnClick(e -> count.setText(
                String.valueOf(Integer.parseInt(count.getText().getString()) + 1)));

        var panel = new UIElement().setId("panel").addClass("panel_bg");
        // The fixed width of 180 is what panelWidth is expected to read back.
        panel.layout(l -> l.paddingAll(10).gapAll(8).width(180));
        panel.addChildren(new Label().setText("Recorder check"), press, count);

        // The root fills the screen and centres the panel.
        var root = new UIElement();
        root.layout(l -> l.widthPercent(100).heightPercent(100)
                .alignItems(AlignItems.CENTER).justifyContent(AlignContent.CENTER));
        root.addChild(panel);

        return new ModularUI(
                UI.of(root, StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.GDP)),
                ctx.player());
    }
}
