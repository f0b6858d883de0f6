/*
 * Card view that SearchFilter drives: it resets, reads and replaces the card list, sets the image
 * set bias and shows the count.
 */
package open.batoru.catalog;

import java.util.List;

import open.batoru.data.Card;

public interface Catalog
{
    void setImageSetBias(String imageSetBias);

    void resetSortingList();

    void resetCatalogScroll();

    List<Card> getSortingList();

    void updateSortingList(List<Card> sortingList);

    void updateCatalog();

    void updateCardsCountMessage(int cardsCount);
}
