/*
 * Keeps raw cost strings and turns each into an AbilityCostList: every 'C' becomes one coin, and
 * the remaining characters become an ener cost.
 */
package open.batoru.data;

import java.util.ArrayList;
import java.util.List;

import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.EnerCost;

public class CardDataCost {

	private final List<String> dataCardCost;

	public CardDataCost() {
		dataCardCost = new ArrayList<>();
	}

	/**
	 * Appends; strings from earlier calls stay in the list.
	 */
	public void set(String... costStrings) {
		dataCardCost.addAll(List.of(costStrings));
	}

	/**
	 * Returns the live list, so changes made by callers alter what is exported.
	 */
	public List<String> getDataArray() {
		return dataCardCost;
	}

	public List<AbilityCostList> exportAsCostListsDataArray() {
		final List<AbilityCostList> dataCostLists = new ArrayList<>();

		for (String costString : dataCardCost) {
			final AbilityCostList costList = new AbilityCostList();

			// E.g. "RRC" gives CoinCost(1) and EnerCost("RR"); an empty string adds an empty cost
			// list.
			int cacheCountCoinCosts = (int) costString.chars()
					.filter(character -> character == 'C')
					.count();

			if (cacheCountCoinCosts > 0) {
				// Add Coin Cost if card has it.
				costList.getDataArray().add(new CoinCost(cacheCountCoinCosts));
			}

			String cacheColorCosts = costString.replace(String.valueOf('C'), "");

			if (!cacheColorCosts.isEmpty()) {
				// Add Colored Cost if card has it.
				costList.getDataArray().add(new EnerCost(cacheColorCosts));
			}

			dataCostLists.add(costList);
		}

		if (dataCostLists.isEmpty()) {
			// Add Colorless Cost of 0 if no costs are present.
			dataCostLists.add(new AbilityCostList(
					new EnerCost(Cost.colorless(0))
			));
		}

		return dataCostLists;
	}
}
