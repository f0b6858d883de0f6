package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.ui.UI;

/**
 * Shows cards excluded in the current game.
 */
public class OverlayGameLogExcludedCardsTracker extends StackPane {

    private final ExcludedCardsBox boxTop;
    private final ExcludedCardsBox boxBottom;

    /**
     * Create tracker.
     */
    public OverlayGameLogExcludedCardsTracker() {
        this.boxTop = new ExcludedCardsBox(true);
        this.boxBottom = new ExcludedCardsBox(false);

        setMinWidth(26);
        // Making max equal to min fixes the strip at 26 px, wide enough for the 24 px icon.
        setMaxWidth(getMinWidth());

        StackPane.setAlignment(this.boxTop, Pos.TOP_CENTER);
        StackPane.setMargin(this.boxTop, new Insets(40, 0, 0, 0));
        StackPane.setAlignment(this.boxBottom, Pos.BOTTOM_CENTER);
        StackPane.setMargin(this.boxBottom, new Insets(0, 0, 40, 0));

        getChildren().addAll(this.boxTop, this.boxBottom);
    }

    /**
     * Add the specified card to the excluded cards tracker.
     *
     * @param cardIndex the card to add
     * @param sourceLogEntry the source of the exclusion
     */
    public void addExcludedCard(CardIndex cardIndex, LogEntry sourceLogEntry) {
        // The side follows the card's original owner rather than its current location: the
        // opponent's cards go to the top box, matching the life cloth trackers.
        ExcludedCardsBox box = CardIndex.getOriginalOwner(cardIndex.getId()) != Game.getCurrentGame().getPlayerRole() ? this.boxTop : this.boxBottom;
        box.addCardImage(cardIndex.getImageSet(), sourceLogEntry);

        // The first exclusion reveals the tracker, which OverlayGameLog creates hidden.
        setVisible(true);
        setManaged(true);
    }

    /**
     * A visual representation of cards excluded in a game that belong to the specified role.
     */
    private static class ExcludedCardsBox extends VBox {

        private final boolean isTop;

        /**
         * Create the pane.
         *
         * @param isTop {@code True} if pane for players belonging to the enemy role; otherwise, {@code False}
         */
        public ExcludedCardsBox(boolean isTop) {
            this.isTop = isTop;
            // Each box stays hidden until it receives its first card.
            setVisible(false);
            setManaged(false);
            setAlignment(Pos.CENTER);
            setSpacing(5);

            // Icon
            ImageView icon = new ImageView(Main.getImageCache().getBorderTextureImage(TargetFilter.TargetHint.EXCLUDE));
            icon.setFitWidth(24);
            icon.setFitHeight(icon.getFitWidth());
            icon.setBlendMode(BlendMode.SCREEN);
            getChildren().add(icon);

            // The height cap starts at the 24 px icon, and addCardImage grows it for each card.
            setMaxHeight(icon.getFitHeight());
        }

        /**
         * Add an image to the display.
         *
         * @param imageSet the image to add
         * @param sourceLogEntry the source of the exclusion
         */
        public void addCardImage(String imageSet, LogEntry sourceLogEntry) {
            // A null image set adds nothing and leaves the box hidden.
            if (imageSet == null)
                return;

            ImageView image = new ImageView(Main.getImageCache().getCardImage(imageSet));
            image.setFitWidth(21);
            image.setFitHeight(29);

            // Each card adds its on-screen height plus the 5 px spacing. An upright card adds 29 +
            // 5, so one card gives 24 + 34 = 58.
            if (!CardConst.CardType.isCardInHorizontalOrientation(CardLoader.getCardByImageSet(imageSet).getType()))
                setMaxHeight(getMaxHeight() + image.getFitHeight() + 5);
            else {
                // Rotated by 90, the 21 px fit width becomes the visible height, so a horizontal
                // card adds 21 + 5.
                image.setRotate(90);
                setMaxHeight(getMaxHeight() + image.getFitWidth() + 5);
            }

            image.setCursor(Cursor.HAND);
            image.setOnMouseEntered(e -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet));
            // A click scrolls the log to the entry that caused the exclusion. scrollTo ignores a
            // null or removed entry.
            image.setOnMouseClicked(e -> UI.getTabGame().getFieldSceneOverlay().getGameLog().scrollTo(sourceLogEntry));

            // Top box adds images below the icon, bottom box adds images above the icon
            if (this.isTop)
                getChildren().add(image);
            else
                getChildren().addFirst(image);

            setVisible(true);
            setManaged(true);
        }
    }
}
