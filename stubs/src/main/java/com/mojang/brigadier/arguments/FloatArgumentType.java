// Stand-in for Brigadier's float argument, with its lower bound.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class FloatArgumentType implements ArgumentType<Float> {
    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(
            value -> new LiteralMessage("Invalid float '" + value + "'"));

    private final float minimum;

    private FloatArgumentType(float minimum) {
        this.minimum = minimum;
    }

    public static FloatArgumentType floatArg(float min) {
        return new FloatArgumentType(min);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    /**
     * Brigadier reads only digits, '.' and '-'; this parses the whole unquoted word, so NaN
     * passes, and a too-low value gets the same error.
     */
    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        try {
            float value = Float.parseFloat(text);
            if (value < minimum) {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader, text);
            }
            return value;
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader, text);
        }
    }
}
