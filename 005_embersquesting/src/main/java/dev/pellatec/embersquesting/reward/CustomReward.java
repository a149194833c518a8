package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.tasks.CustomTask;
import dev.pellatec.embersquesting.server.QuestEvents;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * A reward whose payout is delegated to scripts.
 *
 * <p>{@code id} names the payout. {@link QuestEvents#customReward} forwards it to scripts. An
 * unhandled id logs a warning instead of silently granting nothing.</p>
 *
 * <p>{@code describe}/{@code icon} fall back to generic text and no icon when the optional
 * {@code label}/{@code icon} fields are absent.</p>
 */
public record CustomReward(String id, Optional<String> label, Optional<Identifier> iconId) implements Reward {
    /**
     * The id is decoded with the same codec as custom task ids. Label and icon may be left out.
     */
    public static final MapCodec<CustomReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    CustomTask.ID.fieldOf("id").forGetter(CustomReward::id),
                    Codec.STRING.optionalFieldOf("label").forGetter(CustomReward::label),
                    Identifier.CODEC.optionalFieldOf("icon").forGetter(CustomReward::iconId))
            .apply(instance, CustomReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.CUSTOM;
    }

    @Override
    public void give(ServerPlayer player) {
        // A false result means no script paid out, so the player gets nothing and only a warning
        // is logged.
        if (!QuestEvents.customReward(player, this)) {
            Constants.LOGGER.warn("No script handled custom reward {}", id);
        }
    }

    @Override
    public ItemStack icon() {
        // An icon id that is missing from the item registry gives an empty stack, the same as
        // having no icon.
        return iconId.flatMap(BuiltInRegistries.ITEM::getOptional)
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
    }

    @Override
    public Component describe() {
        // The label is shown verbatim and is not translated. Without it, the id fills the generic
        // translation.
        return label.map(Component::literal)
                .orElseGet(() -> Component.translatable("embersquesting.reward.custom", id));
    }
}
