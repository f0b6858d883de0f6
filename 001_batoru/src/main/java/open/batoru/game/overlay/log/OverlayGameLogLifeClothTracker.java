/*
 * Draws a row of small square markers for one side's life cloth and updates them as entries are
 * logged. The constructor builds seven default boxes and sets the cursor `currentLC` to the first
 * box for the top side or the last box for the bottom side. `moveNext` takes the box under the
 * cursor and steps the cursor toward the other end. `healNext` inserts a new box so that it
 * becomes the next one `moveNext` takes. Each box then recolours and decorates itself from the
 * card image set and the crushed flag.
 */
package open.batoru.game.overlay.log;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Main;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class OverlayGameLogLifeClothTracker extends ScrollPane
{
    private final HBox content = new HBox();
    /**
     * Index of the next box `moveNext` will take. The top side counts up from 0; the bottom side
     * counts down from the last index. It leaves the child range once every box is used.
     */
    private int currentLC;

    private final boolean isTop;

    public OverlayGameLogLifeClothTracker(boolean isTop)
    {
        this.isTop = isTop;

        content.setAlignment(Pos.CENTER);
        content.setSpacing(2d);

        setContent(content);
        setFitToWidth(true);
        setFitToHeight(true);
        setStyle("-fx-background: transparent; -fx-background-color: transparent;");

        content.setMinHeight(30d);
        content.setMaxHeight(getMinHeight());

        for (int i = 0; i < 7; i++) // default 7 lifecloth
        {
            LifeClothTrackerBox box = new LifeClothTrackerBox();
            content.getChildren().add(box);
        }

        if (!isTop)
            currentLC = content.getChildren().size() - 1;
    }

    /**
     * Returns null once the cursor has run past either end. For example, the bottom side starts at
     * 6, and its seventh call leaves the cursor at -1, so the eighth call gets null.
     */
    public LifeClothTrackerBox moveNext(String imageSet, boolean isCrushed, LogEntry sourceLogEntry)
    {
        if (currentLC < 0 || currentLC >= content.getChildren().size())
            return null;

        ObservableList<Node> children = content.getChildren();
        // Post-increment and post-decrement return the box under the cursor and then advance it.
        // The top side fills left to right and the bottom side fills right to left.
        LifeClothTrackerBox box = (LifeClothTrackerBox) (isTop ? children.get(this.currentLC++) : children.get(this.currentLC--));
        box.move(imageSet, isCrushed, sourceLogEntry);

        return box;
    }

    public void healNext(LogEntry sourceLogEntry)
    {
        LifeClothTrackerBox box = new LifeClothTrackerBox(sourceLogEntry);
        box.markAsHealed();

        // For the top side the box goes at the cursor itself, because used boxes sit below it. The
        // bottom side inserts one place to the right and then bumps the cursor. For example, with
        // the cursor at 4, the box lands at index 5, the used boxes shift to 6 and 7, and the
        // cursor becomes 5, so the new box is taken next.
        content.getChildren().add(isTop ? currentLC : currentLC + 1, box);

        // At exactly eleven boxes the viewport gets a larger minimum height. Only from twelve on
        // does the else branch lay out first, so the new content width is known, and then scroll
        // to the end where this side is consuming boxes.
        if (content.getChildren().size() == 11)
            setMinViewportHeight(40d);
        else if (content.getChildren().size() > 10)
        {
            layout();
            setHvalue(isTop ? 1 : 0);
        }

        if (!isTop)
            currentLC++;
    }

    public static class LifeClothTrackerBox extends StackPane
    {
        private static final Background BACKGROUND = new Background(new BackgroundFill(Color.SILVER, null, null));
        private static final Border BORDER = new Border(new BorderStroke(Color.rgb(60, 60, 60), BorderStrokeStyle.SOLID, null, new BorderWidths(2d)));

        private static final Background BACKGROUND_GREEN = new Background(new BackgroundFill(Color.LIGHTGREEN, null, null));
        private static final Border BORDER_GREEN = new Border(new BorderStroke(Color.GREEN, BorderStrokeStyle.SOLID, null, new BorderWidths(2d)));

        private static final Background BACKGROUND_RED = new Background(new BackgroundFill(Color.PINK, null, null));
        private static final Border BORDER_RED = new Border(new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, null, new BorderWidths(2d)));

        private static final Background BACKGROUND_FAIL = new Background(new BackgroundFill(Color.GREY, null, null));

        /**
         * Starts as "?". It is removed when the box is crushed, or shows "✖" otherwise.
         */
        private final Text text;
        /**
         * Stays null unless the moved card has a life burst, which makes `disableLBIcon` a no-op
         * for other boxes.
         */
        private ImageView imageLBIcon;

        public LifeClothTrackerBox()
        {
            this(null);
        }

        public LifeClothTrackerBox(LogEntry sourceLogEntry)
        {
            setMinSize(30d, 30d);
            setMaxSize(30d, 30d);
            setBackground(BACKGROUND);
            setBorder(BORDER);

            if (sourceLogEntry != null)
                setOnMouseClicked(e -> UI.getTabGame().getFieldSceneOverlay().getGameLog().scrollTo(sourceLogEntry));

            text = new Text("?");
            text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16d));
            // Reuses the default border's stroke colour so the glyph matches the frame.
            text.setFill(BORDER.getStrokes().getFirst().getTopStroke());
            text.setMouseTransparent(true);
            getChildren().add(text);
        }

        void markAsHealed()
        {
            setBorder(BORDER_GREEN);
            setCursor(Cursor.HAND);
        }

        public void disableLBIcon()
        {
            if (imageLBIcon == null) return;
            imageLBIcon.setOpacity(0.5d);
        }

        /**
         * Picks the final look from two inputs. A crushed box with a life-burst card turns green,
         * a crushed box without one turns red, and a box that is not crushed turns grey with "✖"
         * in front and any life-burst icon dimmed. A crushed box with no image set keeps its
         * existing colours.
         */
        void move(String imageSet, boolean isCrushed, LogEntry sourceLogEntry)
        {
            if (isCrushed)
                getChildren().remove(text);
            else
                text.setText("✖");

            if (imageSet != null)
            {
                Card card = CardLoader.getCardByImageSet(imageSet);

                ImageView imageCard = new ImageView(Main.getImageCache().getCardImage(imageSet));
                imageCard.setPreserveRatio(true);
                imageCard.setFitHeight(26d);
                imageCard.setOpacity(0.5d);

                if (isCrushed)
                {
                    // Only crushed boxes brighten the half-transparent card image on hover.
                    imageCard.setOnMouseEntered(e -> imageCard.setOpacity(1d));
                    imageCard.setOnMouseExited(e -> imageCard.setOpacity(0.5d));
                }

                getChildren().add(imageCard);

                if (card.hasLifeBurst())
                {
                    imageLBIcon = new ImageView(Main.getImageCache().getLifeBurstIcon());
                    imageLBIcon.setMouseTransparent(true);
                    getChildren().add(imageLBIcon);

                    if (isCrushed)
                    {
                        setBackground(BACKGROUND_GREEN);
                        setBorder(BORDER_GREEN);
                    }
                    else
                    {
                        disableLBIcon();
                    }
                }
                else if (isCrushed)
                {
                    setBackground(BACKGROUND_RED);
                    setBorder(BORDER_RED);
                }
            }

            if (!isCrushed)
            {
                setBackground(BACKGROUND_FAIL);
                // Keeps the "✖" drawn above the card image and icon added after it.
                text.toFront();
            }

            setCursor(Cursor.HAND);

            if (imageSet != null)
                setOnMouseEntered(e -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet));

            // Replaces any click handler set in the constructor, so the click scrolls the log to
            // this move's entry.
            setOnMouseClicked(e -> UI.getTabGame().getFieldSceneOverlay().getGameLog().scrollTo(sourceLogEntry));
        }
    }
}
