/*
 * Tracks a required quantity of items selected by an ItemMatch, in one of two modes. In DETECT
 * mode each tick recounts the matching stacks in the player's inventory and reports that total,
 * capped at the target. In CONSUME mode progress moves only on submit, which removes matching
 * items from the main inventory until the remaining amount is covered or none are left.
 * Description and icons resolve either the single matched item or the members of the matched tag
 * through the item registry.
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
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * @param count required total
 * @param mode  DETECT passively watches inventory, CONSUME removes items on submit
 */
public record ItemTask(ItemMatch match, int count, Mode mode) implements Task {

    /**
     * Count must be at least 1 and defaults to 1; mode defaults to DETECT when absent.
     */
    public static final MapCodec<ItemTask> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    ItemMatch.MAP.forGetter(ItemTask::match),
                    Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(ItemTask::count),
                    Mode.CODEC.optionalFieldOf("mode", Mode.DETECT).forGetter(ItemTask::mode)
            ).apply(i, ItemTask::new));

    public enum Mode implements StringRepresentable {
        DETECT, CONSUME;

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        @Override
        public String getSerializedName() {
            // Serialized names are the lowercase constant names, "detect" and "consume", which the
            // codec reads and describe uses in its translation key.
            return name().toLowerCase();
        }
    }

    @Override
    public TaskType<?> type() {
        return Tasks.ITEM;
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        // Both hooks are declared for either mode; each handler returns current untouched when the
        // mode is not its own.
        return EnumSet.of(Hook.TICK, Hook.SUBMIT);
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        if (mode != Mode.DETECT) return current;
        var inv = player.getInventory();
        long found = 0;
        // Scanning stops once found reaches count. The last stack can still push found past it,
        // e.g. count 10 with stacks of 8 and 64 gives found 72.
        for (int i = 0; i < inv.getContainerSize() && found < count; i++) {
            var stack = inv.getItem(i);
            if (match.matches(stack, player)) found += stack.getCount();
        }
        // The capped total replaces current instead of adding to it, so progress follows the
        // inventory and drops when matching items leave it. In the example above, 72 becomes 10.
        return Math.min(found, count);
    }

    @Override
    public boolean submittable() {
        return mode == Mode.CONSUME;
    }

    @Override
    public long submit(ServerPlayer player, long current) {
        if (mode != Mode.CONSUME) return current;
        // Only the shortfall is requested: with count 10 and current 4, take removes at most 6,
        // and the return value adds whatever was actually removed.
        return current + take(player.getInventory(), count - current, player.registryAccess());
    }

    long take(Inventory inv, long left, HolderLookup.Provider registries) {
        long removed = 0;
        // Walks only the non-equipment slots, leaving armour and offhand alone, and stops as soon
        // as the requested amount is gathered.
        for (int i = 0; i < inv.getNonEquipmentItems().size() && removed < left; i++) {
            var stack = inv.getNonEquipmentItems().get(i);
            if (!match.matches(stack, registries)) continue;
            // The cast cannot overflow because the result never exceeds the stack's own int count.
            int take = (int) Math.min(stack.getCount(), left - removed);
            stack.shrink(take);
            removed += take;
        }
        // The inventory is marked changed only when something was actually removed.
        if (removed > 0) inv.setChanged();
        return removed;
    }

    @Override
    public Component describe() {
        String key = "embersquesting.task.item." + mode.getSerializedName();
        // A match without an item is treated as a tag match, and the tag's humanized id is used as
        // the name ("?" if it has no tag either).
        if (match.item().isEmpty()) {
            return Component.translatable(key + ".tag", count,
                    Names.humanize(match.tag().map(t -> t.location().toString()).orElse("?")));
        }
        var icon = icon();
        return Component.translatable(key, count,
                icon.isEmpty() ? Component.literal(Names.humanize(match.item().get().toString())) : icon.getHoverName());
    }

    /** Every item an icon rotator can show: a single item, or each tag member. */
    public java.util.List<ItemStack> icons() {
        if (match.item().isPresent()) {
            var icon = icon();
            return icon.isEmpty() ? java.util.List.of() : java.util.List.of(icon);
        }
        // Tag matches list every registry member as one stack each; an unknown tag yields an empty
        // list.
        return match.tag()
                .flatMap(BuiltInRegistries.ITEM::get)
                .map(set -> set.stream().map(ItemStack::new).toList())
                .orElse(java.util.List.of());
    }

    @Override
    public ItemStack icon() {
        // An exact item id that is not registered gives ItemStack.EMPTY, which describe then
        // replaces with the humanized id.
        if (match.item().isPresent()) {
            return BuiltInRegistries.ITEM.getOptional(match.item().get()).map(ItemStack::new).orElse(ItemStack.EMPTY);
        }
        // tag task: first matching item in the tag renders as the icon
        return match.tag()
                .flatMap(BuiltInRegistries.ITEM::get)
                .flatMap(set -> set.stream().findFirst())
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
    }
}
