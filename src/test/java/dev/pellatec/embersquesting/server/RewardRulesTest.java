/*
 * Checks two reward rules without a game: which rewards RewardEngine.picked pays for a claim given
 * the player's pick and the known tables, and which reward lists Rewards.inClaimAll lets claim all
 * pay.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.FlaggedReward;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.Rewards;
import dev.pellatec.embersquesting.reward.TableReward;
import dev.pellatec.embersquesting.reward.XpReward;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which rewards a claim pays. */
class RewardRulesTest {
    /**
     * Constants, so the expected lists hold the very instances passed in.
     */
    private static final Reward ONE = new XpReward(1, 0);
    private static final Reward TWO = new XpReward(2, 0);
    private static final Reward THREE = new XpReward(3, 0);

    @Test
    void aChoiceRewardPaysOnlyItsPick() {
        List<Reward> rewards = List.of(THREE, new ChoiceReward(List.of(ONE, TWO)));
        // With a choice present, no pick, or pick 2 when the choice has only indexes 0 and 1,
        // gives null.
        assertNull(RewardEngine.picked(rewards, OptionalInt.empty(), Map.of()));
        assertNull(RewardEngine.picked(rewards, OptionalInt.of(2), Map.of()));
        // Pick 1 pays the plain reward plus the choice's second option.
        assertEquals(List.of(THREE, TWO), RewardEngine.picked(rewards, OptionalInt.of(1), Map.of()));
        // A choice-mode table offers its entries the same way.
        RewardTable table = new RewardTable("loot", "", "", new RandomReward(List.of(new RandomReward.Option(ONE, 1),
                new RandomReward.Option(TWO, 1)), 1, 0));
        // The table is found by name in the map, and pick 0 pays its first entry alone.
        assertEquals(List.of(ONE), RewardEngine.picked(List.of(new TableReward("loot", TableReward.Mode.CHOICE)),
                OptionalInt.of(0), Map.of("loot", table)));
    }

    @Test
    void claimAllLeavesOutChoicesAndRewardsKeptForTheirOwnClaim() {
        // Plain rewards qualify. A choice, a choice-mode table or a reward flagged MANUAL keeps
        // the list out, while one flagged CLAIM is let in.
        assertTrue(Rewards.inClaimAll(List.of(ONE, TWO)));
        assertFalse(Rewards.inClaimAll(List.of(ONE, new ChoiceReward(List.of(ONE, TWO)))));
        assertFalse(Rewards.inClaimAll(List.of(new TableReward("loot", TableReward.Mode.CHOICE))));
        assertFalse(Rewards.inClaimAll(List.of(FlaggedReward.of(ONE, Reward.Auto.MANUAL, false))));
        assertTrue(Rewards.inClaimAll(List.of(FlaggedReward.of(ONE, Reward.Auto.CLAIM, false))));
    }
}
