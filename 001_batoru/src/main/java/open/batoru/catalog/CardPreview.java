/*
 * Builds and refreshes a side panel that previews one card: its image with an image set label and
 * a "?" button on top, its name, a two-column grid of type, color, level, cost, class, power or
 * limit and LRIG type, and a WebView with the description. update looks the card up by image set
 * and hands it to updateTable, which fills the texts according to the card type, then loads the
 * description produced by the themed DescriptionParser. oldImageSet is shared by update, which
 * skips repeats, and by the button handler, which opens the information window for the card shown
 * last. Callers place the panel through getNode and reach the description view through
 * getDescriptionWebView.
 */
package open.batoru.catalog;

import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebView;

import open.batoru.Main;
import open.batoru.UtilFools;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.OutlinedText;

public class CardPreview
{
    /**
     * Root of the panel; its children stack top-centered with 10 px gaps, in the order image,
     * name, grid, description.
     */
    private final VBox node = new VBox();

    private final ImageView cardImage;
    private final OutlinedText cardImageSetText;
    // Opens the card information window for the previewed card.
    private final Button buttonCardWebInfo;
    private final Text nameText;
    private final Text typeText;
    private final Text colorText;
    private final Text levelText;
    private final TilePane costIcons;
    private final Text powerAndLimitText;
    private final Text LRIGTypeText;
    private final Text classText;
    private final WebView descriptionWebView;

    /**
     * Image set last passed to updateTable; null until the first card is shown, so the first
     * update never matches it.
     */
    private String oldImageSet;

    public CardPreview()
    {
        this.node.setAlignment(Pos.TOP_CENTER);
        this.node.setSpacing(10);

        StackPane imageContainer = new StackPane();
        imageContainer.setAlignment(Pos.TOP_CENTER);
        this.cardImage = new ImageView();
        this.cardImage.setFitWidth(175);
        this.cardImage.setFitHeight(244);
        this.cardImageSetText = new OutlinedText(1.5);
        this.cardImageSetText.getText().setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
        this.cardImageSetText.getText().getStyleClass().add("ui_deck_panel_preview_imageset_text");
        this.cardImageSetText.setMouseTransparent(true);
        this.cardImageSetText.setVisible(Main.getSettings().shouldAlwaysShowImageSetInPreview());
        // The label starts visible only when the setting asks to always show it; otherwise this
        // listener shows it while the pointer is over the image. The setting is read on every
        // hover change, so a changed setting takes effect on the next hover without rebuilding the
        // panel.
        this.cardImage.hoverProperty().addListener((observable, oldValue, newValue) -> {
            if (!Main.getSettings().shouldAlwaysShowImageSetInPreview())
                this.cardImageSetText.setVisible(newValue);
        });
        this.buttonCardWebInfo = new Button("?");
        this.buttonCardWebInfo.setPadding(Insets.EMPTY);
        this.buttonCardWebInfo.setPrefSize(20, 20);
        // Hidden until updateTable shows a card, since before that oldImageSet names no card to
        // open.
        this.buttonCardWebInfo.setVisible(false);
        StackPane.setAlignment(this.buttonCardWebInfo, Pos.TOP_RIGHT);
        this.buttonCardWebInfo.setOnAction(event -> {
            // Looks up the card of the image set shown last instead of capturing one, so the
            // handler follows later updates; an unknown image set makes the click do nothing.
            Card cardObject = CardLoader.getCardByImageSet(oldImageSet);
            if (cardObject == null)
                return;
            // The button is disabled before the window opens and is handed to CardInformation
            // along with the card's primary image set, not necessarily the one on screen.
            this.buttonCardWebInfo.setDisable(true);
            new CardInformation(this.buttonCardWebInfo, cardObject.getImageSets().getPrimaryImageSet()).show();
        });
        imageContainer.getChildren().addAll(this.cardImage, this.cardImageSetText, this.buttonCardWebInfo);

        GridPane infoGrid = new GridPane();
        infoGrid.setMinWidth(250);
        infoGrid.setMaxWidth(250);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(35);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(65);
        c2.setHalignment(HPos.RIGHT);
        infoGrid.getColumnConstraints().addAll(c1, c2);

        // Same size as the image fit box, so the clip rounds the corners of the card image with a
        // 21 px arc.
        Rectangle clip = new Rectangle(175, 244);
        clip.setArcWidth(21);
        clip.setArcHeight(21);
        this.cardImage.setClip(clip);

        this.nameText = new Text();
        this.nameText.setWrappingWidth(250);
        this.nameText.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
        this.typeText = new Text();
        this.colorText = new Text();
        this.levelText = new Text();
        this.powerAndLimitText = new Text();
        this.LRIGTypeText = new Text();
        this.classText = new Text();
        this.classText.setTextAlignment(TextAlignment.RIGHT);
        this.costIcons = new TilePane();
        this.costIcons.setAlignment(Pos.CENTER_RIGHT);
        this.costIcons.setHgap(2);
        this.costIcons.setVgap(2);
        // Prefers five cost icons per row, right-aligned like the rest of the second column.
        this.costIcons.setPrefColumns(5);

        infoGrid.add(this.typeText, 0, 0);
        infoGrid.add(this.colorText, 1, 0);
        infoGrid.add(this.levelText, 0, 2);
        // costIcons and classText share column 1, row 2; each branch of updateTable leaves one of
        // them empty: cost cards and LRIGs blank classText, and other cards keep costIcons
        // cleared.
        infoGrid.add(this.costIcons, 1, 2);
        infoGrid.add(this.classText, 1, 2);
        infoGrid.add(this.powerAndLimitText, 0, 3);
        infoGrid.add(this.LRIGTypeText, 1, 3);

        this.descriptionWebView = new WebView();
        // Context menu and JavaScript are off, and the first content is an empty body in the
        // theme's background color, so the view matches the theme before any card is loaded.
        this.descriptionWebView.setContextMenuEnabled(false);
        this.descriptionWebView.getEngine().setJavaScriptEnabled(false);
        this.descriptionWebView.getEngine().loadContent(
                "<body style=\"background-color: " +
                DescriptionParser.getThemedDescriptionParser().getBackgroundColor() + ";\">"
        );
        this.descriptionWebView.setFontSmoothingType(FontSmoothingType.LCD);

        this.node.getChildren().addAll(imageContainer, this.nameText,
                infoGrid, this.descriptionWebView);
    }

    public WebView getDescriptionWebView()
    {
        return this.descriptionWebView;
    }

    /**
     * Precondition: imageSet is non-null, since equals is called on it. An image set unknown to
     * CardLoader also leaves the panel unchanged.
     */
    public void update(String imageSet)
    {
        // Skip if this image set is already shown.
        if (imageSet.equals(this.oldImageSet))
            return;

        Card cardObject = CardLoader.getCardByImageSet(imageSet);
        if (cardObject == null)
            return;

        // The card's own level, limit and cost are passed as the modified values, so
        // updateTextColor finds them equal and only clears the highlight classes.
        this.updateTable(cardObject, imageSet, cardObject.getLevel(), cardObject.getLimit(),
                cardObject.getCostAsDataCostLists());

        this.descriptionWebView.getEngine().loadContent(
                DescriptionParser.getThemedDescriptionParser().parseDescription(cardObject, true)
        );
    }

    /**
     * Fills every field of the panel for one card; the modified level and limit are shown in place
     * of the card's own and compared with them for highlighting.
     */
    private void updateTable(Card cardObject, String imageSet, int levelModified, double limitModified,
                             List<AbilityCostList> dataCostListsModified)
    {
        // Recorded first so that update and the info button treat this image set as current.
        this.oldImageSet = imageSet;
        CardConst.CardType cardType = cardObject.getType().getPrimaryValue();
        CardDataLRIGType cardLRIGType = cardObject.getLRIGType();
        CardDataColor cardColor = cardObject.getColor();
        CardDataSIGNIClass cardSIGNIClass = cardObject.getCardClass();
        // Show the SIGNI class family while hovering over the class text of cards that have a class.
        this.classText.setOnMouseEntered(event -> {
            if (cardSIGNIClass.getPrimaryValue() != null)
                this.classText.setText(UtilCardDataFormatter.formatSIGNIClassFamily(cardSIGNIClass));
        });
        this.classText.setOnMouseExited(event -> {
            if (cardSIGNIClass.getPrimaryValue() != null)
                this.classText.setText(UtilCardDataFormatter.formatSIGNIClass(cardSIGNIClass));
        });

        this.buttonCardWebInfo.setVisible(true);

        CardDataImageSet.MaskType maskType = CardLoader.getImageSetMaskType(imageSet);

        this.cardImage.setImage(Main.getImageCache().getCardImage(imageSet));
        // Turned 90 degrees when the card type is laid out horizontally or the image set has a
        // VERTICAL mask; otherwise set back to 0, undoing a rotation left by an earlier card.
        this.cardImage.setRotate(CardConst.CardType.isCardInHorizontalOrientation(cardObject.getType())
                || maskType == CardDataImageSet.MaskType.VERTICAL ? 90 : 0);
        // For DOUBLE_FACED_UR masks the label drops the first character of the image set; other
        // masks show it whole.
        this.cardImageSetText.setText(maskType != CardDataImageSet.MaskType.DOUBLE_FACED_UR ? imageSet :
                imageSet.substring(1));
        this.nameText.setText(UtilFools.randomizeCase(cardObject.getName()));
        this.typeText.setText(UtilCardDataFormatter.formatType(cardType));
        this.colorText.setText(UtilCardDataFormatter.formatColor(cardColor));
        // Cleared for every card so icons of the previous card never remain; only the first two
        // branches add new ones.
        this.costIcons.getChildren().clear();

        // Cost cards show cost icons and LRIG type only, with level, power and class blanked.
        if (cardType == CardConst.CardType.ARTS ||
            cardType == CardConst.CardType.SPELL ||
            cardType == CardConst.CardType.KEY ||
            cardType == CardConst.CardType.PIECE)
        {
            UtilCardDataFormatter.formatCostIcons(this.costIcons, cardObject.getCostAsDataCostLists(),
                    dataCostListsModified);
            this.levelText.setText("");
            this.powerAndLimitText.setText("");
            this.classText.setText("");
            this.LRIGTypeText.setText(UtilCardDataFormatter.formatLRIGType(cardLRIGType, true));
        }
        else if (cardType == CardConst.CardType.LRIG ||
                 cardType == CardConst.CardType.LRIG_ASSIST)
        {
            this.levelText.setText(UtilCardDataFormatter.formatLevel(levelModified));
            // Coins, when there are any, are appended to the level after a space.
            if (cardObject.getCoins() > 0)
                this.levelText.setText(this.levelText.getText() + " " + UtilCardDataFormatter.formatCoins(cardObject.getCoins()));
            // For LRIGs the second row holds the limit instead of power; the flag tells
            // formatLimit whether the card is an assist LRIG.
            this.powerAndLimitText.setText(UtilCardDataFormatter.formatLimit(limitModified, cardType == CardConst.CardType.LRIG_ASSIST));
            this.updateTextColor(this.levelText, cardObject.getLevel(), levelModified);
            this.updateTextColor(this.powerAndLimitText, cardObject.getLimit(), limitModified);
            this.classText.setText("");
            this.LRIGTypeText.setText(UtilCardDataFormatter.formatLRIGType(cardLRIGType, false));
            UtilCardDataFormatter.formatCostIcons(this.costIcons, cardObject.getCostAsDataCostLists(),
                    dataCostListsModified);
        }
        else
        {
            this.levelText.setText(UtilCardDataFormatter.formatLevel(levelModified));
            // A positive limit is appended to the level line here, because the second row holds
            // power.
            if (cardObject.getLimit() > 0)
                this.levelText.setText(this.levelText.getText() + " " + UtilCardDataFormatter.formatLimit(cardObject.getLimit(), false));
            this.powerAndLimitText.setText(UtilCardDataFormatter.formatPower(cardObject.getPower()));
            this.updateTextColor(this.levelText, cardObject.getLevel(), levelModified);
            // Power is compared with itself, so this call only clears the highlight classes.
            this.updateTextColor(this.powerAndLimitText, cardObject.getPower(), cardObject.getPower());
            this.classText.setText(UtilCardDataFormatter.formatSIGNIClass(cardSIGNIClass));
            this.LRIGTypeText.setText(UtilCardDataFormatter.formatLRIGType(cardLRIGType, true));
        }
    }

    /**
     * Removes both highlight classes first so they never stack, then adds dark green for a higher
     * modified value or red for a lower one; equal values end plain. Example: original 3, modified
     * 4 gives dark green.
     */
    private void updateTextColor(Text text, double valueOriginal, double valueModified)
    {
        text.getStyleClass().removeAll("ui_deck_panel_text_darkgreen", "ui_deck_panel_text_red");
        if (valueModified > valueOriginal)
            text.getStyleClass().add("ui_deck_panel_text_darkgreen");
        else if (valueModified < valueOriginal)
            text.getStyleClass().add("ui_deck_panel_text_red");
    }

    /**
     * Lets callers force the label on or off; while the always-show setting is off, the hover
     * listener can still change it later.
     */
    public void updateCardImageSetTextVisibility(boolean isVisible)
    {
        this.cardImageSetText.setVisible(isVisible);
    }

    public VBox getNode()
    {
        return this.node;
    }
}
