/*
 * Shows one card's image, name, stats, cost icons and rendered description in a side panel,
 * refreshed either from a live in-game card or from a bare image-set identifier. The constructor
 * builds a VBox holding an image stack, a name line, a two-column info grid and a WebView. Both
 * update overloads record the shown card and then call updateTable, which fills grid fields by the
 * card's primary type, before loading the parsed description HTML. The live overload passes the
 * instance's current values, so tints reveal changes from the printed card. The image-set overload
 * passes printed values, so every tint stays white and lastCardIndex is cleared.
 */
package open.batoru.game.overlay;

import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebView;

import open.batoru.Main;
import open.batoru.UtilFools;
import open.batoru.catalog.CardInformation;
import open.batoru.catalog.UtilCardDataFormatter;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.Card;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.OutlinedText;

public class OverlayCardPreview {
	
	/**
	 * Root panel; with pickOnBounds off, clicks on its empty gaps fall through to whatever lies
	 * beneath it.
	 */
	private final VBox node;
	
	private final ImageView cardImage;
	private final OutlinedText cardImageSetText;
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
	 * Set by update(CardIndex) and reset to null by update(String), so getLastCardIndex is
	 * non-null only while a live card is shown.
	 */
	private CardIndex lastCardIndex;
	
	/**
	 * Written by both update overloads and read by the "?" button when it is clicked, so it opens
	 * info for whatever card is shown at that moment.
	 */
	private String lastImageSet;
	
	public OverlayCardPreview() {
		node = new VBox();
		node.setPickOnBounds(false);
		node.setPadding(new Insets(10));
		node.setAlignment(Pos.TOP_CENTER);
		node.setMaxWidth(OverlayConst.OVERLAY_CARD_PREVIEW_WIDTH);
		node.setSpacing(10);
		// Only takes effect once the node is placed in a StackPane, pinning it to the left edge,
		// vertically centred.
		StackPane.setAlignment(node, Pos.CENTER_LEFT);
		
		final StackPane imageContainer = new StackPane();
		imageContainer.setAlignment(Pos.TOP_CENTER);
		cardImage = new ImageView();
		cardImage.setFitWidth(175);
		cardImage.setFitHeight(244);
		
		cardImageSetText = new OutlinedText(1.5);
		cardImageSetText.getText().setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
		cardImageSetText.getText().getStyleClass().add("ui_deck_panel_preview_imageset_text");
		cardImageSetText.setMouseTransparent(true); // lets hovering reach the card image underneath
		// The setting decides the starting state; when the setting is off, the hover listener
		// below then shows the label only while the image is hovered.
		cardImageSetText.setVisible(Main.getSettings().shouldAlwaysShowImageSetInPreview());
		
		cardImage.hoverProperty().addListener((ov, oldValue, newValue)->{
			if(!Main.getSettings().shouldAlwaysShowImageSetInPreview()) cardImageSetText.setVisible(newValue);
		});
		
		buttonCardWebInfo = OverlayWindow.createButton("?");
		buttonCardWebInfo.setPadding(Insets.EMPTY);
		buttonCardWebInfo.setPrefSize(20, 20);
		buttonCardWebInfo.setMinWidth(20);
		// Hidden until the first updateTable call, so it cannot be clicked while lastImageSet is
		// still null.
		buttonCardWebInfo.setVisible(false);
		StackPane.setAlignment(buttonCardWebInfo, Pos.TOP_RIGHT);
		buttonCardWebInfo.setOnAction((e)->{
			// Disabled on click and passed into CardInformation; this class never re-enables it
			// itself.
			buttonCardWebInfo.setDisable(true);
			final CardInformation openCardInfo = new CardInformation(buttonCardWebInfo, lastImageSet);
			openCardInfo.show();
		});
		
		// Child order sets the stacking: image at the bottom, set label over it, button on top at
		// the top-right corner.
		imageContainer.getChildren().addAll(cardImage, cardImageSetText, buttonCardWebInfo);
		
		final GridPane infoGrid = new GridPane();
		infoGrid.setMinWidth(OverlayConst.OVERLAY_CARD_PREVIEW_WIDTH);
		infoGrid.setMaxWidth(OverlayConst.OVERLAY_CARD_PREVIEW_WIDTH);
		
		final ColumnConstraints c1 = new ColumnConstraints();
		// With the grid fixed at 250 px, the columns come to 87.5 px (left) and 162.5 px (right,
		// right-aligned).
		c1.setPercentWidth(35);
		
		final ColumnConstraints c2 = new ColumnConstraints();
		c2.setPercentWidth(65);
		c2.setHalignment(HPos.RIGHT);
		
		infoGrid.getColumnConstraints().addAll(c1, c2);
		infoGrid.setPickOnBounds(false);
		
		// Same size as the image's fit box, so the image gets rounded corners; the clip is in
		// local coordinates and turns with the image when it is rotated.
		final Rectangle clip = new Rectangle(175, 244);
		clip.setArcWidth(21);
		clip.setArcHeight(21);
		cardImage.setClip(clip);

		nameText = OverlayWindow.createText();
		nameText.setWrappingWidth(OverlayConst.OVERLAY_CARD_PREVIEW_WIDTH);
		nameText.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
		typeText = OverlayWindow.createText();
		colorText = OverlayWindow.createText();
		
		levelText = OverlayWindow.createText();
		powerAndLimitText = OverlayWindow.createText();
		LRIGTypeText = OverlayWindow.createText();
		classText = OverlayWindow.createText();
		classText.setTextAlignment(TextAlignment.RIGHT);
		
		descriptionWebView = new WebView();
		descriptionWebView.setContextMenuEnabled(false);
		descriptionWebView.getEngine().setJavaScriptEnabled(false);
		// LIGHTEN blending lets the black page background drop out against the darker scene behind
		// it.
		descriptionWebView.setBlendMode(BlendMode.LIGHTEN);
		descriptionWebView.setFontSmoothingType(FontSmoothingType.LCD);
		descriptionWebView.prefHeightProperty().bind(node.heightProperty());
		// A black placeholder page, so the view is not blank white before the first update.
		descriptionWebView.getEngine().loadContent("<body style=\"background:#000;\">");
		
		costIcons = new TilePane();
		costIcons.setAlignment(Pos.CENTER_RIGHT);
		costIcons.setHgap(2);
		costIcons.setVgap(2);
		costIcons.setPrefColumns(5);
		
		infoGrid.add(typeText, 0, 0);
		infoGrid.add(colorText, 1, 0);
		infoGrid.add(levelText, 0, 2);
		// costIcons and classText share cell (1,2); updateTable fills only one of them for each
		// card type, so they never overlap with content.
		infoGrid.add(costIcons, 1, 2);
		infoGrid.add(classText, 1, 2);
		infoGrid.add(powerAndLimitText, 0, 3);
		infoGrid.add(LRIGTypeText, 1, 3);
		
		node.getChildren().addAll(imageContainer, nameText, infoGrid, descriptionWebView);
	}

	public void update(CardIndex cardIndex) {
		// Invalid input leaves the panel and lastCardIndex showing the previous card.
		if(cardIndex == null || cardIndex.getIndexedInstance() == null) return;
		lastCardIndex = cardIndex;

		lastImageSet = cardIndex.getImageSet();
		
		// The card reference supplies the printed baseline; the indexed instance supplies current
		// level, limit, power, colour and cost for comparison.
		updateTable(cardIndex.getCardReference(), cardIndex.getImageSet(), cardIndex.getIndexedInstance().getLRIGType(), cardIndex.getIndexedInstance().getSIGNIClass(), cardIndex.getIndexedInstance().getColor(), cardIndex.getIndexedInstance().getLevel().getValue(), cardIndex.getIndexedInstance().getLimit().getValue(), cardIndex.getIndexedInstance().getPower().getValue(), cardIndex.getIndexedInstance().getCost());
		
		descriptionWebView.getEngine().loadContent(DescriptionParser.GAME.parseDescription(cardIndex, true));
	}
	
	public void update(String imageSet) {
		final Card cardObject = CardLoader.getCardByImageSet(imageSet);
		// An unknown image set leaves the panel unchanged.
		if(cardObject == null) return;
		lastCardIndex = null;
		
		lastImageSet = imageSet;
		
		updateTable(cardObject, imageSet, cardObject.getLRIGType(), cardObject.getCardClass(), cardObject.getColor(), cardObject.getLevel(), cardObject.getLimit(), cardObject.getPower(), cardObject.getCostAsDataCostLists());
		
		descriptionWebView.getEngine().loadContent(DescriptionParser.GAME.parseDescription(cardObject, true));
	}
	
	/**
	 * Printed values are read from cardObject; the other parameters are the values to show, which
	 * are compared against the printed ones for tinting.
	 */
	private void updateTable(Card cardObject, String imageSet, CardDataLRIGType cardLRIGType, CardDataSIGNIClass cardSIGNIClass, CardDataColor color, int level, double limit, double power, List<AbilityCostList> dataCostListsModified) {
		final CardType cardType = cardObject.getType().getPrimaryValue();
		
		// The hover swap between class and family text is installed only when there is a primary
		// class; otherwise the existing handlers stay as they are.
		if(cardSIGNIClass.getPrimaryValue() != null) {
			classText.setOnMouseEntered((e)->classText.setText(UtilCardDataFormatter.formatSIGNIClassFamily(cardSIGNIClass)));
			classText.setOnMouseExited((e)->classText.setText(UtilCardDataFormatter.formatSIGNIClass(cardSIGNIClass)));	
		}
		buttonCardWebInfo.setVisible(true);
		
		final CardDataImageSet.MaskType maskType = CardLoader.getImageSetMaskType(imageSet);
		cardImage.setImage(Main.getImageCache().getCardImage(imageSet));
		// Horizontal card types and VERTICAL masks are both shown turned 90 degrees.
		cardImage.setRotate(CardType.isCardInHorizontalOrientation(cardObject.getType()) || maskType == CardDataImageSet.MaskType.VERTICAL ? 90 : 0);
		
		// For DOUBLE_FACED_UR masks the first character of the identifier is dropped from the
		// label.
		cardImageSetText.setText(maskType == CardDataImageSet.MaskType.DOUBLE_FACED_UR ? imageSet.substring(1) : imageSet);

		nameText.setText(UtilFools.randomizeCase(cardObject.getName()));
		typeText.setText(UtilCardDataFormatter.formatType(cardType));
		colorText.setText(UtilCardDataFormatter.formatColor(color));
		updateTextColorSimple(colorText, cardObject.getColor().getValue(), color.getValue());
		
		// Always cleared first, so types that do not fill it show no icons from the previous card.
		costIcons.getChildren().clear();
		if(cardType == CardType.ARTS || cardType == CardType.SPELL || cardType == CardType.KEY || cardType == CardType.PIECE) {
			UtilCardDataFormatter.formatCostIcons(costIcons, cardObject.getCostAsDataCostLists(), dataCostListsModified);
			levelText.setText("");
			powerAndLimitText.setText("");
			classText.setText("");
			LRIGTypeText.setText(UtilCardDataFormatter.formatLRIGType(cardLRIGType, true));
		} else if(cardType == CardType.LRIG || cardType == CardType.LRIG_ASSIST) {
			levelText.setText(UtilCardDataFormatter.formatLevel(level));
			if(cardObject.getCoins() > 0) levelText.setText(levelText.getText() + " " + UtilCardDataFormatter.formatCoins(cardObject.getCoins()));
			powerAndLimitText.setText(UtilCardDataFormatter.formatLimit(limit, cardType == CardType.LRIG_ASSIST));
			updateTextColor(levelText, cardObject.getLevel(), level);
			updateTextColor(powerAndLimitText, cardObject.getLimit(), limit);
			classText.setText("");
			LRIGTypeText.setText(UtilCardDataFormatter.formatLRIGType(cardLRIGType, false));
			UtilCardDataFormatter.formatCostIcons(costIcons, cardObject.getCostAsDataCostLists(), dataCostListsModified);
		} else {
			levelText.setText(UtilCardDataFormatter.formatLevel(level));
			// The limit suffix depends on the printed limit, not the modified one, so a card
			// printed with 0 never shows it.
			if(cardObject.getLimit() > 0) levelText.setText(levelText.getText() + " " + UtilCardDataFormatter.formatLimit(limit, false));
			powerAndLimitText.setText(UtilCardDataFormatter.formatPower(power));
			updateTextColor(levelText, cardObject.getLevel(), level);
			updateTextColor(powerAndLimitText, cardObject.getPower(), power);
			classText.setText(UtilCardDataFormatter.formatSIGNIClass(cardSIGNIClass));
			LRIGTypeText.setText(UtilCardDataFormatter.formatLRIGType(cardLRIGType, true));
		}
		
	}
	
	/**
	 * Uses exact double equality; for example, printed power 12000 shown as 15000 turns light
	 * green, and shown as 8000 turns red.
	 */
	private void updateTextColor(Text text, double valueOriginal, double valueModified) {
		if(valueModified == valueOriginal) text.setFill(Color.WHITE);
		else if(valueModified > valueOriginal) text.setFill(Color.LIGHTGREEN);
		else text.setFill(Color.RED);
	}
	
	private void updateTextColorSimple(Text text, int valueOriginal, int valueModified) {
		// Marks only that the colour differs, not which way.
		text.setFill(valueModified == valueOriginal ? Color.WHITE : Color.KHAKI);
	}
	
	/**
	 * When the always-show setting is off, a later hover can still override this.
	 */
	public void updateCardImageSetTextVisibility(boolean isVisible) {
		cardImageSetText.setVisible(isVisible);
	}
	
	public CardIndex getLastCardIndex() {
		return lastCardIndex;
	}
	
	public final VBox getNode() {
		return node;
	}
}
