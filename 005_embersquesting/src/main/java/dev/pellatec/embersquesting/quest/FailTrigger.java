package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Something that fails an active quest. {@link #type()} is the field the codec dispatches on.
 */
public interface FailTrigger {
    /**
     * Must equal this trigger's key in the FailTriggers type map, because the dispatch codec
     * writes this value as "type" and reads it back through that map.
     */
    String type();

    /** Fail when the player dies. */
    record Death() implements FailTrigger {
        /**
         * Has no fields, so an object holding only the type decodes to a death trigger.
         */
        public static final MapCodec<Death> CODEC = MapCodec.unit(Death::new);

        @Override
        public String type() {
            return "death";
        }
    }

    /**
     * Fail if the quest is still active this many seconds after it was started, counted in ticks.
     */
    record Timer(int seconds) implements FailTrigger {
        /**
         * Zero or negative seconds are rejected.
         */
        public static final MapCodec<Timer> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("seconds").forGetter(Timer::seconds)
        ).apply(instance, Timer::new));

        @Override
        public String type() {
            return "timer";
        }

        /** A negative {@code startedAt} means the timer has not started and never expires. */
        public boolean expired(long startedAt, long now) {
            // The multiply is done in long so a large seconds value cannot overflow int. At 20
            // ticks a second, a 30 second timer started at tick 100 expires once now reaches 700.
            return startedAt >= 0 && now - startedAt >= seconds * 20L;
        }
    }

    /**
     * Fail if the active player leaves this dimension.
     */
    record LeaveDimension(ResourceKey<Level> dimension) implements FailTrigger {
        public static final MapCodec<LeaveDimension> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(LeaveDimension::dimension)
        ).apply(instance, LeaveDimension::new));

        @Override
        public String type() {
            return "leave_dimension";
        }
    }

    /**
     * Fail if the active player goes outside the box spanned by two block positions, optionally
     * limited to one dimension.
     */
    record LeaveArea(Optional<ResourceKey<Level>> dimension, BlockPos from, BlockPos to) implements FailTrigger {
        public static final MapCodec<LeaveArea> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("dimension").forGetter(LeaveArea::dimension),
                BlockPos.CODEC.fieldOf("from").forGetter(LeaveArea::from),
                BlockPos.CODEC.fieldOf("to").forGetter(LeaveArea::to)
        ).apply(instance, LeaveArea::new));

        @Override
        public String type() {
            return "leave_area";
        }

        public boolean inside(ResourceKey<Level> level, BlockPos pos) {
            // With no dimension set, any level passes this check.
            if (dimension.isPresent() && !level.equals(dimension.get())) {
                return false;
            }

            // Min and max let from and to be any two opposite corners. Both bounds are inclusive,
            // so from (0,0,0) to (2,2,2) admits 27 block positions.
            return pos.getX() >= Math.min(from.getX(), to.getX()) && pos.getX() <= Math.max(from.getX(), to.getX())
                    && pos.getY() >= Math.min(from.getY(), to.getY()) && pos.getY() <= Math.max(from.getY(), to.getY())
                    && pos.getZ() >= Math.min(from.getZ(), to.getZ()) && pos.getZ() <= Math.max(from.getZ(), to.getZ());
        }
    }

    /** Fail when the active player takes enough damage. */
    record Damage(float min) implements FailTrigger {
        /**
         * min defaults to 0 and cannot be negative.
         */
        public static final MapCodec<Damage> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("min", 0f).forGetter(Damage::min)
        ).apply(instance, Damage::new));

        @Override
        public String type() {
            return "damage";
        }
    }

    /**
     * Fired from KubeJS with the given id.
     */
    record KubeJs(String id) implements FailTrigger {
        public static final MapCodec<KubeJs> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(KubeJs::id)
        ).apply(instance, KubeJs::new));

        @Override
        public String type() {
            return "kubejs";
        }
    }
}
