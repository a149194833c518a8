// Stand-in for Minecraft's item argument: an item id ({@code diamond} or {@code minecraft:diamond}).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public class ItemArgument implements ArgumentType<Item> {
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(
            value -> new LiteralMessage("Unknown item '" + value + "'"));

    /**
     * Minecraft's item argument needs a build context and gives an item input that also carries
     * components; this stub parses only a bare id into the item.
     */
    public static ItemArgument item() {
        return new ItemArgument();
    }

    public static Item getItem(CommandContext<?> context, String name) {
        return context.getArgument(name, Item.class);
    }

    @Override
    public Item parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Identifier id = IdentifierArgument.id().parse(reader);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            reader.setCursor(start);
            throw UNKNOWN.createWithContext(reader, id);
        }
        return BuiltInRegistries.ITEM.getValue(id);
    }
}
