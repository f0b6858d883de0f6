/*
 * Static helpers that reorder lists in place: cards by name, by the image set picked with a prefix
 * bias, or by a seeded shuffle, and deck entries, given as image sets, by card data looked up in
 * CardLoader.
 */
package open.batoru.catalog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import open.batoru.UtilRandom;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;

public class CardSorter
{
    // Generated once, so every random sort gives the same order during a run.
    private static final long UNIQUE_SEED = UtilRandom.generateRandomSeed();

    public static void sortByName(List<Card> sortingList)
    {
        sortingList.sort(Comparator.comparing(Card::getName));
    }

    public static void sortByImageSet(String imageSetBias, List<Card> sortingList)
    {
        sortingList.sort(Comparator.comparing(card -> card.getImageSets().getImageSetByPrefixBias(imageSetBias)));
    }

    public static void sortByUniqueRandom(List<Card> sortingList)
    {
        // A new Random with the same seed is made on each call, so the same starting order always
        // shuffles to the same result.
        Collections.shuffle(sortingList, new Random(UNIQUE_SEED));
    }

    public static void sortDeck(List<String> deckArray)
    {
        // Order by type, then level (highest first), then power, name and image set.
        deckArray.sort((is1, is2) -> {
            // Every entry must resolve to a card, since both results are dereferenced without a
            // null check.
            Card c1 = CardLoader.getCardByImageSet(is1);
            Card c2 = CardLoader.getCardByImageSet(is2);
            if (c1.getType().getPrimaryValue() == c2.getType().getPrimaryValue())
            {
                if (c1.getLevel() == c2.getLevel())
                {
                    if (Objects.equals(c1.getPower(), c2.getPower()))
                    {
                        if (c1.getName().equals(c2.getName()))
                            return is1.compareTo(is2);
                        return c1.getName().compareTo(c2.getName());
                    }
                    return c1.getPower().compareTo(c2.getPower());
                }
                // Reversed subtraction puts higher levels first: levels 3 and 1 give 1 - 3 = -2,
                // so the level 3 card sorts first.
                return c2.getLevel() - c1.getLevel();
            }
            return c1.getType().getPrimaryValue().compareTo(c2.getType().getPrimaryValue());
        });
    }
}
