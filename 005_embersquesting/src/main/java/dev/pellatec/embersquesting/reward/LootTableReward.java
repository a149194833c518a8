/*
 * Defines a reward that rolls a loot table for the player and puts each resulting stack into their
 * inventory. The table key is resolved in the server's reloadable registries when the reward is
 * given, not when it is decoded. The codec is a single table field mapped straight to and from the
 * record.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.tasks.Names;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Rolls a loot table for the player, as a chest would, and gives what it yields. */
public record LootTableReward(ResourceKey<LootTable> table) implements Reward {
    public static final MapCodec<LootTableReward> CODEC = ResourceKey.codec(Registries.LOOT_TABLE)
            .fieldOf("table")
            .xmap(LootTableReward::new, LootTableReward::table);

    @Override
    public RewardType<?> type() {
        return Rewards.LOOT_TABLE;
    }

    @Override
    public void give(ServerPlayer player) {
        ServerLevel level = player.level();
        LootTable loot = level.getServer().reloadableRegistries().getLootTable(table);
        // The CHEST parameter set needs ORIGIN, so the player's position is passed. The player is
        // also passed as THIS_ENTITY, and their luck feeds luck-weighted rolls.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);
        for (ItemStack stack : loot.getRandomItems(params)) {
            // Stacks that do not fit in the inventory are dropped at the player rather than lost.
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    @Override
    public Component describe() {
        // The table's identifier, passed through Names.humanize, fills the translation's argument.
        return Component.translatable("embersquesting.reward.loot_table", Names.humanize(table.identifier().toString()));
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.BUNDLE);
    }
}
