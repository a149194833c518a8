package dev.pellatec.embersquesting.neoforge;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.item.SceneWandItem;
import dev.pellatec.embersquesting.server.Locator;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The NeoForge registrations: the book component, the Quest Book and Scene-Wand items and the Locator ticket. */
public final class NeoForgeItems {
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "embersquesting");

    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("embersquesting");

    private static final DeferredRegister<TicketType> TICKET_TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "embersquesting");

    /** A persistent String component holding a book id -- {@code embersquesting:book}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BOOK =
            COMPONENTS.registerComponentType(
                    "book",
                    c -> c.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** The Quest Book item -- {@code embersquesting:quest_book}. */
    public static final DeferredItem<QuestBookItem> QUEST_BOOK = ITEMS.registerItem(
            "quest_book",
            properties -> new QuestBookItem(properties, BOOK),
            properties -> properties.stacksTo(1));

    /** The Scene-Wand item -- {@code embersquesting:scene_wand}. */
    public static final DeferredItem<SceneWandItem> SCENE_WAND = ITEMS.registerItem(
            "scene_wand",
            SceneWandItem::new,
            properties -> properties.stacksTo(1));

    // The Locator ticket type -- embersquesting:locate.
    static {
        // Runs during class initialisation, which precedes register below, so the entry exists
        // before TICKET_TYPES joins the bus. The supplier hands back the existing Locator.TICKET,
        // so the registered entry is that same object.
        TICKET_TYPES.register("locate", () -> Locator.TICKET);
    }

    /**
     * Static holder only; never instantiated.
     */
    private NeoForgeItems() {
    }

    /**
     * Registers the {@code book} component, the items and the {@code locate} ticket onto
     * {@code modEventBus}, and adds the Quest Book to the Tools and Utilities creative tab.
     */
    public static void register(IEventBus modEventBus) {
        // Entries from the static fields are already queued by the time this body runs. Each
        // deferred register must join the mod bus here or none of its entries are registered.
        COMPONENTS.register(modEventBus);
        ITEMS.register(modEventBus);
        TICKET_TYPES.register(modEventBus);
        modEventBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Only the Tools and Utilities tab gets the Quest Book. The Scene Wand is added to no
            // tab here.
            if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
                event.accept(QUEST_BOOK);
            }
        });
    }
}
