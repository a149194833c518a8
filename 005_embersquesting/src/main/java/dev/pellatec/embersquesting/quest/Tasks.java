/*
 * Keeps a name-to-TaskType registry and builds the polymorphic Task codec on top of it. Decoding
 * reads the "type" string, looks it up in TYPES, and decodes the remaining keys of the same object
 * with that type's MapCodec. When a non-empty "while" list is present, the result is wrapped in a
 * ConditionedTask; encoding unwraps it again. The built-in types are registered during static
 * initialization, and register is public so other code can add more.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.conditions.Conditions;
import dev.pellatec.embersquesting.quest.tasks.AdvancementTask;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.CoordinatesTask;
import dev.pellatec.embersquesting.quest.tasks.CustomTask;
import dev.pellatec.embersquesting.quest.tasks.EffectTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.KillTask;
import dev.pellatec.embersquesting.quest.tasks.LocationTask;
import dev.pellatec.embersquesting.quest.tasks.PlayerDataTask;
import dev.pellatec.embersquesting.quest.tasks.StageTask;
import dev.pellatec.embersquesting.quest.tasks.StatTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnBlockTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnEntityTask;
import dev.pellatec.embersquesting.quest.tasks.XpTask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Registry of {@link TaskType}s and their dispatched codec.
 */
public final class Tasks {

    private Tasks() {
    }

    /**
     * Returns null for an unregistered name; TYPE_CODEC turns the same miss into an error result
     * instead.
     */
    @Nullable
    public static TaskType<?> type(String name) {
        return TYPES.get(name);
    }

    /**
     * Must stay declared above the built-in register calls: static fields initialize in textual
     * order, and register would otherwise find a null map. LinkedHashMap keeps registration order.
     * TYPE_CODEC looks names up only when data is decoded, so types registered later are found
     * too.
     */
    private static final Map<String, TaskType<?>> TYPES = new LinkedHashMap<>();

    /** Dispatch by the {@code "type"} string. */
    private static final Codec<TaskType<?>> TYPE_CODEC = Codec.STRING.comapFlatMap(name -> {
        TaskType<?> type = TYPES.get(name);
        // Encoding writes TaskType::name, so a type decodes back to itself; register ensures that
        // each name maps to exactly one type.
        return type == null ? DataResult.error(() -> "Unknown task type: " + name) : DataResult.success(type);
    }, TaskType::name);

    /**
     * Task codec: dispatched task fields plus an optional {@code "while"} array. A non-empty
     * {@code "while"} wraps the task in a {@link ConditionedTask}.
     */
    public static final Codec<Task> CODEC = RecordCodecBuilder.<Task>mapCodec(instance -> instance.group(
            TYPE_CODEC.<Task>dispatchMap("type", Task::type, TaskType::codec)
                    .forGetter(task -> task instanceof ConditionedTask conditioned ? conditioned.inner() : task),
            Conditions.CODEC.listOf().optionalFieldOf("while", List.of())
                    .forGetter(task -> task instanceof ConditionedTask conditioned ? conditioned.conditions() : List.of())
    ).apply(instance, (inner, conditions) -> conditions.isEmpty()
            ? inner
            : new ConditionedTask(inner, conditions))).codec();

    // ---- built-in types -----------------------------------------------------

    public static final TaskType<CheckmarkTask> CHECKMARK = register("checkmark", MapCodec.unit(CheckmarkTask::new));
    /**
     * Each name is the "type" value in saved data, so renaming a type makes previously saved tasks
     * of that type fail to decode.
     */
    public static final TaskType<ItemTask> ITEM = register("item", ItemTask.CODEC);
    public static final TaskType<KillTask> KILL = register("kill", KillTask.CODEC);
    public static final TaskType<AdvancementTask> ADVANCEMENT = register("advancement", AdvancementTask.CODEC);
    public static final TaskType<LocationTask> LOCATION = register("location", LocationTask.CODEC);
    public static final TaskType<StageTask> STAGE = register("stage", StageTask.CODEC);
    public static final TaskType<CustomTask> CUSTOM = register("custom", CustomTask.CODEC);
    public static final TaskType<UseOnBlockTask> USE_ON_BLOCK = register("use_on_block", UseOnBlockTask.CODEC);
    public static final TaskType<UseOnEntityTask> USE_ON_ENTITY = register("use_on_entity", UseOnEntityTask.CODEC);
    public static final TaskType<CoordinatesTask> COORDINATES = register("coordinates", CoordinatesTask.CODEC);
    public static final TaskType<StatTask> STAT = register("stat", StatTask.CODEC);
    public static final TaskType<PlayerDataTask> PLAYER_DATA = register("player_data", PlayerDataTask.CODEC);
    public static final TaskType<EffectTask> EFFECT = register("effect", EffectTask.CODEC);
    public static final TaskType<XpTask> XP = register("xp", XpTask.CODEC);
    /**
     * The check keeps the first registration and throws on a second one under the same name, for
     * example register("item", ...) again. During static initialization, that exception surfaces
     * as ExceptionInInitializerError.
     */
    public static <T extends Task> TaskType<T> register(String name, MapCodec<T> codec) {
        var type = new TaskType<T>(name, codec);
        if (TYPES.putIfAbsent(name, type) != null) {
            throw new IllegalStateException("Task type already registered: " + name);
        }
        return type;
    }
}
