/*
 * Checks how CostRuleCheck folds an added rule check into its base cost. When the added check
 * returns an OR of two AND costs, the result holds one cost list per alternative, each with the
 * base cost first, then that alternative's parts.
 */
package open.batoru.core.gameplay.rulechecks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityANDCost;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.AbilityORCost;

class CostRuleCheckTest {

    /**
     * Builds an unpayable cost whose pay does nothing; the anonymous class keeps Object's equals,
     * so list equality compares these costs by identity.
     */
    private static AbilityCost cost() {
        return new AbilityCost(1, 1, null, null) {
            @Override public boolean canBePaid() { return false; }
            @Override protected void pay() { }
        };
    }

    @Test
    void andCostIsSplitInEveryAlternative() {
        AbilityCost base = cost(), a = cost(), b = cost(), c = cost(), d = cost();
        CostRuleCheck ruleCheck = new CostRuleCheck(base);
        ruleCheck.addRuleCheck(data -> new AbilityORCost(new AbilityANDCost(a, b), new AbilityANDCost(c, d)), null);

        List<List<AbilityCost>> lists = ruleCheck.check(new CardRuleCheckData(null, null, null))
                .getSourceCostList().getSourceDataCostLists().stream().map(AbilityCostList::getDataArray).toList();
        // base, a, b and base, c, d: base repeats in both lists, and the AND parts stay in their
        // given order.
        assertEquals(List.of(List.of(base, a, b), List.of(base, c, d)), lists);
    }
}
