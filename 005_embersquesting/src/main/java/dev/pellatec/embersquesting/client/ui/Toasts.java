package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Transform2D;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.PropertyRegistry;
import com.lowdragmc.lowdraglib2.math.interpolate.Eases;

import dev.pellatec.embersquesting.client.ClientSettings;

import it.unimi.dsi.fastutil.floats.FloatObjectPair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Queued, animated notices: up to three live at once, each sliding and
 * fading in, then fading out again.
 */
public final class Toasts {

    /** Stacked at once; anything past this waits its turn. */
    private static final int MAX = 3;
    /** Ticks a toast stays after its fade-out starts. */
    private static final int FADE = 6;

    /**
     * Text and icon are suppliers, read only when the toast is built, not when it is queued.
     */
    private record Pending(Component title, Supplier<Component> text,
        Supplier<IGuiTexture> icon) {}

    /** A toast in the scene, with its lifetime and age in ticks. */
    private static final class Live {
        final UIElement element;
        final int life;
        int age;

        Live(UIElement element, int life) {
            this.element = element;
            this.life = life;
        }
    }

    private static final Deque<Pending> queue = new ArrayDeque<>();
    private static final List<Live> live = new ArrayList<>();

    private Toasts() {}

    public static void push(Component title, Component text, ItemStack icon) {
        // An empty stack gives a toast without an icon.
        push(title, text, icon.isEmpty() ? IGuiTexture.EMPTY
            : new ItemStackTexture(icon));
    }

    public static void push(Component title, Component text, IGuiTexture icon) {
        push(title, () -> text, () -> icon);
    }

    /** Queues a toast whose text and icon are read when it is built. */
    public static void push(Component title, Supplier<Component> text,
            Supplier<IGuiTexture> icon) {
        queue.add(new Pending(title, text, icon));
    }

    /** Whether anything is showing or queued. */
    public static boolean active() {
        return !queue.isEmpty() || !live.isEmpty();
    }

    // ---- per-tick driver ----

    /** Age the live stack out, then seat the next arrivals. */
    static void tick(UIElement container) {
        // Iterates over a copy, because finished toasts are removed from live inside the loop.
        for (Live toast : List.copyOf(live)) {
            // A rebuild may hand over a fresh container; move the showing
            // toast to it, keeping its age and its place in the stack.
            if (toast.element.getParent() != container) {
                toast.element.removeSelf();
                container.addChild(toast.element);
            }
            toast.age++;
            // Equality starts the fade exactly once. The continue skips the removal check on that
            // tick.
            if (toast.age == toast.life) {
                toast.element.animation().duration(0.3f).ease(Eases.QUAD_IN)
                    .style(PropertyRegistry.OPACITY, 0f).start();
                continue;
            }
            // Removed FADE ticks after the fade began.
            if (toast.age >= toast.life + FADE) {
                toast.element.removeSelf();
                live.remove(toast);
            }
        }
        // Slots freed this tick are filled this tick, oldest queued toast first.
        while (live.size() < MAX && !queue.isEmpty()) {
            UIElement element = build(queue.poll());
            container.addChild(element);
            // The lifetime is read from settings when the toast is seated, so a settings change
            // affects only toasts seated after it.
            live.add(new Live(element, ClientSettings.get().alerts().ticks()));
            // Fades in from transparent while sliding 40 px in from the right.
            element.animation(a -> a.duration(0.3f).ease(Eases.QUAD_OUT)
                .style(PropertyRegistry.OPACITY,
                    FloatObjectPair.of(0f, 0f), FloatObjectPair.of(1f, 1f))
                .style(PropertyRegistry.TRANSFORM_2D,
                    FloatObjectPair.of(0f,
                        new Transform2D().translate(40f, 0f)),
                    FloatObjectPair.of(1f, Transform2D.identity()))
                .start());
        }
    }

    private static UIElement build(Pending pending) {
        UIElement toast = new UIElement().addClass("eq_toast");
        IGuiTexture icon = pending.icon.get();
        // EMPTY is compared by identity. Only that exact instance leaves out the icon element.
        if (icon != IGuiTexture.EMPTY) {
            toast.addChild(new UIElement().addClass("eq_toast_icon")
                .style(s -> s.background(icon)));
        }
        UIElement body = new UIElement().addClass("eq_toast_body");
        Label title = QuestHud.label("eq_toast_title", pending.title);
        Label text = QuestHud.label("eq_toast_text", pending.text.get());
        Description.natural(title, pending.title);
        Description.natural(text, pending.text.get());
        body.addChildren(title, text);
        return toast.addChild(body);
    }
}
