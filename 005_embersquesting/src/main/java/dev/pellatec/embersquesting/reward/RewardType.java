package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.MapCodec;

/** A registered kind of reward: its {@code type} name and the codec of its fields. */
public record RewardType<T extends Reward>(String name, MapCodec<T> codec) {
}
