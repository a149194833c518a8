/*
 * Serves as the mod's entry point: NeoForge constructs it with the mod bus, and the constructor
 * registers items, network payloads and, on a client, the client wiring, then subscribes the
 * server handlers on the game bus. The current server is held in a static field from
 * ServerStartedEvent to ServerStoppedEvent. Quest data is loaded at start and on each later
 * resource reload. Player and world events are filtered to ServerPlayer and forwarded to the
 * quest, task, reward and book code.
 */
package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.reward.AttributeReward;
import dev.pellatec.embersquesting.server.BookOpeners;
import dev.pellatec.embersquesting.server.Locator;
import dev.pellatec.embersquesting.server.ProgressSync;
import dev.pellatec.embersquesting.server.QuestCommands;
import dev.pellatec.embersquesting.server.QuestEngine;
import dev.pellatec.embersquesting.server.RewardEngine;
import dev.pellatec.embersquesting.server.ServerQuests;
import dev.pellatec.embersquesting.server.TaskEvents;
import dev.pellatec.embersquesting.server.TaskRunner;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's start on NeoForge: registers the items, the payloads and the server's listeners.
 * The quest engine hears the game through these listeners: logins and logouts, ticks, deaths,
 * damage, dimension changes, advancements and right clicks; each player tick also ends the
 * attribute rewards whose time is up.
 */
@Mod("embersquesting")
public final class NeoForgeMod {
    /** The running server, from its start until it stops; reloads before it starts wait for the start. */
    @Nullable
    private static MinecraftServer server;

    public NeoForgeMod(IEventBus modBus, ModContainer container, Dist dist) {
        NeoForgeItems.register(modBus);
        // NeoForgeNetwork.register runs when the mod bus fires the event it takes.
        modBus.addListener(NeoForgeNetwork::register);
        // Client wiring is added only on the physical client; a dedicated server skips it.
        if (dist.isClient()) {
            NeoForgeClient.register(modBus);
        }

        IEventBus game = NeoForge.EVENT_BUS;
        // A reload that runs before the server has started finds server null and does nothing; the
        // start listener below does the first load.
        game.addListener((AddServerReloadListenersEvent event) -> event.addListener(
                Identifier.fromNamespaceAndPath("embersquesting", "quests"),
                (ResourceManagerReloadListener) resources -> {
                    if (server != null) {
                        ServerQuests.reload(server, resources);
                    }
                }));
        game.addListener((ServerStartedEvent event) -> {
            server = event.getServer();
            // First load of the quests, from the server's own resource manager.
            ServerQuests.reload(server, server.getServerResources().resourceManager());
        });
        game.addListener((ServerStoppedEvent event) -> {
            // Clears the quest data and the server reference, so a reload after stopping does
            // nothing until the next start.
            ServerQuests.clear();
            server = null;
        });
        game.addListener((RegisterCommandsEvent event) -> QuestCommands.register(event.getDispatcher()));

        game.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerQuests.sync(player);
                ServerQuests.warn(player);
                QuestBooks.joined(player);
                BookOpeners.joined(player);
                RewardEngine.catchUp(player);
            }
        });
        // Per-player state is dropped by UUID when the player leaves.
        game.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> ServerQuests.forget(event.getEntity().getUUID()));
        game.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            // A respawn after leaving the End keeps the inventory, so no books are handed out
            // then.
            if (event.getEntity() instanceof ServerPlayer player && !event.isEndConquered()) {
                QuestBooks.respawned(player);
                BookOpeners.respawned(player);
            }
        });
        // Runs after each server-side player tick.
        game.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                TaskEvents.tick(player);
                AttributeReward.expire(player);
            }
        });
        game.addListener((ServerTickEvent.Post event) -> {
            // Once per server tick, after the tick has run.
            Locator.tick(event.getServer());
            ProgressSync.tick(event.getServer());
        });

        game.addListener((LivingDeathEvent event) -> {
            // The entity credited with the death, such as an arrow's shooter; it may be null.
            Entity killer = event.getSource().getEntity();
            if (killer instanceof ServerPlayer player) {
                // A kill by an arrow, a pet or a potion is indirect: the player caused it without striking it.
                TaskEvents.kill(player, event.getEntity(), event.getSource().getDirectEntity() != player);
            }
            // Checked separately from the killer, so a player killed by another player counts as a
            // kill for one and a death for the other.
            if (event.getEntity() instanceof ServerPlayer dead) {
                QuestEngine.died(dead);
            }
        });
        game.addListener((LivingDamageEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                // getNewDamage is the amount left after the game's reductions.
                QuestEngine.damaged(player, event.getNewDamage());
            }
        });
        game.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                // getFrom is the dimension the player left.
                QuestEngine.changedDimension(player, event.getFrom());
            }
        });
        game.addListener((AdvancementEvent.AdvancementEarnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                TaskEvents.advancement(player, event.getAdvancement().id());
            }
        });
        // These events also fire on the client; only the server player's interactions reach the
        // task runner.
        game.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                TaskRunner.useBlock(player, event.getPos(), event.getLevel().getBlockState(event.getPos()), event.getItemStack());
            }
        });
        game.addListener((PlayerInteractEvent.EntityInteract event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                TaskRunner.useEntity(player, event.getTarget(), event.getItemStack());
            }
        });
    }
}
