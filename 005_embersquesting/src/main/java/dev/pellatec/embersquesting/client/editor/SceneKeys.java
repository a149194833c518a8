package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Reading and writing the numbers of scene keyframes and steps as the editor keeps them in JSON:
 * vectors as three numbers, numbers without float noise.
 */
public final class SceneKeys {
    private SceneKeys() {
    }

    /** A vector stored as {@code [x, y, z]}; null when the value is not three numbers. */
    @Nullable
    public static Vec3 vec(@Nullable JsonElement value) {
        if (value instanceof JsonArray array && array.size() == 3) {
            return number(array.get(0)) && number(array.get(1)) && number(array.get(2))
                    ? new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble())
                    : null;
        }
        return null;
    }

    /**
     * A number as the editor writes it: rounded to four decimals, and whole numbers without a
     * fraction, so 2.0 reads "2" and a float's 0.30000001 reads "0.3".
     */
    public static JsonPrimitive num(double value) {
        double rounded = Math.round(value * 10000) / 10000.0;
        if (rounded == Math.rint(rounded) && Math.abs(rounded) < 1e15) {
            return new JsonPrimitive((long) rounded);
        }
        return new JsonPrimitive(rounded);
    }

    private static boolean number(@Nullable JsonElement e) {
        return e instanceof JsonPrimitive p && p.isNumber();
    }
}
