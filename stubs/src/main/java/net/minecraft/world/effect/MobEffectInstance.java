// Stand-in for Minecraft's running effect: which, how long (ticks) and how strong.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    /** Counts one tick off; false once the effect has run out. */
    public boolean tick() {
        return --duration > 0;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
