package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The codec half of a fail trigger, kept out of {@link FailTrigger}.
 */
public final class FailTriggers {
    /**
     * Each key must equal the type() of the record its codec builds, or an encoded trigger writes
     * a name that then fails to decode. Map.of also rejects duplicate keys when the class loads.
     */
    private static final Map<String, MapCodec<? extends FailTrigger>> TYPES = Map.of(
            "death", FailTrigger.Death.CODEC,
            "timer", FailTrigger.Timer.CODEC,
            "leave_dimension", FailTrigger.LeaveDimension.CODEC,
            "leave_area", FailTrigger.LeaveArea.CODEC,
            "damage", FailTrigger.Damage.CODEC,
            "kubejs", FailTrigger.KubeJs.CODEC
    );

    // Validated before dispatch so an unknown type gives a clear error.
    private static final Codec<String> TYPE_CODEC = Codec.STRING.validate(name ->
            TYPES.containsKey(name)
                    ? DataResult.success(name)
                    : DataResult.error(() -> "Unknown fail trigger: " + name));

    /**
     * TYPES::get only sees names TYPE_CODEC has already accepted, so it never returns null here.
     */
    public static final Codec<FailTrigger> CODEC = TYPE_CODEC.dispatch("type", FailTrigger::type, TYPES::get);

    private FailTriggers() {
    }

    /** The codec behind a type name, or null if the name is unknown. */
    @Nullable
    public static MapCodec<? extends FailTrigger> type(String name) {
        return TYPES.get(name);
    }

    /**
     * Plain types match by name, {@code kubejs} by the id it was fired with.
     */
    public static boolean matches(FailTrigger trigger, String id) {
        // A KubeJs trigger matches only its own id, so the name "kubejs" matches one only if that
        // is also its id.
        return trigger instanceof FailTrigger.KubeJs kube ? kube.id().equals(id) : trigger.type().equals(id);
    }
}
