/*
 * Connects REI's drag-and-drop and screen layout to the mod's editor and inventory widgets. While
 * a stack is dragged over a ModularUIScreen, REI asks the visitor for the rectangles to highlight,
 * which come from DropTargets.targets(). On release, REI hands the unwrapped item to
 * DropTargets.drop at the cursor position. Separately, each AbstractContainerScreen reports the
 * rectangles from InventoryEntries.areas as exclusion zones.
 */
package dev.pellatec.embersquesting.compat.rei;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;

import dev.pellatec.embersquesting.client.editor.DropTargets;
import dev.pellatec.embersquesting.client.inventory.InventoryEntries;

import java.util.stream.Stream;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.forge.REIPluginClient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;

/**
 * REI integration: lets item stacks be dragged onto the editor's drop targets, and tells REI
 * not to draw over the embedded inventories.
 */
@REIPluginClient
public class EqReiPlugin implements REIClientPlugin {
    @Override
    public void registerScreens(ScreenRegistry registry) {
        registry.registerDraggableStackVisitor(new DraggableStackVisitor<ModularUIScreen>() {
            @Override
            public <R extends Screen> boolean isHandingScreen(R screen) {
                // Only ModularUIScreen instances are claimed, which matches the visitor's type
                // parameter, so the context's screen is always of that class.
                return screen instanceof ModularUIScreen;
            }

            @Override
            public DraggedAcceptorResult acceptDraggedStack(DraggingContext<ModularUIScreen> context, DraggableStack draggedStack) {
                var at = context.getCurrentPosition();
                // A drop that no target takes returns PASS, so REI can still handle the stack its
                // own way. A non-item entry arrives here as ItemStack.EMPTY.
                return DropTargets.drop(item(draggedStack.getStack()), at.x, at.y)
                        ? DraggedAcceptorResult.CONSUMED : DraggedAcceptorResult.PASS;
            }

            @Override
            public Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<ModularUIScreen> context,
                                                                      DraggableStack draggedStack) {
                // Entries whose value is not an item stack map to the empty stack, so no target is
                // highlighted for them.
                if (item(draggedStack.getStack()).isEmpty()) {
                    return Stream.empty();
                }
                // The area coordinates are cast to int, which truncates any fraction: a target
                // whose x is 10.7 gets a rectangle starting at 10.
                return DropTargets.targets().stream()
                        .map(t -> BoundsProvider.ofRectangle(new Rectangle(
                                (int) t.area().x(), (int) t.area().y(),
                                (int) t.area().width(), (int) t.area().height())));
            }
        });
    }

    @Override
    public void registerExclusionZones(ExclusionZones zones) {
        // REI passes the lambda a plain Screen, so it is cast back to the registered class before
        // InventoryEntries is asked for the areas. Each area becomes a new REI Rectangle with the
        // same position and size.
        zones.register(AbstractContainerScreen.class, screen -> InventoryEntries
                .areas((AbstractContainerScreen<?>) screen)
                .stream()
                .map(r -> new Rectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight()))
                .toList());
    }

    /**
     * Unwraps an REI entry into a Minecraft item stack and gives ItemStack.EMPTY for any other
     * kind of value, so callers test isEmpty() instead of null.
     */
    static ItemStack item(EntryStack<?> stack) {
        return stack.getValue() instanceof ItemStack item ? item : ItemStack.EMPTY;
    }
}
