package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.server.ServerQuests;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Grants rewards from a named {@link RewardTable}:
 * {@code reward: { type: "table", table: "<id>" }}. {@link #mode} picks how the table's pool
 * is used: {@code random} rolls it, {@code choice} offers its entries as a
 * {@link ChoiceReward}, and {@code all} grants its entries flat. The table is looked up when
 * the reward is given.
 */
public record TableReward(String table, Mode mode) implements Reward {
    /** How a table's {@link RewardTable#random()} pool enters a quest: one roll, a choice, or flat */
    public enum Mode implements StringRepresentable {
        RANDOM,
        CHOICE,
        ALL;

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The mode defaults to random.
     */
    public static final MapCodec<TableReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.STRING.fieldOf("table").forGetter(TableReward::table),
                    Mode.CODEC.optionalFieldOf("mode", Mode.RANDOM).forGetter(TableReward::mode))
            .apply(instance, TableReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.TABLE;
    }

    /** The rewards this table grants: the random pool, one choice menu to pick from, or every entry; empty when the table id is unknown */
    public List<Reward> resolve(Map<String, RewardTable> tables) {
        // The table is read when the reward is given, so changes to the table reach existing
        // quests. An unknown id grants nothing and logs nothing.
        RewardTable found = tables.get(table);
        if (found == null) {
            return List.of();
        }
        return switch (mode) {
            // The pool is given as-is, with its rolls and empty weight.
            case RANDOM -> List.of(found.random());
            // Every option is offered and weights are ignored.
            case CHOICE -> List.of(found.choice());
            // Each option is granted once, and rolls and empty weight are ignored.
            case ALL -> found.entries();
        };
    }

    @Override
    public void give(ServerPlayer player) {
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        resolve(ServerQuests.book().tables()).forEach(reward -> reward.give(player, quest));
    }

    @Override
    public Component describe() {
        return Component.translatable("embersquesting.reward.table", Names.humanize(table));
    }

    @Override
    public ItemStack icon() {
        // This is a fixed icon and does not use the table's own icon from RewardTable.stack.
        return new ItemStack(Items.ENDER_CHEST);
    }
}
