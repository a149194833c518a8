// Stand-in for Minecraft's server-side player: what the server sends it reaches the client of the stand-in game.
package net.minecraft.server.level;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private final ServerStatsCounter stats = new ServerStatsCounter();
    /** The host of a singleplayer world with cheats on has the server's own operator level. */
    private PermissionSet permissions = LevelBasedPermissionSet.OWNER;

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    /** Adds to one of the player's custom statistics. */
    public void awardStat(Identifier stat, int amount) {
        stats.increment(Stats.CUSTOM, stat, amount);
    }

    /** The player's play time counts each tick the player is in the world. */
    @Override
    public void tick() {
        super.tick();
        awardStat(Stats.PLAY_TIME, 1);
    }

    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Moves the player to a position and facing in a level. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
            float xRot, boolean setCamera) {
        teleportTo(level, x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        return true;
    }

    /** The player running commands: at their permission level, with the output in their chat. */
    public CommandSourceStack createCommandSourceStack() {
        int level = permissions instanceof LevelBasedPermissionSet set ? set.level() : 0;
        return new CommandSourceStack(this, level(), level, getScoreboardName(), getDisplayName(), server, this);
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet value) {
        permissions = value;
    }

    /** A chat line for this player; it reaches the client on its next tick. */
    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null && minecraft.player.getUUID().equals(getUUID())) {
            minecraft.execute(() -> {
                if (overlay) {
                    minecraft.gui.setOverlayMessage(message, false);
                } else {
                    minecraft.gui.getChat().addMessage(message);
                }
            });
        }
    }

    /** Tells the players online how this one died. */
    @Override
    protected void afterDeath() {
        super.afterDeath();
        Component message = getLastDeathMessage();
        server.getPlayerList().getPlayers().forEach(player -> player.sendSystemMessage(message));
    }

    /** Moves the player to a position in a level; NeoForge hears of a change of dimension. */
    public void teleportTo(ServerLevel target, double x, double y, double z) {
        ServerLevel from = level();
        setPos(x, y, z);
        if (target != from) {
            from.removeEntity(this);
            setLevel(target);
            target.addFreshEntity(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
        }
    }

    /** Back to life at the world spawn, with full health and no effects; NeoForge hears of the respawn. */
    public void respawn() {
        setHealth(getMaxHealth());
        removeAllEffects();
        teleportTo(server.overworld(), 0.5, ServerLevel.SURFACE + 1, 0.5);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(this, false));
    }
}
