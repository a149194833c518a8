package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.server.QuestApi;
import dev.pellatec.embersquesting.server.ServerQuests;

import net.minecraft.server.level.ServerPlayer;

/**
 * Passes while another quest (by its full {@code chapter/name} id) is in the given state for the
 * player, {@code completed} by default. A claimed quest also counts as completed.
 */
public record QuestCondition(String quest, QuestState status) implements Condition {
  public static final MapCodec<QuestCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          Codec.STRING.fieldOf("quest").forGetter(QuestCondition::quest),
          QuestState.CODEC.optionalFieldOf("status", QuestState.COMPLETED).forGetter(QuestCondition::status))
      .apply(instance, QuestCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.QUEST;
  }

  @Override
  public boolean test(ServerPlayer player) {
    QuestState state = QuestApi.state(player, ServerQuests.book(), this.quest);
    return state == this.status || this.status == QuestState.COMPLETED && state == QuestState.CLAIMED;
  }
}
