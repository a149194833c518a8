// Stand-in for Minecraft's entity argument: parses a selector or a player's name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(
            value -> new LiteralMessage("Invalid selector '" + value + "'"));

    public static EntityArgument entities() {
        return new EntityArgument();
    }

    /**
     * Here players() is the same as entities(); Minecraft's player argument rejects selectors that
     * can match non-players when parsing.
     */
    public static EntityArgument players() {
        return new EntityArgument();
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // Minecraft's single-entity argument fails when more than one entity matches; this stub
        // takes the first match.
        return List.copyOf(getEntities(context, name)).getFirst();
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            return new EntitySelector('a', reader.readUnquotedString(), null, null, false, Integer.MAX_VALUE);
        }
        reader.skip();
        // Only these selector kinds are accepted here; Minecraft also has @r and @n, and it
        // accepts more options, negation and entity tags.
        if (!reader.canRead() || "spae".indexOf(reader.peek()) < 0) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader, reader.getRemaining());
        }
        char kind = reader.read();
        Identifier type = null;
        String name = null;
        boolean nearest = false;
        int limit = Integer.MAX_VALUE;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                String key = reader.readUnquotedString();
                reader.expect('=');
                int at = reader.getCursor();
                String value;
                if (key.equals("type")) {
                    value = IdentifierArgument.id().parse(reader).toString();
                } else {
                    value = reader.readString();
                }
                switch (key) {
                    case "type" -> type = Identifier.parse(value);
                    case "name" -> name = value;
                    case "sort" -> nearest = value.equals("nearest");
                    case "limit" -> {
                        try {
                            limit = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            reader.setCursor(at);
                            throw INVALID.createWithContext(reader, value);
                        }
                    }
                    default -> {
                        reader.setCursor(at);
                        throw INVALID.createWithContext(reader, key);
                    }
                }
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                }
            }
            reader.expect(']');
        }
        return new EntitySelector(kind, null, type, name, nearest, limit);
    }
}
