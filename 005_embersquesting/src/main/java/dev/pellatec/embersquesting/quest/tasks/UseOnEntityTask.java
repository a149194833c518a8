/*
 * Counts right-clicks on entities that satisfy optional filters on the held item and on the
 * entity's type. Each USE_ENTITY event checks the held item against the ItemMatch. It then checks
 * the entity either by entity-type tag, for a ref starting with '#', or by exact registry id, and
 * adds one when each present filter passes. The icon falls back from the matched item to the
 * entity's spawn egg and then to a lead. The description uses generic any-item and any-entity text
 * for absent filters.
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

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/** Right-click an entity with an item. Both fields optional like use_on_block. */
public record UseOnEntityTask(Optional<ItemMatch> item, Optional<String> entity, int count) implements Task {

    /**
     * The entity ref is validated as an identifier, with or without a leading '#', and count must
     * be at least 1, defaulting to 1.
     */
    public static final MapCodec<UseOnEntityTask> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    ItemMatch.OPTIONAL.forGetter(UseOnEntityTask::item),
                    Names.REF.optionalFieldOf("entity").forGetter(UseOnEntityTask::entity),
                    Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(UseOnEntityTask::count)
            ).apply(i, UseOnEntityTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.USE_ON_ENTITY;
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.USE_ENTITY);
    }

    @Override
    public long onUseEntity(ServerPlayer player, Entity target, ItemStack held, long current) {
        // With no item filter, whatever is held passes, including an empty hand.
        if (item.isPresent() && !item.get().matches(held, player)) return current;
        if (entity.isPresent()) {
            String ref = entity.get();
            // A tag ref tests the target's type against an entity-type tag, while a plain id must
            // equal the registry key of the target's type. For example, "minecraft:cow" matches
            // only cows.
            boolean hit = ref.startsWith("#")
                    ? target.is(TagKey.create(Registries.ENTITY_TYPE, Identifier.parse(ref.substring(1))))
                    : BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).equals(Identifier.parse(ref));
            if (!hit) return current;
        }
        // Each qualifying interaction adds exactly one to the running progress.
        return current + 1;
    }

    @Override
    public ItemStack icon() {
        var held = item.map(Names::icon).orElse(ItemStack.EMPTY);
        // When an item filter resolves to an icon it is used. Otherwise a plain, registered entity
        // id is mapped to its spawn egg item, if that type has one.
        if (!held.isEmpty()) return held;
        // an unconstrained item shows the entity's spawn egg, falling back to a lead
        var egg = entity.filter(e -> !e.startsWith("#"))
                .flatMap(e -> BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(e)))
                .flatMap(SpawnEggItem::byId)
                .map(Holder::value)
                .orElse(null);
        // A tag ref, an unknown id or a type without a spawn egg leaves egg null, and a lead is
        // shown instead.
        return new ItemStack(egg != null ? egg : Items.LEAD);
    }

    @Override
    public Component describe() {
        var used = item.map(Names::item).orElseGet(() -> Component.translatable("embersquesting.task.any_item"));
        var target = entity.map(e -> Names.named("entity", e)).orElseGet(() -> Component.translatable("embersquesting.task.any_entity"));
        // A count of 1 uses the .one key without a count argument; larger counts pass the count
        // first, then the item and entity names.
        return count == 1
                ? Component.translatable("embersquesting.task.use_on_entity.one", used, target)
                : Component.translatable("embersquesting.task.use_on_entity", count, used, target);
    }
}
