package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The editor fields that take an item stack dragged in from a recipe viewer. Each field registers
 * itself; a drop goes to the shown field under the cursor, the one registered last when fields
 * overlap.
 */
public final class DropTargets {
    private static final List<Entry> TARGETS = new ArrayList<>();

    private DropTargets() {
    }

    /** Lets {@code element} take dropped stacks. */
    public static void track(UIElement element, Consumer<ItemStack> onDrop) {
        TARGETS.add(new Entry(element, onDrop));
    }

    /** Hands {@code stack} to the field at screen point {@code (x, y)}; false when none is there. */
    public static boolean drop(ItemStack stack, double x, double y) {
        List<Target> shown = List.copyOf(targets());
        for (int i = shown.size() - 1; i >= 0; i--) {
            Target target = shown.get(i);
            if (target.area().contains(x, y)) {
                target.onDrop().accept(stack);
                return true;
            }
        }
        return false;
    }

    /** The fields that can take a drop now: on a shown screen and not hidden. */
    public static Collection<Target> targets() {
        @Nullable ModularUI open = Minecraft.getInstance().screen instanceof ModularUIScreen screen
                ? screen.getModularUI() : null;
        // A field is tracked as it is built, before it joins a screen. Once it has been on a
        // screen, leaving it (its page closed, its list rebuilt, its screen replaced) ends it.
        TARGETS.removeIf(entry -> {
            ModularUI on = entry.element.getModularUI();
            if (on != null && on == open) entry.attached = true;
            return entry.attached && on != open;
        });
        List<Target> out = new ArrayList<>();
        for (Entry entry : TARGETS) {
            if (entry.attached && shown(entry.element)) {
                UIElement e = entry.element;
                out.add(new Target(new Area(e.getPositionX(), e.getPositionY(), e.getSizeWidth(),
                        e.getSizeHeight()), entry.onDrop));
            }
        }
        return out;
    }

    private static boolean shown(UIElement element) {
        for (@Nullable UIElement e = element; e != null; e = e.getParent()) {
            if (!e.isDisplayed() || !e.isVisible()) return false;
        }
        return true;
    }

    /** One tracked field. */
    private static final class Entry {
        final UIElement element;
        final Consumer<ItemStack> onDrop;
        boolean attached;

        Entry(UIElement element, Consumer<ItemStack> onDrop) {
            this.element = element;
            this.onDrop = onDrop;
        }
    }

    /** A field that takes drops, and where it sits on the screen. */
    public record Target(Area area, Consumer<ItemStack> onDrop) {
    }

    /** A screen rectangle. */
    public record Area(float x, float y, float width, float height) {
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + width && py < y + height;
        }
    }
}
