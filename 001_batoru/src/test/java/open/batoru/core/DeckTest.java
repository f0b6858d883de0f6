/*
 * Checks Deck.getValidStatus and the deck export against the starter deck read from the decks
 * folder. Each case changes the starter by a few cards built here. It keeps the other counts
 * legal, so only the rule under test fails and its status shows. The card helper builds a red
 * HANAYO card that allows every format, so only the settings a case passes can decide the result.
 */
package open.batoru.core;

import static open.batoru.core.Deck.DeckStatus.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.data.Card;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardFlag;
import open.batoru.data.CardConst.CardLRIGTeam;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;

/** Deck legality (getValidStatus) on the shipped starter deck, changed by cards made here. */
class DeckTest {

	@BeforeAll
	static void loadShippedCards() throws Exception {
		ClientStart.start();
	}

	private static Deck starter() throws IOException {
		Deck deck = new Deck();
		// One image set per line, each added as one copy.
		Files.readAllLines(Path.of("decks/WX24D1_WhiteAltHope.deck")).forEach(deck::addCard);
		return deck;
	}

	/** A red HANAYO card of every format, registered under the image set, which is returned. */
	private static String card(String imageSet, CardType type, int level, Consumer<Card> more) {
		Card card = new Card() {};
		card.setImageSets(imageSet);
		card.setType(type);
		card.setLRIGType(CardLRIGType.HANAYO);
		card.setColor(CardColor.RED);
		card.setLevel(level);
		card.setPlayFormat(PlayFormat.values());
		more.accept(card);
		return imageSet;
	}

	@Test
	void countsDecideTheStatus() throws IOException {
		assertEquals(READY, starter().getValidStatus());
		assertEquals(ZEROLRIG, new Deck().getValidStatus());
		// addCard refuses with -1. The starter already holds four TST01-007 and one TST01-001.
		assertEquals(-1, starter().addCard("TST01-007"), "a fifth copy");
		assertEquals(-1, starter().addCard("TST01-001"), "a second copy in the LRIG deck");

		Deck deck = starter();
		deck.removeCard("TST01-014");
		assertEquals(CARDLIMIT_MAIN, deck.getValidStatus());

		// Adding a life-burst SIGNI brings the main deck back to its count, so the only fault left
		// is the burst count: the starter's 20 plus this one.
		deck.addCard(card("W1D-LB", CardType.SIGNI, 1, c -> c.setCardFlags(CardFlag.LIFEBURST)));
		assertEquals(CARDLIMIT_LIFEBURST, deck.getValidStatus(), "21 life bursts");

		deck = starter();
		// The starter's 5 LRIG-deck cards plus six ARTS make the 11.
		for (int i = 1; i <= 6; i++) deck.addCard(card("W1D-A" + i, CardType.ARTS, 0, c -> {}));
		assertEquals(CARDLIMIT_LRIG, deck.getValidStatus(), "11 LRIG deck cards");
	}

	@Test
	void pieceRules() throws IOException {
		Deck deck = starter();
		String lonePiece = card("W1D-P1", CardType.PIECE, 0, c -> {});
		deck.addCard(lonePiece);
		assertEquals(CARDLIMIT_PIECE_LRIG, deck.getValidStatus(), "pieces need three level 0 LRIGs");

		// With the starter's one level 0 LRIG, two more make the three that the piece needs.
		deck.addCard(card("W1D-L1", CardType.LRIG, 0, c -> {}));
		deck.addCard(card("W1D-L2", CardType.LRIG, 0, c -> {}));
		assertEquals(READY, deck.getValidStatus());

		deck.addCard(card("W1D-P2", CardType.PIECE, 0, c -> c.setLRIGTeam(CardLRIGTeam.DREAM_TEAM)));
		deck.addCard(card("W1D-P3", CardType.PIECE, 0, c -> c.setLRIGTeam(CardLRIGTeam.SANBAKA)));
		assertEquals(CARDLIMIT_PIECE, deck.getValidStatus(), "three pieces");

		// Without the team-less piece, two team pieces remain, which now fails on teams rather
		// than on the piece count.
		deck.removeCard(lonePiece);
		assertEquals(CARDLIMIT_PIECE_TEAM, deck.getValidStatus(), "two team pieces");
	}

	@Test
	void restrictionsAndReleaseDates() throws IOException {
		Deck deck = starter();
		deck.addCard(card("W1D-S1", CardType.ARTS, 0, c -> c.setSpecialRestriction((imageSet, d) -> true)));
		assertEquals(RESTRICTED_SPECIAL, deck.getValidStatus());

		deck = starter();
		// Two copies out and two in keep the main deck's count, so only the limit of one can fail.
		deck.removeCard("TST01-014");
		deck.removeCard("TST01-014");
		String limitedToOne = card("W1D-R1", CardType.SIGNI, 1, c -> c.setBanlistRestriction(RestrictType.ONE));
		deck.addCard(limitedToOne);
		deck.addCard(limitedToOne);
		assertEquals(RESTRICTED, deck.getValidStatus(), "two copies of a card limited to one");

		deck = starter();
		deck.addCard(card("W1D-B2", CardType.LRIG, 2, c -> c.setColor(CardColor.BLUE)));
		assertEquals(RESTRICTED, deck.getValidStatus(), "DIVA decks keep one colour per LRIG type");

		deck = starter();
		// Swapping one card for an unreleased one keeps the counts legal.
		deck.removeCard("TST01-014");
		deck.addCard(card("W1D-U1", CardType.SIGNI, 1, c -> c.setReleaseDate("2999-01-01")));
		assertEquals(UNRELEASED, deck.getValidStatus());
	}

	@Test
	void exportCountsAWholeNumberOnly() {
		Deck deck = new Deck();
		// "W1D-01" and "W1D-1" share the prefix W1D and export as "01" and "1", which stay
		// separate entries. "01" has one copy and no count, while "1" has two copies and gets
		// ":2".
		String one = card("W1D-01", CardType.SIGNI, 1, c -> {}), other = card("W1D-1", CardType.SIGNI, 1, c -> {});
		deck.addCard(one);
		deck.addCard(other);
		deck.addCard(other);
		assertEquals("W1D=01,1:2", CardDataImageSet.decompressImageSetData(deck.exportAsCompressedData()));
	}
}
