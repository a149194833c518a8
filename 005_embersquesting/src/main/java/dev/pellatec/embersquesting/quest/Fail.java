package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.List;

/**
 * How a quest in progress fails: the triggers that fail it, the consequences given to the players
 * it fails for, and when it may be tried again.
 */
public record Fail(List<FailTrigger> on, List<Reward> consequences, Retry retry) {
    public static final Codec<Fail> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FailTriggers.CODEC.listOf().fieldOf("on").forGetter(Fail::on),
            Rewards.CODEC.listOf().optionalFieldOf("consequences", List.of()).forGetter(Fail::consequences),
            Retry.CODEC.optionalFieldOf("retry", Retry.NOW).forGetter(Fail::retry)
    ).apply(instance, Fail::new));
}
