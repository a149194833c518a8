// Stand-in for REI's mod class: loads the REI client plugins when the player joins; the client command /rei drag <item> <x> <y> drops a stack from REI's list on the open screen.
package me.shedaniel.rei.forge;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.shedaniel.math.Point;
import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

@Mod("roughlyenoughitems")
public final class RoughlyEnoughItemsForge {
    private static ScreenRegistry screens = new ScreenRegistry();
    private static ExclusionZones exclusionZones = new ExclusionZones();

    public RoughlyEnoughItemsForge() {
        NeoForge.EVENT_BUS.addListener(RoughlyEnoughItemsForge::onLoggingIn);
        NeoForge.EVENT_BUS.addListener(RoughlyEnoughItemsForge::onRegisterClientCommands);
    }

    /** Constructs the @REIPluginClient classes found in the loader's scan data and runs their registration. */
    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        screens = new ScreenRegistry();
        exclusionZones = new ExclusionZones();
        Type marker = Type.getType(REIPluginClient.class);
        for (ModFileScanData data : ModList.get().getAllScanData()) {
            for (ModFileScanData.AnnotationData annotation : data.getAnnotations()) {
                if (!annotation.annotationType().equals(marker)) {
                    continue;
                }
                try {
                    Class<?> c = Class.forName(annotation.clazz().getClassName(), true, RoughlyEnoughItemsForge.class.getClassLoader());
                    REIClientPlugin plugin = c.asSubclass(REIClientPlugin.class).getDeclaredConstructor().newInstance();
                    plugin.registerScreens(screens);
                    plugin.registerExclusionZones(exclusionZones);
                } catch (ReflectiveOperationException | LinkageError e) {
                    System.out.println("REI plugin " + annotation.clazz().getClassName() + " failed to load: " + e);
                }
            }
        }
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // REI has no such command; here a typed /rei drag takes the place of a player pulling a
        // stack out of REI's list with the mouse.
        event.getDispatcher().register(Commands.literal("rei").then(Commands.literal("drag")
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(ctx -> {
                    String[] args = StringArgumentType.getString(ctx, "args").trim().split("\\s+");
                    Identifier id = args.length == 3 ? Identifier.tryParse(args[0]) : null;
                    Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
                    if (item.isEmpty() || !args[1].matches("-?\\d+") || !args[2].matches("-?\\d+")) {
                        ctx.getSource().sendFailure(Component.literal("Usage: /rei drag <item> <x> <y>"));
                        return 0;
                    }
                    Point at = new Point(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                    return drop(new ItemStack(item.get()), at) ? 1 : 0;
                }))));
    }

    /**
     * Drags {@code stack} over the open screen to {@code at} and lets it go, as a player dragging from REI's list:
     * prints the areas that accept it and the zones REI places its list around, then offers it to each drop handler of
     * the screen until one takes it.
     */
    private static boolean drop(ItemStack stack, Point at) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            System.out.println("[rei] no screen to drop on");
            return false;
        }
        DraggableStack dragged = () -> EntryStack.of(stack);
        List<DraggableStackVisitor<?>> visitors = new ArrayList<>();
        for (DraggableStackVisitor<?> visitor : screens.getDraggableStackVisitors()) {
            if (visitor.isHandingScreen(screen)) {
                visitors.add(visitor);
            }
        }
        for (DraggableStackVisitor<?> visitor : visitors) {
            // REI highlights these accepting areas on screen during a drag; here they are only
            // printed.
            bounds(visitor, screen, at, dragged).forEach(area -> System.out.println("[rei] drop target " + area));
        }
        // REI lays its overlay out around these zones; here they are only printed.
        exclusionZones.zones(screen).forEach(zone -> System.out.println("[rei] exclusion zone " + zone));
        for (DraggableStackVisitor<?> visitor : visitors) {
            if (accept(visitor, screen, at, dragged) == DraggedAcceptorResult.CONSUMED) {
                System.out.println("[rei] dropped " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " at " + at.x + " " + at.y);
                return true;
            }
        }
        System.out.println("[rei] nothing took " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " at " + at.x + " " + at.y);
        return false;
    }

    /** A handler only hears screens it says it handles, so the cast to its screen type holds. */
    @SuppressWarnings("unchecked")
    private static <T extends Screen> DraggedAcceptorResult accept(DraggableStackVisitor<T> visitor, Screen screen, Point at,
            DraggableStack stack) {
        return visitor.acceptDraggedStack(context((T) screen, at), stack);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Screen> List<String> bounds(DraggableStackVisitor<T> visitor, Screen screen, Point at,
            DraggableStack stack) {
        return visitor.getDraggableAcceptingBounds(context((T) screen, at), stack).map(b -> b.bounds().toString()).toList();
    }

    private static <T extends Screen> DraggingContext<T> context(T screen, Point at) {
        return new DraggingContext<>() {
            @Override
            public Point getCurrentPosition() {
                return at;
            }
        };
    }
}
