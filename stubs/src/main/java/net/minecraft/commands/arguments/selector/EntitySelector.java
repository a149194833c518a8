// Stand-in for Minecraft's entity selector: {@code @s}, {@code @p}, {@code @a}, {@code @e} with type, name, sort and limit
// options, or a player's name.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

public record EntitySelector(char kind, @Nullable String playerName, @Nullable Identifier type, @Nullable String name,
                             boolean nearest, int limit) {
    private static final SimpleCommandExceptionType NO_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = new ArrayList<>();
        if (playerName != null) {
            source.getServer().getPlayerList().getPlayers().stream()
                    .filter(player -> player.getScoreboardName().equals(playerName)).forEach(found::add);
        } else if (kind == 's') {
            if (source.getEntity() != null) {
                found.add(source.getEntity());
            }
        } else if (kind == 'e') {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                found.addAll(level.getAllEntities());
            }
        } else {
            found.addAll(source.getServer().getPlayerList().getPlayers());
        }
        List<Entity> kept = new ArrayList<>(found.stream()
                .filter(entity -> type == null || EntityType.getKey(entity.getType()).equals(type))
                .filter(entity -> name == null || entity.getName().getString().equals(name))
                .toList());
        if (nearest || kind == 'p') {
            kept.sort(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(source.getPosition())));
        }
        int max = kind == 'p' ? 1 : limit;
        List<Entity> result = kept.size() > max ? kept.subList(0, max) : kept;
        // Throws when nothing matches, unlike the game's selector, which returns the empty list
        // and leaves that error to the argument that asked.
        if (result.isEmpty()) {
            throw NO_ENTITY.create();
        }
        return result;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findEntities(source).stream().filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast).toList();
        // An empty player list throws here, where the game's selector returns it empty.
        if (players.isEmpty()) {
            throw NO_PLAYER.create();
        }
        return players;
    }
}
