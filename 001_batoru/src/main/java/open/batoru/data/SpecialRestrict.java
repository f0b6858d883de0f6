package open.batoru.data;

import open.batoru.core.Deck;

/**
 * A card's own deck-building rule.
 */
@FunctionalInterface
public interface SpecialRestrict {
    /**
     * Implementations mark the card through {@link Deck#markCardAsSpecialRestricted(String, String, String)} for the tooltip.
     * @return True when the rule is broken by the deck.
     */
    boolean check(String imageSet, Deck deck);
}
