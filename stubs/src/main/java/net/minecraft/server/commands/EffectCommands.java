// Stand-in for Minecraft's /effect: gives entities an effect for some seconds at an amplifier, or clears effects.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class EffectCommands {
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Unknown effect: " + id));

    private EffectCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike Minecraft, seconds and amplifier have no upper bound, infinite and hideParticles
        // are missing, clear needs targets and clears every effect, and give without seconds lasts
        // 30 seconds even for instant effects.
        dispatcher.register(Commands.literal("effect").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("give").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("effect", IdentifierArgument.id())
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"),
                                        IdentifierArgument.getId(ctx, "effect"), 30, 0))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"),
                                                IdentifierArgument.getId(ctx, "effect"), IntegerArgumentType.getInteger(ctx, "seconds"), 0))
                                        .then(Commands.argument("amplifier", IntegerArgumentType.integer(0))
                                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"),
                                                        IdentifierArgument.getId(ctx, "effect"),
                                                        IntegerArgumentType.getInteger(ctx, "seconds"),
                                                        IntegerArgumentType.getInteger(ctx, "amplifier"))))))))
                .then(Commands.literal("clear").then(Commands.argument("targets", EntityArgument.entities())
                        .executes(ctx -> clear(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"))))));
    }

    private static int give(CommandSourceStack source, Collection<? extends Entity> targets, Identifier id, int seconds,
                            int amplifier) throws CommandSyntaxException {
        Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.get(id).orElse(null);
        if (effect == null) {
            throw UNKNOWN.createWithContext(new StringReader(id.toString()), id);
        }
        int given = 0;
        for (Entity entity : targets) {
            if (entity instanceof LivingEntity living && living.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier))) {
                given++;
            }
        }
        // Success is reported with the first target even when no entity took the effect, where
        // Minecraft fails.
        source.sendSuccess(() -> Component.translatable("commands.effect.give.success.single", effect.value().getDisplayName(),
                targets.iterator().next().getDisplayName()), true);
        return given;
    }

    private static int clear(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity entity : targets) {
            if (entity instanceof LivingEntity living) {
                living.removeAllEffects();
            }
        }
        source.sendSuccess(() -> Component.translatable("commands.effect.clear.everything.success.single",
                targets.iterator().next().getDisplayName()), true);
        // Counts every target, where Minecraft counts only those that lost an effect.
        return targets.size();
    }
}
