package open.batoru.core.gameplay.rulechecks;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityANDCost;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.AbilityORCost;

public class CostRuleCheck extends RuleCheck<AbilityCost, RuleCheckData>
        implements CardRuleCheckRegistry.CardRuleCheck<AbilityCost>, PlayerRuleCheckRegistry.PlayerRuleCheck<AbilityCost>
{
    public CostRuleCheck() {
        this(null);
    }

    public CostRuleCheck(AbilityCost cost) {
        super((RuleCheckHandler<AbilityCost, RuleCheckData>) data -> cost);
    }

    @Override
    public AbilityCost check(CardRuleCheckData data) {
        return check(data, getCardIndex(data));
    }

    @Override
    public AbilityCost check(PlayerRuleCheckData data) {
        return check(data, getCardIndex(data));
    }

    private AbilityCost check(RuleCheckData data, CardIndex cardIndex) {
        List<AbilityCostList> dataCostLists = new ArrayList<>();

        // If there's no processed (by other rule checks) default costs, and no additional costs, return an empty cost.
        if (getDefault().getResult(data) == null && getRuleChecksNum() == 1) {
            return new AbilityCostListWrapper(dataCostLists);
        }

        for (int i = 0; i < getRuleChecksNum(); i++) {
            var cost = getRuleCheck(i).getResult(data);
            if (cost == null) {
                continue;
            }

            // OR (listed) costs
            if (cost instanceof AbilityORCost costOR) {
                AbilityCost[] listCosts = costOR.getCostsList();

                if (dataCostLists.isEmpty()) {
                    dataCostLists.add(new AbilityCostList());
                }

                // The initial size is necessary so that it doesn't iterate over additional items we add during this iteration
                int initialSize = dataCostLists.size();
                for (int listIndex = 0; listIndex < initialSize; listIndex++) {
                    var currentCostList = dataCostLists.get(listIndex);

                    for (int costIndex = 0; costIndex < listCosts.length; costIndex++) {
                        AbilityCost costFromList = listCosts[costIndex];
                        // If it's the first cost, edit the existing AbilityCostList
                        if (costIndex == 0) {
                            if (costFromList instanceof AbilityANDCost costAND) {
                                currentCostList.getDataArray().addAll(List.of(costAND.getCostsList()));
                            }
                            else if (costFromList != AbilityORCost.REPLACE_DEFAULT) {
                                currentCostList.getDataArray().add(costFromList);
                            }
                        }
                        // if not, create a copy and edit it.
                        else {
                            var newList = new AbilityCostList(currentCostList.getDataArray());
                            // A first AND alternative added several entries: keep only its first one to be replaced.
                            if (listCosts[0] instanceof AbilityANDCost firstAND) {
                                newList.getDataArray().subList(newList.getDataArray().size() - firstAND.getCostsList().length + 1, newList.getDataArray().size()).clear();
                            }

                            // Replace default costs, do not add
                            int arrayId = listCosts[0] != AbilityORCost.REPLACE_DEFAULT ?
                                    newList.getDataArray().size() - 1 : 0;

                            // An AND cost is split into separate entries of the list.
                            if (costFromList instanceof AbilityANDCost costAND) {
                                newList.getDataArray().set(arrayId, costAND.getCostsList()[0]);
                                for (int andIndex = 1; andIndex < costAND.getCostsList().length; andIndex++) {
                                    newList.getDataArray().add(costAND.getCostsList()[andIndex]);
                                }
                            }
                            else {
                                newList.getDataArray().set(arrayId, costFromList);
                            }

                            dataCostLists.add(newList);
                        }
                    }
                }
            }
            // A non-OR cost is appended to every existing cost list.
            else {
                if (dataCostLists.isEmpty()) {
                    dataCostLists.add(new AbilityCostList(cost));
                }
                else {
                    for (var costList : dataCostLists) {
                        costList.getDataArray().add(cost);
                    }
                }
            }
        }

        for (var costList : dataCostLists) {
            costList.setSourceDataCostLists(dataCostLists);
            costList.setSourceCardIndex(cardIndex);
        }

        // Return the first cost of the first list, or a wrapper holding the lists if there's none.
        return !dataCostLists.isEmpty() && !dataCostLists.getFirst().getDataArray().isEmpty() ?
                dataCostLists.getFirst().getDataArray().getFirst() : new AbilityCostListWrapper(dataCostLists);
    }

    private static class AbilityCostListWrapper extends AbilityCost
    {
        public AbilityCostListWrapper(List<AbilityCostList> dataCostLists) {
            super(1, 1, null, null);

            var costList = new AbilityCostList();
            costList.setSourceDataCostLists(dataCostLists);
            setSourceCostList(costList);
        }

        @Override
        public boolean canBePaid() {
            return false;
        }

        @Override
        protected void pay() {

        }
    }

    public static CardIndex getCardIndex(CardRuleCheckData data) {
        return data.getCardIndex();
    }

    public static CardIndex getCardIndex(PlayerRuleCheckData data) {
        return (CardIndex) data.getGenericData(0);
    }
}
