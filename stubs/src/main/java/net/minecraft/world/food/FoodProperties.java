// Stand-in for Minecraft's food component: nutrition, saturation and whether it can always be eaten.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    public static final Codec<FoodProperties> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ExtraCodecs.NON_NEGATIVE_INT.fieldOf("nutrition").forGetter(FoodProperties::nutrition),
            Codec.FLOAT.fieldOf("saturation").forGetter(FoodProperties::saturation),
            Codec.BOOL.optionalFieldOf("can_always_eat", false).forGetter(FoodProperties::canAlwaysEat)
    ).apply(i, FoodProperties::new));

    public static final class Builder {
        private int nutrition;
        private float saturationModifier;
        /**
         * Nothing sets this here, so built foods never have it, while the game's builder offers
         * alwaysEdible.
         */
        private boolean canAlwaysEat;

        public Builder nutrition(int value) {
            this.nutrition = value;
            return this;
        }

        public Builder saturationModifier(float value) {
            this.saturationModifier = value;
            return this;
        }

        /** Saturation is nutrition × modifier × 2, as the game computes it. */
        public FoodProperties build() {
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat);
        }
    }
}
