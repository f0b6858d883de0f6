/*
 * A searchable, horizontally scrolling catalog from which the user picks exactly minPicks cards,
 * each kept as its primary image-set name. The Catalog callbacks replace or reshuffle the sorting
 * list and redraw, drawing only the first max entries; scrolling to the right edge adds five more
 * and redraws. A search filter must be set before any text is typed, because the search field's
 * listener calls it directly. Picks live in one list shared by the click handlers, the fake-choice
 * path and getPickedList.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import open.batoru.catalog.CardSorter;
import open.batoru.catalog.Catalog;
import open.batoru.catalog.SearchFilter;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;
import open.batoru.ui.UIConst;

public class OverlayWindowCardCatalog extends OverlayWindow implements Catalog  {

    /**
     * Tiles are rebuilt on every redraw, so picks are kept by image-set name rather than by node
     * and survive searches and scrolling.
     */
    private final List<String> listPickedCards = new ArrayList<>();
    private List<Card> sortingList;
    private SearchFilter filter;

    private final int minPicks;

    private final HBox content;
    private final TextField fieldSearch;
    private final ScrollPane contentScroll;

    private boolean isLocked;

    private String imageSetBias = "";

    /**
     * Number of entries drawn; starts at 10, goes back to 10 when the list is reshuffled, and
     * grows by 5 each time the scroll reaches the end.
     */
    private int max = 10;

    /**
     * Set only when more than one pick is needed, which is also the only case in which the click
     * handler rebuilds the counter from it.
     */
    private String originalDescription;

    public OverlayWindowCardCatalog(String title, String description, int minPicks) {
        // The counter suffix is added for any minPicks other than 1, for example "\n0 / 3" for
        // three picks.
        super(title, description + (minPicks == 1 ? "" : "\n0 / " + minPicks));

        if (minPicks > 1) {
            this.originalDescription = description;
        }
        this.minPicks = minPicks;

        fieldSearch = new TextField();
        fieldSearch.setMaxWidth(300);
        fieldSearch.setPromptText("Search...");
        fieldSearch.textProperty().addListener((observable, oldValue, newValue) -> filter.search(newValue));

        getContentNode().getChildren().add(fieldSearch);

        content = new HBox();
        contentScroll = new ScrollPane(content);
        contentScroll.setStyle("-fx-background: black;");
        contentScroll.setPrefWidth(660);
        contentScroll.setPrefHeight(115);
        // Load more cards once scrolled to the end
        contentScroll.hvalueProperty().addListener((observable, oldValue, newValue) -> {
            // A value of 1 is the right edge under the scroll pane's default 0 to 1 range.
            if (newValue.doubleValue() == 1) {
                expandList();
            }
        });
        // Confirm stays disabled until the picked count equals minPicks exactly.
        getConfirmButton().setDisable(true);

        getContentNode().getChildren().add(contentScroll);
    }

    public void setSearchFilter(SearchFilter filter) {
        this.filter = filter;
    }

    public SearchFilter getSearchFilter() {
        return filter;
    }

    @Deprecated
    public void bumpMaxLimit() {
        max++;
    }

    @Override
    public void updateCatalog() {
        content.getChildren().clear();
        // Draws up to max cards, fewer when the list is shorter; existing tiles are discarded
        // first.
        for (int i=0; (i < max && i < sortingList.size()); i++) {
            addListCard(sortingList.get(i).getImageSets().getPrimaryImageSet());
        }
    }

    private void addListCard(String imageSet) {
        VBox container = new VBox();
        container.setPadding(new Insets(5));
        container.setAlignment(Pos.CENTER);
        container.setBackground(UIConst.Style.BACKGROUND_BLACK);
        container.setSpacing(2);

        ImageView cardImage = createCardImage(imageSet);
        // The image passes through the getCardImageNode hook so subclasses can wrap it; the
        // supplier returns this same image, so opacity a subclass sets on it is seen by the check
        // below.
        container.getChildren().add(getCardImageNode(imageSet, () -> cardImage));

        // Only fully opaque images get hover and click handlers, so a tile dimmed by a subclass is
        // shown but cannot be picked.
        if (cardImage.getOpacity() == 1) {
            installMouseEvents(container, cardImage, imageSet);
        }

        content.getChildren().add(container);
    }

    protected Node getCardImageNode(String imageSet, Supplier<ImageView> imageViewSupplier) {
        return imageViewSupplier.get();
    }

    private void installMouseEvents(VBox container, ImageView cardImage, String imageSet) {
        container.setOnMouseEntered(e -> {
            // Picked tiles keep their picked background, so hover changes skip them, and skip
            // everything while locked.
            if (isLocked || listPickedCards.contains(imageSet)) {
                return;
            }
            if (cardImage.getOnMouseEntered() != null) {
                cardImage.getOnMouseEntered().handle(e);
            }
            container.setBackground(UIConst.Style.BACKGROUND_HOVER);
        });
        container.setOnMouseExited(e -> {
            if (isLocked || listPickedCards.contains(imageSet)) {
                return;
            }
            container.setBackground(UIConst.Style.BACKGROUND_BLACK);
        });

        container.setOnMouseClicked(e -> {
            if (isLocked) {
                return;
            }
            // A click toggles the pick: the first adds the name and marks the tile, a second
            // removes it and shows the hover colour since the pointer is still over it.
            if (!listPickedCards.contains(imageSet)) {
                listPickedCards.add(imageSet);
                container.setBackground(UIConst.Style.BACKGROUND_MID);
            } else {
                listPickedCards.remove(imageSet);
                container.setBackground(UIConst.Style.BACKGROUND_HOVER);
            }
            if (minPicks > 1) {
                updateDescriptionText(originalDescription + "\n" +
                        listPickedCards.size() + " / " + minPicks);
            }
            // Enabled only on an exact match; with minPicks 2 a third pick disables the button
            // again.
            getConfirmButton().setDisable(listPickedCards.size() != minPicks);
        });

        // Restores the picked background on tiles redrawn after a search or scroll.
        if (listPickedCards.contains(imageSet)) {
            container.setBackground(UIConst.Style.BACKGROUND_MID);
        }
    }

    private void expandList() {
        max += 5;
        updateCatalog();
    }

    @Override
    public void resetSortingList() {
        max = 10;
        // Sorting works on a fresh list copied from the loader's cached cards, then shuffled when
        // there is no bias or ordered by CardSorter.sortByImageSet when there is one.
        sortingList = new ArrayList<>(CardLoader.getCachedDataCardObjectArray());
        if (imageSetBias.isEmpty()) {
            CardSorter.sortByUniqueRandom(sortingList);
        } else {
            CardSorter.sortByImageSet(imageSetBias, sortingList);
        }
        updateCatalog();
    }

    @Override
    public void updateSortingList(List<Card> newList) {
        // Unlike resetSortingList, this keeps the current max and adopts the caller's list itself,
        // sorting it in place by name or by the bias.
        sortingList = newList;
        if (imageSetBias.isEmpty()) {
            CardSorter.sortByName(sortingList);
        } else {
            CardSorter.sortByImageSet(imageSetBias, sortingList);
        }
        updateCatalog();
    }

    @Override
    public void resetCatalogScroll() {
        contentScroll.setHvalue(0);
    }

    @Override
    public void updateCardsCountMessage(int count) {
    }

    @Override
    public List<Card> getSortingList() {
        return sortingList;
    }

    @Override
    public void setImageSetBias(String imageSetPrefix) {
        this.imageSetBias = imageSetPrefix;
    }

    public void setLock(boolean lock) {
        // Locking stops picking and hover changes and disables the search field.
        isLocked = lock;
        fieldSearch.setDisable(lock);
    }

    public HBox getListContentNode() {
        return content;
    }

    public ScrollPane getListScrollNode() {
        return contentScroll;
    }

    public List<String> getPickedList() {
        return listPickedCards;
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // The given strings become picks before confirm is enabled and the choices are passed on
        // to the base class.
        listPickedCards.addAll(choices);
        getConfirmButton().setDisable(false);
        super.forceFakeChoice(choices);
    }

}
