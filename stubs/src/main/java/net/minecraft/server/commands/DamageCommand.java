// Stand-in for Minecraft's /damage: hurts an entity by an amount, as a kind of damage, optionally dealt by another entity.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class DamageCommand {
    private static final SimpleCommandExceptionType INVULNERABLE = new SimpleCommandExceptionType(
            new LiteralMessage("Target either cannot take damage or is invulnerable"));

    private DamageCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The at location and from cause forms of Minecraft's /damage are absent.
        dispatcher.register(Commands.literal("damage").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("target", EntityArgument.entities())
                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0))
                                .executes(ctx -> damage(ctx.getSource(), EntityArgument.getEntity(ctx, "target"),
                                        FloatArgumentType.getFloat(ctx, "amount"), Identifier.withDefaultNamespace("generic"), null))
                                .then(Commands.argument("damageType", IdentifierArgument.id())
                                        .executes(ctx -> damage(ctx.getSource(), EntityArgument.getEntity(ctx, "target"),
                                                FloatArgumentType.getFloat(ctx, "amount"), IdentifierArgument.getId(ctx, "damageType"), null))
                                        .then(Commands.literal("by").then(Commands.argument("entity", EntityArgument.entities())
                                                .executes(ctx -> damage(ctx.getSource(), EntityArgument.getEntity(ctx, "target"),
                                                        FloatArgumentType.getFloat(ctx, "amount"),
                                                        IdentifierArgument.getId(ctx, "damageType"),
                                                        EntityArgument.getEntity(ctx, "entity")))))))));
    }

    private static int damage(CommandSourceStack source, Entity target, float amount, Identifier type, @Nullable Entity by)
            throws CommandSyntaxException {
        // A target that is not a LivingEntity always fails here, while Minecraft tries to hurt any
        // entity.
        if (!(target instanceof LivingEntity living)
                || !living.hurtServer((ServerLevel) target.level(), new DamageSource(DamageSources.type(type), by, by), amount)) {
            throw INVULNERABLE.create();
        }
        source.sendSuccess(() -> Component.translatable("commands.damage.success", amount, target.getDisplayName()), true);
        return 1;
    }
}
