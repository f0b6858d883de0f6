package open.batoru.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import open.batoru.catalog.CardSorter;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.parsers.RestrictedCardsParser;

/**
 * Contains a player's deck data.
 */
public final class Deck
{
	/**
	 * Defines the type of the requested deck that should be interacted with.<br />
	 * </br>
	 * <ul>
	 * <li><b>MAIN</b>: The main deck</li>
	 * <li><b>LRIG</b>: The LRIG deck</li>
	 * </ul>
	 */
	public enum DeckType
	{
		MAIN,
		LRIG
	}

	/**
	 * Indicates the validity status of the deck according to the deck's gameplay rules.<br />
	 * </br>
	 * <ul>
	 * <li><b>READY</b>: The deck is ready to play.</li>
	 * <li><b>ZEROLRIG</b>: The deck does not contain any Level 0 LRIG cards, so it is considered as invalid for play.</li>
	 * <li><b>CARDLIMIT_LIFEBURST</b>: Lifeburst cards can't exceed 20 in the deck.</li>
	 * <li><b>CARDLIMIT_MAIN</b>: The total number of cards in the main deck must exactly be 40.</li>
	 * <li><b>CARDLIMIT_LRIG</b>: The total number of cards in the LRIG deck can't exceed 10, unless 3 or more Level 0 LRIG exist inside it.
	 * In this case, the maximum number can rise to 12 cards.</li>
	 * <li><b>CARDLIMIT_PIECE_LRIG</b>: Exactly 3 Level 0 LRIG cards must exist inside the LRIG deck if it contains Piece cards.</li>
	 * <li><b>CARDLIMIT_PIECE_TEAM</b>: More than 1 Piece card of a LRIG team exists in the LRIG deck.</li>
	 * <li><b>CARDLIMIT_PIECE</b>: The LRIG deck contains more than 2 Piece cards, or more than 10 non-Piece cards.</li>
	 * <li><b>RESTRICTED</b>: One or more of the restricted cards (or the simultaneous limit)
	 * inside the deck exceeds the allowed amount, or the LRIG colors don't match in a DIVA-compatible deck.<br />
	 * <i>For example, if a normal deck card is labelled as Restricted (which is allowed only 1 copy per deck),
	 * having 2 cards of that type inside the deck results in this status.</i></li>
	 * <li><b>RESTRICTED_SPECIAL</b>: If one or more special restricted cards exists inside the deck, then this status should be returned.</li>
	 * <li><b>UNRELEASED</b>: There is at least 1 unreleased card in this deck.</li>
	 * </ul>
	 */
	public enum DeckStatus
	{
		READY,
		ZEROLRIG,
		CARDLIMIT_LIFEBURST,
		CARDLIMIT_MAIN,
		CARDLIMIT_LRIG,
		CARDLIMIT_PIECE_LRIG,
		CARDLIMIT_PIECE_TEAM,
		CARDLIMIT_PIECE,
		RESTRICTED,
		RESTRICTED_SPECIAL,
		UNRELEASED
	}

	/**
	 * Defines the deck direction indicating the location of where an action shall take place.<br />
	 * </br>
	 * <ul>
	 * <li><b>TOP</b>: Indicates the first index (0) position of the first card inside a deck array.</li>
	 * <li><b>BOTTOM</b>: Indicates the last index position of the last card inside a deck array.</li>
	 * </ul>
	 */
	public enum DeckPosition
	{
		TOP,
		BOTTOM
	}

	/**
	 * Both lists hold ImageSet strings. A double-faced card stores both faces, and each list is
	 * re-sorted after every add and remove, so indexes never stay stable across changes.
	 */
	private final List<String> deckMain = new ArrayList<>();
	private final List<String> deckLRIG = new ArrayList<>();
	/**
	 * Keyed by ImageSet. The value grows one line per mark until it is unmarked or cleared.
	 */
	private final Map<String, String> specialRestrictMarkedMap = new HashMap<>();

	public Deck() {}

	/**
	 * @param toCopy A valid Deck object.
	 */
	public Deck(Deck toCopy)
	{
		// Goes through addCard so copy limits and the TOKEN rule apply again. getCachedArray omits
		// back faces, and addCard re-adds them, so they are not doubled. Special restriction marks
		// are not copied.
		for(String imageSet : toCopy.getCachedArray())
			addCard(imageSet);
	}

	/**
	 * Adds a card to the deck. Typically, it should be applied
	 * only to non-opponent decks.
	 *
	 * @param imageSet An ImageSet value where data should be retrieved.
	 * @return The index of the added card in the corresponding deck's array. The index starts from 0. If the card
	 * couldn't be added to the deck, then a value of -1 should  be returned.
	 */
	public int addCard(String imageSet)
	{
		Card cardObject = CardLoader.getCardByImageSet(imageSet);
		// Unknown ImageSets and TOKEN cards are never added; the caller gets -1.
		if(cardObject == null || cardObject.getBanlistRestriction() == RestrictedCardsParser.RestrictType.TOKEN)
			return -1;

		DeckType deckType;
		List<String> deckArray;
		if(isMainDeckCard(cardObject))
		{
			deckType = DeckType.MAIN;
			deckArray = deckMain;
		}
		else
		{
			deckType = DeckType.LRIG;
			deckArray = deckLRIG;
		}

		// A main-deck card allows at most 4 copies and an LRIG-deck card only 1. getCardCount
		// compares Card objects by reference, so ImageSets that load the same Card share one
		// count.
		if((deckType == DeckType.MAIN && getCardCount(cardObject) >= 4) ||
			deckType == DeckType.LRIG && getCardCount(cardObject) >= 1)
			return -1;

		deckArray.add(imageSet);
		// The paired face goes into the same list, so a double-faced card always occupies two
		// entries.
		if(cardObject.getDoubleFacedCardPairObject() != null)
			deckArray.add(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet));

		sortDeck(deckType);
		// This is the index after sorting, not the insertion position. With several copies of the
		// ImageSet it is the last one.
		return deckArray.lastIndexOf(imageSet);
	}

	/**
	 * Removes a card from the deck. Typically, it should be applied
	 * only to non-opponent decks.
	 *
	 * @param imageSet An ImageSet value where data should be retrieved.
	 */
	public void removeCard(String imageSet)
	{
		List<String> deck;
		if(deckMain.contains(imageSet))
			deck = deckMain;
		else if(deckLRIG.contains(imageSet))
			deck = deckLRIG;
		else
			return;

		// List.remove(Object) drops only the first matching entry, so one copy is removed per
		// call.
		deck.remove(imageSet);
		Card cardObject = CardLoader.getCardByImageSet(imageSet);
		// No null check is needed, because the ImageSet was found in a deck and addCard only
		// stores ImageSets that loaded a Card.
		if(cardObject.getDoubleFacedCardPairObject() != null)
			deck.remove(deck.lastIndexOf(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet)));

		sortDeck(deck == deckMain ? DeckType.MAIN : DeckType.LRIG);
	}

	/**
	 * Clears all card contents from the deck.
	 */
	public void clearDeck()
	{
		// Special restriction marks are kept. Use clearSpecialRestrictedMarkedCards to drop them
		// too.
		deckMain.clear();
		deckLRIG.clear();
	}

	/**
	 * Marks the given card to indicate that the card has a special restriction value.
	 *
	 * @param imageSet An ImageSet value where data should be retrieved.
	 * @param sourceCardName The card that extends the artificial restriction to this card
	 *                 Basically, the card that mentions the given text restriction. This should be supplied only
	 *                 if the card imposes an artificial restriction over the card, rather than including
	 *                 a redundant restriction text.
	 * @param textRestriction A complete description string that indicates the reason to why the given card
	 *                          is not allowed for play. The string will be displayed as an tooltip description
	 *                          for deck-building functions.
	 */
	public void markCardAsSpecialRestricted(String imageSet, String sourceCardName, String textRestriction)
	{
		String oldRestrictText = specialRestrictMarkedMap.get(imageSet);
		// Produces - "text"(source), or - "text" when the source is null. Repeated marks on one
		// ImageSet are joined by newlines.
		textRestriction = "- \"" + textRestriction + "\""
			+ (sourceCardName != null? "(" + sourceCardName + ")" : "");

		if(oldRestrictText != null)
			textRestriction = oldRestrictText + "\n" + textRestriction;

		specialRestrictMarkedMap.put(imageSet, textRestriction);
	}

	/**
	 * Removes the corresponding special restriction marking of this card.
	 *
	 * @param imageSet An ImageSet value where data should be retrieved.
	 */
	public void unmarkSpecialRestrictedCard(String imageSet)
	{
		specialRestrictMarkedMap.remove(imageSet);
	}

	/**
	 * Checks if the given card is already marked as special restricted. This doesn't mean
	 * that the card is verified as restricted through checking using
	 * {@link #containsSpecialRestrictedCards()}, but rather, the card is marked through
	 * marking functions.
	 *
	 * @param imageSet An ImageSet value where data should be retrieved.
	 * @return True if the given card is in the special restrict marked map, false otherwise.
	 */
	public boolean isCardMarkedAsSpecialRestricted(String imageSet)
	{
		return specialRestrictMarkedMap.containsKey(imageSet);
	}

	/**
	 * Returns the special restrict text description of the given card if marked.
	 *
	 * @param imageSet An ImageSet value where data should be retrieved.
	 * @return A valid text description of the special restricted card.
	 */
	public String getSpecialRestrictText(String imageSet)
	{
		return specialRestrictMarkedMap.get(imageSet);
	}

	/**
	 * Clears the contents of the special restrict marked map.
	 */
	public void clearSpecialRestrictedMarkedCards()
	{
		specialRestrictMarkedMap.clear();
	}

	/**
	 * Retrieves the total number of occurrences of a given card inside the main or LRIG decks.
	 *
	 * @param cardObject A valid Card object. If the card is a double-faced card, then one of the faces
	 *                         may be specified.
	 * @return The total number of occurrences of the given card. The minimum value should be 0 and the
	 * maximum value should be 4.
	 */
	public int getCardCount(Card cardObject)
	{
		List<String> deckArray = isMainDeckCard(cardObject)? deckMain : deckLRIG;
		// Compares by reference and counts every entry, including stored back faces.
		return (int) deckArray.stream().filter(imageSet -> CardLoader.getCardByImageSet(imageSet) == cardObject).count();
	}

	/**
	 * Retrieves the total number of cards inside the deck.
	 *
	 * @param deckType The type of the desired deck data which should be set. The deck type must
	 *                    either be {@link DeckType#MAIN} or {@link DeckType#LRIG}.
	 * @return The total number of cards deck array. If the deck argument contains <code>MAIN</code>, then
	 * the total number of cards in the main deck should be returned, otherwise vice-versa.
	 */
	public int getTotalCards(DeckType deckType)
	{
		List<String> deckArray = deckType == DeckType.MAIN? deckMain : deckLRIG;
		// Back faces are skipped so a double-faced card counts once. For example, 39 single cards
		// plus one double-faced card stored as 41 entries gives 40.
		return (int) deckArray.stream().filter(this::isNotDoubleFacedCardPair).count();
	}

	/**
	 * Sorts the deck's card contents based on its corresponding card data attributes (i.e. type, color, etc.).
	 *
	 * @param deckType The type of deck that should be sorted.
	 */
	public void sortDeck(DeckType deckType)
	{
		CardSorter.sortDeck(deckType == DeckType.MAIN? deckMain : deckLRIG);
	}

	/**
	 * Only the main deck is shuffled. This breaks the sorted order until sortDeck is called again.
	 */
	public void shuffleDeck()
	{
		Collections.shuffle(deckMain);
	}

	/**
	 * Returns a new list with the LRIG deck first, then the main deck, with back faces left out.
	 * The Deck copy constructor and every deck-wide check rely on this view.
	 */
	public List<String> getCachedArray()
	{
		List<String> cachedList = new ArrayList<>();
		cachedList.addAll(deckLRIG.stream().filter(this::isNotDoubleFacedCardPair).toList());
		cachedList.addAll(deckMain.stream().filter(this::isNotDoubleFacedCardPair).toList());

		return cachedList;
	}

	/**
	 * Unlike the no-argument overload, Stream.toList returns an unmodifiable list.
	 */
	public List<String> getCachedArray(DeckType deckType)
	{
		List<String> deckArray = deckType == DeckType.MAIN? deckMain : deckLRIG;
		return deckArray.stream()
			.filter(this::isNotDoubleFacedCardPair).toList();
	}

	/**
	 * Gets the total number of cards with Lifeburst ability inside the main deck.
	 *
	 * @return The total Lifeburst cards in the main deck.
	 */
	public int getLifeBurstCount()
	{
		// Counts every entry in the main list, without filtering out back faces.
		return (int) deckMain
			.stream()
			.filter(imageSet -> CardLoader.getCardByImageSet(imageSet).hasLifeBurst())
			.count();
	}

	/**
	 * Gets the total number of Level 0 LRIGs in the LRIG deck.
	 *
	 * @return The total number of Level 0 LRIGs in the LRIG deck.
	 */
	public int getZeroLevelLRIGCount()
	{
		// Only cards whose primary type is LRIG and whose level is 0 count. Other LRIG-deck cards
		// at level 0 are ignored.
		return (int) deckLRIG
			.stream()
			.filter(imageSet -> CardLoader.getCardByImageSet(imageSet).getType().getPrimaryValue() == CardConst.CardType.LRIG &&
			CardLoader.getCardByImageSet(imageSet).getLevel() == 0)
			.count();
	}

	/**
	 * Gets the total number of Piece cards in the LRIG deck that belong to a LRIG team.
	 *
	 * @return The total number of LRIG team Piece cards.
	 */
	public int getPieceTeamLimitCount()
	{
		return (int) deckLRIG
			.stream()
			.filter(imageSet -> CardLoader.getCardByImageSet(imageSet).getType().getPrimaryValue() == CardConst.CardType.PIECE &&
			CardLoader.getCardByImageSet(imageSet).getLRIGTeam() != null)
			.count();
	}

	/**
	 * Checks if a single DIVA LRIG type or all LRIG types have one color
	 * matching throughout the LRIG's DIVA color.
	 *
	 * @return The color-mismatched LRIG types. An empty array is returned
	 * if all LRIG types within the deck have a single color matching throughout the DIVA cards.
	 */
	public List<CardConst.CardLRIGType> checkDivaMatchingLRIGColors()
	{
		// The first matching card of each LRIG type sets the reference color. Each later card that
		// doesn't match adds its type again, so the result can hold duplicates.
		Map<CardConst.CardLRIGType, CardDataColor> data = new HashMap<>();
		List<CardConst.CardLRIGType> cacheMismatchedLRIGTypes = new ArrayList<>();

		for(String imageSet : deckLRIG)
		{
			Card cardObject = CardLoader.getCardByImageSet(imageSet);
			// Only non-colorless LRIG cards restricted to a single LRIG type take part. The raw
			// list is walked, so back faces are checked too.
			if(CardConst.CardType.isLRIG(cardObject.getType()) && cardObject.getColor().getPrimaryValue() != CardConst.CardColor.COLORLESS &&
			cardObject.getLRIGType().getValue().size() == 1)
			{
				CardDataColor colors = data.get(cardObject.getLRIGType().getPrimaryValue());
				if(colors != null && !colors.matches(cardObject.getColor()))
					cacheMismatchedLRIGTypes.add(cardObject.getLRIGType().getPrimaryValue());
				else
					data.putIfAbsent(cardObject.getLRIGType().getPrimaryValue(), cardObject.getColor());
			}
		}

		return cacheMismatchedLRIGTypes;
	}

	/**
	 * Checks if there are special restricted cards inside the deck.
	 *
	 * @return True if the deck contains 1 or more special restricted cards,
	 * false otherwise if there is none.
	 */
	public boolean containsSpecialRestrictedCards()
	{
		// All marks are wiped first, so any mark set earlier through markCardAsSpecialRestricted
		// is lost on every call.
		specialRestrictMarkedMap.clear();

		boolean found = false;
		for(String imageSet : getCachedArray())
		{
			Card cardObject = CardLoader.getCardByImageSet(imageSet);
			if(cardObject.getSpecialRestriction() != null)
			{
				// There is no early return, so every card with a special restriction gets its
				// check call, not just the first one that fails.
				if(cardObject.getSpecialRestriction().check(imageSet, this))
					found = true;
			}
		}

		return found;
	}

	/**
	 * Checks if there are restricted cards inside the deck.
	 *
	 * @return True if the deck contains 1 or more restricted cards,
	 * false otherwise if there is none.
	 */
	public boolean containsRestrictedCards()
	{
		// Copies are counted per Card object and capped by the maximum for the card's restrict
		// type.
		Map<Card, Integer> mapRestrictCount = new HashMap<>();
		List<Card> listRestrictSimultaneous = new ArrayList<>();

		List<String> cachedArray = getCachedArray();
		for(String imageSet : cachedArray)
		{
			Card cardObject = CardLoader.getCardByImageSet(imageSet);
			// This only catches conflicting cards that come after the card declaring the conflict.
			// The final pass catches the ones that came before it.
			if(listRestrictSimultaneous.contains(cardObject))
				return true;

			RestrictedCardsParser.RestrictType restrictType = cardObject.getBanlistRestriction();
			if(restrictType != RestrictedCardsParser.RestrictType.NONE)
			{
				int newCount = mapRestrictCount.get(cardObject) != null? mapRestrictCount.get(cardObject) + 1 : 1;
				if(newCount > RestrictedCardsParser.getRestrictMaxNum(restrictType))
					return true;
				else
					mapRestrictCount.put(cardObject, newCount);
			}
			else
			{
				// Simultaneous lists are only collected from cards that have no banlist
				// restriction of their own.
				if(cardObject.getBanlistSimultaneousNum() > 0)
					listRestrictSimultaneous.addAll(cardObject.getBanlistSimultaneousList());
			}
		}

		return getCachedArray().stream().anyMatch(imageSet -> listRestrictSimultaneous.contains(CardLoader.getCardByImageSet(imageSet)));
	}

	/**
	 * Checks if there are unreleased cards inside the deck.
	 *
	 * @return True if the deck contains 1 or more unreleased cards,
	 * false otherwise if there is none.
	 */
	public boolean containsUnreleasedCards()
	{
		// Any card with a non-null release date is treated as unreleased.
		return getCachedArray().stream().anyMatch(imageSet -> CardLoader.getCardByImageSet(imageSet).getReleaseDate() != null);
	}

	/**
	 * Checks whether the provided card has one or more conflicting cards inside the deck.<br />
	 * </br>
	 * This function is useful if the given card is currently not in the deck for verification purposes.
	 *
	 * @param cardObject The corresponding Card object containing the simultaneous restricted data.
	 * @return True if the given card has one or more conflicting cards with the deck's cards, false otherwise.
	 */
	public boolean checkSimultaneousConflicts(Card cardObject)
	{
		// Returns false at once when the card declares no simultaneous limit, without scanning the
		// deck.
		return cardObject.getBanlistSimultaneousNum() > 0 &&
			getCachedArray().stream().anyMatch(imageSet -> cardObject.getBanlistSimultaneousList().contains(CardLoader.getCardByImageSet(imageSet)));
	}

	/**
	 * Checks whether the provided card fails to match any unique LRIG type available in the LRIG deck.
	 *
	 * @param cardObject A valid Card object which the function will match.
	 * @return True if this card is LRIG-limited and none of its types matches a LRIG within the LRIG deck,
	 * false otherwise.
	 */
	public boolean isLRIGLimitMismatch(Card cardObject)
	{
		// LRIG cards and cards marked NO_LRIG_LIMIT can never mismatch.
		if(CardConst.CardType.isLRIG(cardObject.getType()) ||
		cardObject.getLRIGType().getPrimaryValue() == CardConst.CardLRIGType.NO_LRIG_LIMIT)
			return false;

		Set<CardConst.CardLRIGType> listUniqueLRIGTypes = new HashSet<>();
		for(String imageSet : deckLRIG)
		{
			Card cardLRIGObject = CardLoader.getCardByImageSet(imageSet);
			if(cardLRIGObject.getType().getPrimaryValue() == CardConst.CardType.LRIG)
				for(CardConst.CardLRIGType cardLRIGType : CardConst.CardLRIGType.values())
					if(cardLRIGObject.getLRIGType().matches(cardLRIGType))
						listUniqueLRIGTypes.add(cardLRIGType);
		}

		// If the deck has no LRIG cards, the set is empty and any LRIG-limited card reports a
		// mismatch.
		return listUniqueLRIGTypes.stream().noneMatch(cardLRIGType -> cardObject.getLRIGType().matches(cardLRIGType));
	}

	/**
	 * Verifies whether all cards in the deck are compatible within the provided
	 * play format block.
	 *
	 * @param playFormat The corresponding play format block set by the player for this deck.
	 * @return True if all cards can be played in the set play format, false otherwise.
	 */
	public boolean isPlayFormatCompatible(CardConst.PlayFormat playFormat)
	{
		return getCachedArray().stream().allMatch(imageSet -> CardLoader.getCardByImageSet(imageSet).isAllowedInPlayFormat(playFormat));
	}

	/**
	 * Returns false only for the non-front face of a double-faced card. Single-faced cards always
	 * return true.
	 */
	public boolean isNotDoubleFacedCardPair(String imageSet)
	{
		return CardLoader.getCardByImageSet(imageSet).getDoubleFacedCardPairObject() == null ||
			CardLoader.getCardByImageSet(imageSet).getCardFace() == CardConst.CardFace.FRONT;
	}

	/**
	 * Retrieves the maximum card limit allowed in the LRIG deck.
	 *
	 * @return The maximum number of LRIG cards allowed in the LRIG deck:
	 * <br>
	 * 10 if the LRIG deck contains fewer than 3 Level 0 LRIG cards.
	 * <br>
	 * 12 if the LRIG deck contains 3 or more Level 0 LRIG cards.
	 */
	public int getLRIGCardsLimit()
	{
		// For example, 2 level-0 LRIGs allow 10 cards and 3 allow 12.
		return getZeroLevelLRIGCount() < 3? 10 : 12;
	}

	/**
	 * Retrieves the total card count of piece cards from the LRIG deck.
	 *
	 * @return The piece card count.
	 */
	public int getPieceCount()
	{
		return (int) deckLRIG.stream().filter(imageSet -> CardLoader.getCardByImageSet(imageSet).getType().matches(CardConst.CardType.PIECE)).count();
	}

	/**
	 * Verifies whether the deck is ready to play based on all its gameplay rules.
	 * This includes whether it has restricted cards, card limit mismatches, etc.
	 *
	 * @return A {@link DeckStatus} value initialized to the first matching validity enumeration.
	 */
	public DeckStatus getValidStatus()
	{
		// Checks run in order and the first failure wins. This one runs first and also rebuilds
		// the special restriction marks as a side effect.
		if(containsSpecialRestrictedCards())
			return DeckStatus.RESTRICTED_SPECIAL;

		int countZeroLevelLRIG = getZeroLevelLRIGCount();
		if(countZeroLevelLRIG == 0)
			return DeckStatus.ZEROLRIG;

		int countPiece = getPieceCount();
		if(countPiece > 0)
		{
			// When Piece cards are present, exactly 3 level-0 LRIGs are required, not just at
			// least one.
			if(countZeroLevelLRIG != 3)
				return DeckStatus.CARDLIMIT_PIECE_LRIG;
		}

		// Must be exactly 40, with each double-faced card counted once.
		if(getTotalCards(DeckType.MAIN) != 40)
			return DeckStatus.CARDLIMIT_MAIN;

		int countLRIGDeck = getTotalCards(DeckType.LRIG);
		if(countLRIGDeck > getLRIGCardsLimit())
			return DeckStatus.CARDLIMIT_LRIG;

		if(getLifeBurstCount() > 20)
			return DeckStatus.CARDLIMIT_LIFEBURST;

		// countLRIGDeck skips back faces but countPiece does not. For example, 12 LRIG cards with
		// 2 Pieces leave 10 non-Piece cards, which passes.
		if(countPiece > 2 || countLRIGDeck - countPiece > 10)
			return DeckStatus.CARDLIMIT_PIECE;

		if(getPieceTeamLimitCount() > 1)
			return DeckStatus.CARDLIMIT_PIECE_TEAM;

		// The DIVA color rule only applies when every card in the deck is allowed in DIVA format.
		if(containsRestrictedCards() ||
		(isPlayFormatCompatible(CardConst.PlayFormat.DIVA) && !checkDivaMatchingLRIGColors().isEmpty()))
			return DeckStatus.RESTRICTED;

		if(containsUnreleasedCards())
			return DeckStatus.UNRELEASED;

		return DeckStatus.READY;
	}

	/**
	 * Exports the deck contents as a string of compressed format.
	 *
	 * @return The compressed deck data, or an empty string if the deck is empty or contains
	 * an ImageSet without a prefix.
	 */
	public String exportAsCompressedData()
	{
		// The LinkedHashMap keeps prefixes in first-seen order, so the output follows
		// getCachedArray order.
		Map<String, String> cachePrefix = new LinkedHashMap<>();
		Map<String, Integer> cacheCount = new HashMap<>();

		// Produces prefix=number,number:count|prefix=... before compression. For example, two
		// copies of A-001 and one of A-002 give A=001:2,002.
		for(String imageSet : getCachedArray())
		{
			// The ImageSet is split at the first '-'. Everything before it is the prefix and the
			// rest is the number.
			int tokenPrefix = imageSet.indexOf('-');
			if(tokenPrefix == -1)
			{
				System.err.println("Error: ImageSet \"" + imageSet + "\" lacks prefix! Unable to export invalid deck data.");
				// One ImageSet without a prefix makes the whole export return an empty string.
				return "";
			}

			String imageSetPrefix = imageSet.substring(0 ,tokenPrefix),
				imageSetNumber = imageSet.substring(tokenPrefix + 1);

			// Copies are counted per full ImageSet. The first copy appends the number, the second
			// adds :2, and each later copy rewrites :n-1 as :n.
			int count;
			if(!cacheCount.containsKey(imageSet))
			{
				count = 1;
				cacheCount.put(imageSet, count);
			}
			else
			{
				count = cacheCount.get(imageSet) + 1;
				cacheCount.replace(imageSet, count);
			}

			if(!cachePrefix.containsKey(imageSetPrefix))
				cachePrefix.put(imageSetPrefix, imageSetNumber + ",");
			else
			{
				String value = cachePrefix.get(imageSetPrefix);
				switch(count)
				{
					case 1 -> value += (imageSetNumber + ",");
					case 2 -> value = ("," + value).replace("," + imageSetNumber + ",", "," + imageSetNumber + ":2,").substring(1);
					default -> value = ("," + value).replace("," + imageSetNumber + ":" + (count - 1) + ",", "," + imageSetNumber + ":" + count + ",").substring(1);
				}

				cachePrefix.replace(imageSetPrefix, value);
			}
		}

		StringBuilder data = new StringBuilder();
		for(String imageSetPrefix : cachePrefix.keySet())
		{
			// Drops the trailing comma of each prefix's number list.
			data.append(imageSetPrefix).append("=").append(cachePrefix.get(imageSetPrefix), 0,
				cachePrefix.get(imageSetPrefix).length() - 1).append("|");
		}

		// Drops the final '|'. An empty deck yields an empty string without calling compression.
		return !data.isEmpty()? CardDataImageSet.compressImageSetData(data.substring(0, data.length() - 1)) : "";
	}

	/**
	 * Only SIGNI or SPELL cards without flag bit 0x8 go to the main deck. Every other card,
	 * including a SIGNI or SPELL with that bit set, goes to the LRIG deck.
	 */
	public static boolean isMainDeckCard(Card cardObject)
	{
		return (cardObject.getType().matches(CardConst.CardType.SIGNI, CardConst.CardType.SPELL) &&
			(cardObject.getCardFlags() & 8) == 0x0);
	}
}
