// Stand-in for Minecraft's block state parser: "id[key=value,…]{nbt}" against the block registry.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.core.Registry;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockStateParser {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Unknown block type '" + id + "'"));
    private static final SimpleCommandExceptionType ERROR_PROPERTIES = new SimpleCommandExceptionType(
            new LiteralMessage("Expected key=value pairs in [], separated by ','"));
    private static final SimpleCommandExceptionType ERROR_NBT = new SimpleCommandExceptionType(
            new LiteralMessage("Block data is not allowed here"));

    private BlockStateParser() {
    }

    /**
     * Minecraft's parser returns the block state, its properties and its data, and it checks each
     * property against the block; this stub returns only the id, and its regex checks only the
     * key=value form.
     */
    public static Identifier parseForBlock(Registry<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        int start = reader.getCursor();
        while (reader.canRead() && "[{".indexOf(reader.peek()) < 0) {
            reader.skip();
        }
        String name = text.substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(name);
        if (id == null || !blocks.containsKey(id)) {
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, name);
        }
        if (reader.canRead() && reader.peek() == '[') {
            int close = text.indexOf(']', reader.getCursor());
            String inside = close < 0 ? null : text.substring(reader.getCursor() + 1, close);
            if (inside == null || !inside.isBlank() && !inside.matches("\\s*[a-z0-9_]+\\s*=\\s*[a-z0-9_]+\\s*(,\\s*[a-z0-9_]+\\s*=\\s*[a-z0-9_]+\\s*)*")) {
                throw ERROR_PROPERTIES.createWithContext(reader);
            }
            reader.setCursor(close + 1);
        }
        if (reader.canRead() && reader.peek() == '{') {
            if (!allowNbt) {
                throw ERROR_NBT.createWithContext(reader);
            }
            TagParser.parseCompoundFully(text.substring(reader.getCursor()));
        } else if (reader.canRead()) {
            throw ERROR_PROPERTIES.createWithContext(reader);
        }
        return id;
    }
}
