/*
 * Counts kills toward a target of count. Each kill reported through the KILL hook runs through a
 * chain of filters, and a kill that passes all of them adds one to progress. The entity id, tag,
 * custom name and data predicate are each checked only when given, and all given ones must hold
 * together. Kills flagged indirect pass only when pets is on. The codec rejects a task with
 * neither entity nor tag, and describe relies on that.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.criterion.NbtPredicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Kill {@code count} entities of a type or tag. {@code pets} lets kills by the player's tamed
 * animals count; {@code name} asks for that custom name and {@code nbt} for matching entity data.
 */
public record KillTask(Optional<Identifier> entity, Optional<TagKey<EntityType<?>>> tag, int count, boolean pets,
                       Optional<String> name, Optional<NbtPredicate> nbt) implements Task {

    /**
     * Reads a tag as a plain identifier and binds it to the entity type registry; encoding gives
     * back that identifier.
     */
    private static final Codec<TagKey<EntityType<?>>> TAG = Identifier.CODEC.xmap(
            id -> TagKey.create(Registries.ENTITY_TYPE, id), TagKey::location);

    /**
     * count must be at least 1 and defaults to 1; pets defaults to true, so indirect kills count
     * unless it is turned off.
     */
    public static final MapCodec<KillTask> CODEC = RecordCodecBuilder.<KillTask>mapCodec(i -> i.group(
            Identifier.CODEC.optionalFieldOf("entity").forGetter(KillTask::entity),
            TAG.optionalFieldOf("tag").forGetter(KillTask::tag),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(KillTask::count),
            Codec.BOOL.optionalFieldOf("pets", true).forGetter(KillTask::pets),
            Codec.STRING.optionalFieldOf("name").forGetter(KillTask::name),
            NbtPredicate.CODEC.optionalFieldOf("nbt").forGetter(KillTask::nbt)
    ).apply(i, KillTask::new)).validate(task -> task.entity.isEmpty() && task.tag.isEmpty()
            ? DataResult.error(() -> "Kill task needs an entity or a tag")
            : DataResult.success(task));

    @Override
    public TaskType<?> type() {
        return Tasks.KILL;
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.KILL);
    }

    @Override
    public long onKill(ServerPlayer player, LivingEntity killed, boolean indirect, long current) {
        // A kill the caller marks as indirect leaves progress unchanged when pets is off.
        if (indirect && !pets) {
            return current;
        }
        if (entity.isPresent() && !BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType()).equals(entity.get())) {
            return current;
        }
        if (tag.isPresent() && !killed.getType().is(tag.get())) {
            return current;
        }
        // When a name is asked for, a kill with no custom name fails; otherwise the custom name's
        // plain string must equal the name exactly.
        if (name.isPresent() && (killed.getCustomName() == null
                || !killed.getCustomName().getString().equals(name.get()))) {
            return current;
        }
        if (nbt.isPresent() && !nbt.get().matches(killed)) {
            return current;
        }
        return current + 1;
    }

    @Override
    public ItemStack icon() {
        // Uses the spawn egg of the entity type, falling back to an iron sword when no entity is
        // given, its id is not registered, or the type has no spawn egg.
        return entity.flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional)
                .flatMap(SpawnEggItem::byId)
                .map(Holder::value)
                .<ItemStack>map(ItemStack::new)
                .orElseGet(() -> new ItemStack(Items.IRON_SWORD));
    }

    @Override
    public Component describe() {
        // tag.get() is reached only when there is no entity, and for a decoded task the codec's
        // validation guarantees that a tag is then present.
        Component target = entity.map(id -> Names.named("entity", id.toString()))
                .orElseGet(() -> Names.tag(tag.get().location().toString()));
        return Component.translatable("embersquesting.task.kill", count, target);
    }
}
