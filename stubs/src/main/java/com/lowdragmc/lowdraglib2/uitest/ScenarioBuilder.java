// Stand-in for LDLib2's scenario builder: records the steps, checks, waits, input and takes the runner plays in order.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.uitest.capture.FrameCapture;
import com.lowdragmc.lowdraglib2.uitest.record.TakeOptions;
import com.lowdragmc.lowdraglib2.uitest.target.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class ScenarioBuilder {
    final List<Step> steps = new ArrayList<>();

    private ScenarioBuilder add(String label, Step.Kind kind, Step.Action action) {
        steps.add(new Step(label, kind, action));
        return this;
    }

    private ScenarioBuilder run(String label, Consumer<TestContext> action) {
        return add(label, Step.Kind.ACTION, (ctx, frame) -> {
            action.accept(ctx);
            return true;
        });
    }

    // --- structure and timing ---

    public ScenarioBuilder group(String name, Consumer<ScenarioBuilder> body) {
        add(name, Step.Kind.GROUP, (ctx, frame) -> true);
        body.accept(this);
        return add(name, Step.Kind.END_GROUP, (ctx, frame) -> true);
    }

    public ScenarioBuilder step(String name, Consumer<TestContext> action) {
        return run(name, action);
    }

    public ScenarioBuilder check(String name, Predicate<TestContext> condition) {
        return add(name, Step.Kind.CHECK, (ctx, frame) -> {
            ctx.check(name, condition.test(ctx));
            return true;
        });
    }

    public ScenarioBuilder waitUntil(String name, Predicate<TestContext> condition) {
        return add(name, Step.Kind.WAIT, (ctx, frame) -> condition.test(ctx));
    }

    public ScenarioBuilder frames(int count) {
        return add(count + " frames", Step.Kind.PAUSE, (ctx, frame) -> frame >= count);
    }

    /** The game time the runner lets pass after the step before it. */
    public ScenarioBuilder settleMs(long ms) {
        if (!steps.isEmpty()) {
            steps.getLast().settleMs = ms;
        }
        return this;
    }

    /** How long the wait before it may take before the run stops. */
    public ScenarioBuilder timeoutMs(long ms) {
        if (!steps.isEmpty()) {
            steps.getLast().timeoutMs = ms;
        }
        return this;
    }

    public ScenarioBuilder waitMs(long ms) {
        long[] start = new long[1];
        return add("wait " + ms + " ms", Step.Kind.PAUSE, (ctx, frame) -> {
            if (frame == 0) {
                start[0] = Util.getNanos();
            }
            return Util.getNanos() - start[0] >= ms * 1_000_000L;
        });
    }

    // --- captures ---

    public ScenarioBuilder screenshot(String name) {
        return run("screenshot " + name, ctx -> ctx.runner().screenshot(ctx, name, FrameCapture.grab()));
    }

    public ScenarioBuilder screenshotSurface(String name, Function<TestContext, UISurface> surface) {
        return run("screenshot " + name, ctx -> ctx.runner().screenshot(ctx, name, FrameCapture.grab(surface.apply(ctx).target())));
    }

    // --- screens and UI ---

    public ScenarioBuilder openModularUI(String name, Function<TestContext, ModularUI> ui) {
        return run("open " + name, ctx -> ctx.mc().gui.setScreen(new ModularUIScreen(ui.apply(ctx), Component.literal(name))));
    }

    public ScenarioBuilder awaitScreen(Class<? extends Screen> type) {
        return add("await a " + type.getSimpleName(), Step.Kind.WAIT, (ctx, frame) -> type.isInstance(ctx.mc().gui.screen()));
    }

    public ScenarioBuilder awaitModularUI() {
        return add("await the modular UI", Step.Kind.WAIT, (ctx, frame) -> ctx.currentUI() != null);
    }

    public ScenarioBuilder awaitElement(String css) {
        return add("await " + css, Step.Kind.WAIT, (ctx, frame) -> ctx.exists(css));
    }

    public ScenarioBuilder closeScreen() {
        return run("close the screen", ctx -> ctx.mc().gui.setScreen(null));
    }

    // --- server and teardown ---

    public ScenarioBuilder server(String name, Consumer<ServerContext> action) {
        return run(name, ctx -> action.accept(new ServerContext(ctx.requireServer())));
    }

    public ScenarioBuilder teardown(String name, Consumer<TestContext> action) {
        return add(name, Step.Kind.TEARDOWN, (ctx, frame) -> {
            action.accept(ctx);
            return true;
        });
    }

    // --- input ---

    public ScenarioBuilder click(String css) {
        return click(css, ctx -> ctx.el(css).element(), 0);
    }

    public ScenarioBuilder click(String description, Function<TestContext, UIElement> element, int button) {
        return add("click " + description, Step.Kind.ACTION, new Gesture(element, button, 1));
    }

    public ScenarioBuilder doubleClick(String css) {
        return add("double click " + css, Step.Kind.ACTION, new Gesture(ctx -> ctx.el(css).element(), 0, 2));
    }

    public ScenarioBuilder clickAt(String description, Function<TestContext, float[]> point, int button) {
        return run("click " + description, ctx -> {
            float[] p = point.apply(ctx);
            ctx.input().moveTo(p[0], p[1]).mouseDown(button).mouseUp(button);
        });
    }

    public ScenarioBuilder hover(String description, Function<TestContext, UIElement> element) {
        return run("hover " + description, ctx -> ctx.input().moveTo(element.apply(ctx)));
    }

    /** Presses a key given as an SDL scancode with SDL modifier bits. */
    public ScenarioBuilder key(int scancode, int modifiers) {
        return run("key " + scancode + (modifiers == 0 ? "" : " mods " + modifiers), ctx -> ctx.input().key(scancode, modifiers));
    }

    public ScenarioBuilder type(String text) {
        return add("type '" + text + "'", Step.Kind.ACTION, (ctx, frame) -> {
            // One character a frame, as a person types.
            if (frame < text.length()) {
                ctx.input().type(text.charAt(frame));
            }
            return frame + 1 >= text.length();
        });
    }

    public ScenarioBuilder drag(String description, Function<TestContext, UIElement> element, Function<TestContext, float[]> to) {
        return add("drag " + description, Step.Kind.ACTION, new Drag(element, to));
    }

    public ScenarioBuilder dragTo(String css, String description, Function<TestContext, float[]> to) {
        return add("drag " + css + " to " + description, Step.Kind.ACTION, new Drag(ctx -> ctx.el(css).element(), to));
    }

    // --- text checks ---

    public ScenarioBuilder checkText(String css, String expected) {
        return add(css + " reads '" + expected + "'", Step.Kind.CHECK, (ctx, frame) -> {
            String text = Texts.of(ctx.el(css).element());
            ctx.check(css + " reads '" + expected + "'", text.equals(expected), expected, text);
            return true;
        });
    }

    public ScenarioBuilder checkTextContains(String css, String expected) {
        return add(css + " contains '" + expected + "'", Step.Kind.CHECK, (ctx, frame) -> {
            String text = Texts.of(ctx.el(css).element());
            ctx.check(css + " contains '" + expected + "'", text.contains(expected), expected, text);
            return true;
        });
    }

    // --- takes ---

    public ScenarioBuilder take(String name, Consumer<ScenarioBuilder> body) {
        return take(name, options -> {
        }, body);
    }

    public ScenarioBuilder take(String name, Consumer<TakeOptions> options, Consumer<ScenarioBuilder> body) {
        add("take " + name, Step.Kind.TAKE, (ctx, frame) -> {
            var takeOptions = new TakeOptions();
            options.accept(takeOptions);
            ctx.runner().openTake(ctx, name, takeOptions);
            return true;
        });
        body.accept(this);
        return add("take " + name, Step.Kind.END_TAKE, (ctx, frame) -> ctx.runner().finishTake(ctx, frame));
    }

    public ScenarioBuilder caption(String text) {
        return caption("en", text);
    }

    public ScenarioBuilder caption(String language, String text) {
        return run("caption " + language + " '" + text + "'", ctx -> ctx.runner().take(ctx).caption(language, text));
    }

    public ScenarioBuilder hold(long ms) {
        return waitMs(ms);
    }

    public ScenarioBuilder spotlight(String css) {
        return run("spotlight " + css, ctx -> ctx.runner().take(ctx).spotlight(() -> ctx.el(css).bounds().asArray(), css));
    }

    public ScenarioBuilder clearSpotlight() {
        return run("clear the spotlight", ctx -> ctx.runner().take(ctx).spotlight(null, ""));
    }

    public ScenarioBuilder zoom(String css, long ms) {
        return zoomTo(css, ctx -> ctx.el(css).bounds().asArray(), ms);
    }

    public ScenarioBuilder zoomTo(String description, Function<TestContext, float[]> rect, long ms) {
        return add("zoom to " + description, Step.Kind.ACTION, (ctx, frame) -> {
            var take = ctx.runner().take(ctx);
            if (frame == 0) {
                take.zoomTo(rect.apply(ctx), ZOOM_PADDING, ms);
            }
            return frame > 0 && !take.isCameraMoving();
        });
    }

    public ScenarioBuilder zoomOut(long ms) {
        return add("zoom out", Step.Kind.ACTION, (ctx, frame) -> {
            var take = ctx.runner().take(ctx);
            if (frame == 0) {
                take.zoomOut(ms);
            }
            return frame > 0 && !take.isCameraMoving();
        });
    }

    /** GUI units kept around what a zoom frames. */
    private static final float ZOOM_PADDING = 8;

    /** A press and release on an element, once or twice, a few frames apart as a person clicks. */
    private record Gesture(Function<TestContext, UIElement> element, int button, int clicks) implements Step.Action {
        @Override
        public boolean frame(TestContext ctx, int frame) {
            if (frame == 0) {
                ctx.input().moveTo(element.apply(ctx));
            } else if (frame % 2 == 1) {
                ctx.input().mouseDown(button);
            } else {
                ctx.input().mouseUp(button);
            }
            return frame >= clicks * 2;
        }
    }

    /** Presses on an element, moves the cursor to a point over a few frames, and releases there. */
    private record Drag(Function<TestContext, UIElement> element, Function<TestContext, float[]> to) implements Step.Action {
        private static final int MOVES = 10;

        @Override
        public boolean frame(TestContext ctx, int frame) {
            var input = ctx.input();
            if (frame == 0) {
                input.moveTo(element.apply(ctx)).mouseDown(0);
                ctx.put("uitest:drag_from", new float[]{input.cursorX(), input.cursorY()});
                return false;
            }
            float[] from = ctx.get("uitest:drag_from");
            float[] target = to.apply(ctx);
            float t = Math.min(1f, frame / (float) MOVES);
            input.dragTo(from[0] + (target[0] - from[0]) * t, from[1] + (target[1] - from[1]) * t);
            if (frame < MOVES) {
                return false;
            }
            input.mouseUp(0);
            return true;
        }
    }
}
