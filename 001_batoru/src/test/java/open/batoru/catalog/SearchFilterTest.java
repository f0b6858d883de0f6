/*
 * Runs the catalog's SearchFilter against a Catalog that only records what it is handed: the list
 * of cards shown and the image-set bias. After each filter call the test checks how many of the 16
 * shipped cards remain, so the expected counts depend on those cards' data. JUnit makes a new
 * instance per test, so every test starts with a new filter and an empty bias.
 */
package open.batoru.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.data.Card;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardSIGNIClass;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.data.CardLoader;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;
import open.batoru.parsers.RestrictedCardsParser.SpecialRestrictType;

/** The catalog filter rules, on the 16 shipped cards. */
class SearchFilterTest {
	private List<Card> shown = new ArrayList<>();
	private String bias = "";

	private final SearchFilter filter = new SearchFilter(new Catalog() {
		@Override public void setImageSetBias(String imageSetBias) { bias = imageSetBias; }
		// A reset refills the shown list with every loaded card.
		@Override public void resetSortingList() { shown = new ArrayList<>(CardLoader.getCachedDataCardObjectArray()); }
		@Override public void resetCatalogScroll() {}
		@Override public List<Card> getSortingList() { return shown; }
		@Override public void updateSortingList(List<Card> sortingList) { shown = sortingList; }
		@Override public void updateCatalog() {}
		@Override public void updateCardsCountMessage(int cardsCount) {}
	});

	@BeforeAll
	static void loadShippedCards() throws Exception {
		// Starting the client loads the shipped cards that CardLoader serves.
		ClientStart.start();
	}

	@Test
	void searchByNameDescriptionOrImageSet() {
		// A plain term searches names. The "!!" and "??" prefixes switch the search to
		// descriptions and image sets, and the image-set search also passes its term on as the
		// bias.
		filter.search("KINDLE");
		assertEquals(4, shown.size());
		filter.search("!!BANISH");
		assertEquals(5, shown.size());
		filter.search("??TST01-01");
		assertEquals(7, shown.size());
		assertEquals("TST01-01", bias);
		filter.search("??tst01");
		assertEquals(0, shown.size(), "image sets keep their case");
		filter.filterSets("TST01");
		filter.search("");
		// All 16 are shown under the TST01 set filter, so every shipped card belongs to TST01.
		assertEquals(16, shown.size());
		assertEquals("TST01", bias, "a name search goes back to the set's bias");
	}

	@Test
	void levelAndPowerFilters() {
		filter.filterLevel(0);
		assertEquals(1, shown.size(), "ARTS and spells have no level");
		filter.filterLevel(2);
		assertEquals(4, shown.size());
		// ANY_NUMBER lifts the level filter, so the power filter acts alone.
		filter.filterLevel(SearchFilter.ANY_NUMBER);
		filter.filterPower(10);
		assertEquals(2, shown.size(), "10000 to 10999");
	}

	@Test
	void listFilters() {
		filter.filterType(CardType.SIGNI);
		assertEquals(10, shown.size());
		filter.filterType(null);
		filter.filterColor(CardColor.RED);
		// All 16 remain, so every shipped card is red; adding blue as the second colour then
		// leaves none.
		assertEquals(16, shown.size());
		filter.filterColor2(CardColor.BLUE);
		assertEquals(0, shown.size(), "two colours: both");
		filter.filterColor(null);
		filter.filterColor2(null);
		filter.filterLRIGType(CardLRIGType.HANAYO);
		assertEquals(5, shown.size());
		filter.filterLRIGType(CardLRIGType.NO_LRIG_LIMIT);
		assertEquals(11, shown.size());
		filter.filterLRIGType(null);
		filter.filterClass(CardSIGNIClass.WEAPON);
		assertEquals(5, shown.size());
		filter.filterClass(null);
		filter.filterSets("TST02");
		assertEquals(0, shown.size());
		// An empty set string lifts the set filter.
		filter.filterSets("");
		filter.filterRestrict(RestrictType.ONE, null);
		assertEquals(0, shown.size());
		filter.filterRestrict(RestrictType.NONE, SpecialRestrictType.UNRELEASED);
		assertEquals(0, shown.size());
		filter.filterRestrict(RestrictType.NONE, null);
		filter.filterFormat(PlayFormat.KEY);
		assertEquals(16, shown.size());
	}

	@Test
	void lifeBurstAndGuardAreTriState() {
		// The first two calls give 5 and 11, which add up to 16, so they split the cards by
		// whether they have a life burst.
		filter.filterLifeBurst(false, true);
		assertEquals(5, shown.size());
		filter.filterLifeBurst(false, false);
		assertEquals(11, shown.size());
		filter.filterLifeBurst(true, false);
		assertEquals(11, shown.size(), "no change while passing through indeterminate");
		filter.filterLifeBurst(true, true);
		assertEquals(16, shown.size());
		filter.filterGuard(false, true);
		assertEquals(2, shown.size());
	}

	@Test
	void keywordFiltersToggleAndInvert() {
		SearchFilter.AdvancedKeywordFilter enter = new SearchFilter.AdvancedKeywordFilter("@E", null);
		filter.filterToggleKeyword(enter);
		assertEquals(4, shown.size());
		// Inverting keeps the 12 cards without "@E": 16 - 4.
		filter.filterToggleInvertKeywords();
		assertEquals(12, shown.size());
		filter.filterToggleKeyword(enter);
		assertEquals(16, shown.size(), "the same keyword again removes it");
		// A keyword may carry its own card test. Here 16 - 12 = 4 cards match "@E" or are level 3.
		filter.filterToggleKeyword(new SearchFilter.AdvancedKeywordFilter("@X", card -> card.getLevel() == 3));
		assertEquals(12, shown.size(), "inverted: neither the keyword nor the card test");
		filter.clearKeywordFilter();
		assertEquals(16, shown.size());
	}
}
