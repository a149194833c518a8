/*
 * Counts right-clicks on blocks that satisfy optional filters on the held item and on the clicked
 * block. Each USE_BLOCK event checks the held item against the ItemMatch. It then checks the block
 * either by tag, for a ref starting with '#', or by exact registry id, and adds one when each
 * present filter passes. When a filter is absent, the icon and description fall back to the block
 * itself or to generic any-item and any-block text.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/** Right-click a block with an item. Both fields optional: any item, any block, or both. */
public record UseOnBlockTask(Optional<ItemMatch> item, Optional<String> block, int count) implements Task {

    /**
     * The block ref is validated as an identifier, with or without a leading '#', and count must
     * be at least 1, defaulting to 1.
     */
    public static final MapCodec<UseOnBlockTask> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    ItemMatch.OPTIONAL.forGetter(UseOnBlockTask::item),
                    Names.REF.optionalFieldOf("block").forGetter(UseOnBlockTask::block),
                    Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(UseOnBlockTask::count)
            ).apply(i, UseOnBlockTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.USE_ON_BLOCK;
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.USE_BLOCK);
    }

    @Override
    public long onUseBlock(ServerPlayer player, BlockPos pos, BlockState state, ItemStack held, long current) {
        // With no item filter, whatever is held passes, including an empty hand.
        if (item.isPresent() && !item.get().matches(held, player)) return current;
        if (block.isPresent()) {
            String ref = block.get();
            // A ref like "#minecraft:logs" tests tag membership of the block state. A plain id
            // like "minecraft:oak_log" must equal the block's registry key exactly, so other
            // blocks in the same tag do not count.
            boolean hit = ref.startsWith("#")
                    ? state.is(TagKey.create(Registries.BLOCK, Identifier.parse(ref.substring(1))))
                    : BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(Identifier.parse(ref));
            if (!hit) return current;
        }
        // Each qualifying use adds exactly one, so a count of 5 needs five separate clicks.
        return current + 1;
    }

    @Override
    public ItemStack icon() {
        // The held-item icon wins whenever an item filter resolves to a registered item or a tag
        // member.
        var held = item.map(Names::icon).orElse(ItemStack.EMPTY);
        // Only a plain block id can become an icon. A tag ref, an unknown id or a block whose item
        // stack is empty falls back to a stick.
        if (!held.isEmpty()) return held;
        // an unconstrained item has no icon of its own: show the block as a block item
        return block.filter(b -> !b.startsWith("#"))
                .flatMap(b -> BuiltInRegistries.BLOCK.getOptional(Identifier.parse(b)))
                .map(ItemStack::new)
                .filter(s -> !s.isEmpty())
                .orElseGet(() -> new ItemStack(Items.STICK));
    }

    @Override
    public Component describe() {
        var used = item.map(Names::item).orElseGet(() -> Component.translatable("embersquesting.task.any_item"));
        var target = block.map(b -> Names.named("block", b)).orElseGet(() -> Component.translatable("embersquesting.task.any_block"));
        // A count of 1 uses the .one key, which takes no count argument, only the item and block
        // names.
        return count == 1
                ? Component.translatable("embersquesting.task.use_on_block.one", used, target)
                : Component.translatable("embersquesting.task.use_on_block", count, used, target);
    }
}
