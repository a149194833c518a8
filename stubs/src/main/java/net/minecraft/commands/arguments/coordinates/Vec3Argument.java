// Stand-in for Minecraft's position argument: three coordinates, each absolute or {@code ~}-relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(
            value -> new LiteralMessage("Invalid coordinate '" + value + "'"));

    /** Parsed coordinates: each a value and whether it is relative to the source's position. */
    public record Coordinates(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
        public Vec3 getPosition(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            return new Vec3(relX ? at.x + x : x, relY ? at.y + y : y, relZ ? at.z + z : z);
        }
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                reader.expect(' ');
            }
            // Minecraft also accepts '^' local coordinates, which this stub does not.
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
            }
            int start = reader.getCursor();
            String text = reader.readUnquotedString();
            try {
                // Minecraft's vec3() centres whole absolute x and z values on the block, so "1 64
                // 1" gives 1.5, 64, 1.5; this stub keeps 1, 64, 1.
                values[i] = text.isEmpty() && relative[i] ? 0 : Double.parseDouble(text);
            } catch (NumberFormatException e) {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader, text);
            }
        }
        return new Coordinates(values[0], relative[0], values[1], relative[1], values[2], relative[2]);
    }
}
