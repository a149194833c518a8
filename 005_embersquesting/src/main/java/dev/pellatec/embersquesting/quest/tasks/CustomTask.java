/*
 * Defines a counted task that reacts to no game event of its own. Its hook set is empty, so
 * progress has to be recorded by other code, which can use matches to compare an identifier with
 * this task's id. The codec reads an id that must parse as an identifier, an optional count
 * defaulting to 1, an optional label and an optional icon item id. Target, icon and description
 * are built from those fields.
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A task with no built-in behaviour: it is keyed on its id and progressed by code outside
 * the task itself.
 */
public record CustomTask(String id, long count, Optional<String> label, Optional<Identifier> iconId) implements Task {

    /** Ids must parse as resource identifiers. */
    public static final Codec<String> ID = Codec.STRING.validate(
            s -> Identifier.read(s).map(i -> s));

    /**
     * Rejects zero and negatives, so a stored "count": 0 fails decoding with this message instead
     * of building a task.
     */
    private static final Codec<Long> COUNT = Codec.LONG.validate(n ->
            n >= 1 ? DataResult.success(n) : DataResult.error(() -> "Custom task count must be at least 1: " + n));

    /**
     * A missing count decodes as 1, while a missing label or icon stays an empty Optional and
     * drives the fallbacks in describe and icon.
     */
    public static final MapCodec<CustomTask> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    ID.fieldOf("id").forGetter(CustomTask::id),
                    COUNT.optionalFieldOf("count", 1L).forGetter(CustomTask::count),
                    Codec.STRING.optionalFieldOf("label").forGetter(CustomTask::label),
                    Identifier.CODEC.optionalFieldOf("icon").forGetter(CustomTask::iconId)
            ).apply(i, CustomTask::new));

    /** True when the given identifier equals this task's id. */
    public boolean matches(Identifier other) {
        // The id string is parsed on every call. If parsing yields null, the comparison is simply
        // false.
        return other.equals(Identifier.tryParse(id));
    }

    @Override
    public TaskType<?> type() {
        return Tasks.CUSTOM;
    }

    @Override
    public long target() {
        return count;
    }

    /** Progressed only from outside code, so no hooks. */
    @Override
    public Set<Hook> hooks() {
        return EnumSet.noneOf(Hook.class);
    }

    @Override
    public ItemStack icon() {
        // An icon id that names no registered item gives ItemStack.EMPTY, the same result as
        // having no icon at all.
        return iconId.flatMap(BuiltInRegistries.ITEM::getOptional).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    @Override
    public Component describe() {
        // A label is shown verbatim as literal text. Without one, the raw id is passed as the
        // argument of the translated custom-task string.
        return label.<Component>map(Component::literal)
                .orElseGet(() -> Component.translatable("embersquesting.task.custom", id));
    }
}
