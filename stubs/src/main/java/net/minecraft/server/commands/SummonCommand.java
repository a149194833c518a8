// Stand-in for Minecraft's /summon: makes a mob of a type at a position (the source's by default).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class SummonCommand {
    private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));

    private SummonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("entity", IdentifierArgument.id())
                        .executes(ctx -> summon(ctx.getSource(), IdentifierArgument.getId(ctx, "entity"), ctx.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(ctx -> summon(ctx.getSource(), IdentifierArgument.getId(ctx, "entity"),
                                        Vec3Argument.getVec3(ctx, "pos"))))));
    }

    private static int summon(CommandSourceStack source, Identifier id, Vec3 pos) throws CommandSyntaxException {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null || type == EntityType.PLAYER) {
            throw FAILED.create();
        }
        // Every type becomes a plain Mob here, whereas vanilla builds the entity the type itself
        // makes, such as an item frame, and runs its spawn setup.
        Mob mob = new Mob(type, source.getLevel(), UUID.randomUUID());
        mob.setPos(pos.x, pos.y, pos.z);
        source.getLevel().addFreshEntity(mob);
        source.sendSuccess(() -> Component.translatable("commands.summon.success", mob.getDisplayName()), true);
        return 1;
    }
}
