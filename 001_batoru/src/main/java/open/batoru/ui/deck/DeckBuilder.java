/*
 * Keeps the deck-building panel in step with the current deck from the settings. Cards are added
 * to or removed from that Deck first, and only then is a card tile inserted into or removed from
 * the MAIN or LRIG container node; the card count bar and deck status are updated alongside. A
 * tile is a StackPane holding the image, an optional back face, guard, life burst and restrict
 * icons. Every tile's restrict icons are kept in a map keyed by its container, so all of them can
 * be refreshed whenever a card is added or removed. A disabled flag blocks edits and clearing.
 */
package open.batoru.ui.deck;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.Main;
import open.batoru.core.Deck;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class DeckBuilder
{
	// we keep references to all the restrict icons in case we need to update them
	// put them in a Map according to their card StackPane container
	private final Map<StackPane, RestrictIconsContainer> cardContainerRestrictIcons = new HashMap<>();

	/**
	 * Each button is created once and shared by all tiles. A JavaFX node can have only one parent,
	 * so the button is added to the hovered image container on mouse enter and removed again on
	 * exit.
	 */
	private final Button buttonImageSet, buttonDuplicate;

	/**
	 * Checked by clearAllCards, addNewCardToDeck, removeCard and each tile's click handler; it
	 * starts false, so building begins enabled.
	 */
	private boolean isDisabled; //used to disable deck building

	public DeckBuilder()
	{
		buttonImageSet = new Button("\uD83C\uDFA8");
		// The font path is relative to the working directory, and the same load is repeated for
		// the other button.
		buttonImageSet.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18));
		buttonImageSet.setPadding(Insets.EMPTY);
		buttonImageSet.setPrefSize(30, 30);
		buttonImageSet.getStyleClass().add("ui_deck_panel_button_art");
		StackPane.setAlignment(buttonImageSet, Pos.TOP_LEFT);
		StackPane.setMargin(buttonImageSet, new Insets(5));

		buttonDuplicate = new Button("\u2795");
		buttonDuplicate.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18));
		buttonDuplicate.setPadding(Insets.EMPTY);
		buttonDuplicate.setPrefSize(30, 30);
		buttonDuplicate.getStyleClass().add("ui_deck_panel_button_art");
		StackPane.setAlignment(buttonDuplicate, Pos.TOP_RIGHT);
		StackPane.setMargin(buttonDuplicate, new Insets(5));
	}

	/**
	 * Appends a tile for each card in the current deck's cached array, in order, with no array
	 * index. It never removes existing tiles, which is why reloadDeck clears first.
	 */
	public void initCards()
	{
		final Deck currentDeck = Main.getSettings().getCurrentDeck();
		UI.getTabDeck().updateDeckStatus();
		for(final String imageSet : currentDeck.getCachedArray())
			addNewCardToBuilder(imageSet);
	}

	public void reloadDeck()
	{
		clearAllCards();
		initCards();
	}

	public void clearAllCards()
	{
		if(isDisabled) return;

		// The count bar, the restrict icon map and both container nodes are cleared together, so
		// no map entry refers to a tile that is no longer shown.
		UI.getTabDeck().getCardCountBar().clearAll();
		cardContainerRestrictIcons.clear();
		UI.getTabDeck().getDeckContainerNode(Deck.DeckType.MAIN).getChildren().clear();
		UI.getTabDeck().getDeckContainerNode(Deck.DeckType.LRIG).getChildren().clear();
	}

	public void addNewCardToDeck(final String imageSet)
	{
		if(isDisabled) return;

		// A result of -1 means the deck rejected the card and no tile is made. Any other value is
		// used as the child index for the new tile, and the deck status is refreshed either way.
		final int arrayId = Main.getSettings().getCurrentDeck().addCard(imageSet);
		//we only want to show card to the builder if it is added to deck successfully
		if(arrayId != -1) addNewCardToBuilder(imageSet, arrayId);
		UI.getTabDeck().updateDeckStatus();
	}

	public void removeCard(final StackPane cardContainer, final String imageSet)
	{
		if(isDisabled || cardContainer == null || imageSet == null) return;

		// The deck entry is removed by image set, then the tile is detached from whichever pane
		// holds it; the cast requires the tile to still be attached. Every remaining tile's
		// restrict icons are then refreshed against the changed deck.
		Main.getSettings().getCurrentDeck().removeCard(imageSet);
		((Pane)cardContainer.getParent()).getChildren().remove(cardContainer);
		UI.getTabDeck().getCardCountBar().removeCard(CardLoader.getCardByImageSet(imageSet));
		UI.getTabDeck().updateDeckStatus();

		//cleanup restrict icons list
		cardContainerRestrictIcons.remove(cardContainer);
		cardContainerRestrictIcons.values().forEach(RestrictIconsContainer::update);
	}

	private void addNewCardToBuilder(final String imageSet)
	{
		// Passing -1 means no position, so the tile is appended at the end of its container.
		addNewCardToBuilder(imageSet, -1);
	}

	/**
	 * Builds one 100x140 tile with rounded corners (arc 11). It is placed in the MAIN container
	 * when Deck.isMainDeckCard is true, otherwise in the LRIG container.
	 */
	private void addNewCardToBuilder(final String imageSet, int arrayId)
	{
		final Card cardObject = CardLoader.getCardByImageSet(imageSet);
		UI.getTabDeck().getCardCountBar().addCard(cardObject);

		final StackPane cardContainer = new StackPane();
		cardContainer.setPadding(new Insets(5));

		final ImageCache imageCache = Main.getImageCache();

		final ImageView cardImage = new ImageView(imageCache.getCardImage(imageSet));
		cardImage.setFitWidth(100);
		cardImage.setFitHeight(140);

		ImageView cardImageBack = null;
		Polygon clipTriangle = null;
		Line lineClipSeparator = null;

		StackPane cardImageContainer = new StackPane();
		cardImageContainer.setMinSize(100, 140);
		cardImageContainer.setMaxSize(100, 140);
		cardImageContainer.getChildren().add(cardImage);
		cardContainer.getChildren().add(cardImageContainer);

		final Rectangle clip = new Rectangle(100, 140);
		clip.setArcWidth(11);
		clip.setArcHeight(11);
		cardImageContainer.setClip(clip);

		//double faced
		if(cardObject.getDoubleFacedCardPairObject() != null)
		{
			// Double-faced tiles ignore the given position and are always appended.
			arrayId = -1;
			cardImageBack = new ImageView(imageCache.getCardImage(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet)));
			cardImageBack.fitWidthProperty().bind(cardImage.fitWidthProperty());
			cardImageBack.fitHeightProperty().bind(cardImage.fitHeightProperty());
			// The back-face image is clipped to the lower-right triangle
			// (100,0),(100,140),(0,140). The front shows in the top-left half and the paired face
			// in the bottom-right, split by a red diagonal from (100,0) to (0,140).
			clipTriangle = new Polygon(100,0,100,140,0,140);
			cardImageBack.setClip(clipTriangle);
			lineClipSeparator = new Line(100, 0, 0, 140);
			lineClipSeparator.setStroke(Color.RED);

			final AnchorPane anchorSideText = new AnchorPane();
			// Mouse-transparent so hover and clicks reach the two images underneath.
			anchorSideText.setMouseTransparent(true);
			// The letters follow the card's own face: a FRONT card shows A at top-left and B at
			// bottom-right, and any other face swaps them.
			final Text textA = new Text((cardObject.getCardFace() == CardConst.CardFace.FRONT) ? "A" : "B");
			textA.getStyleClass().add("ui_deck_panel_text_red");
			textA.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24));
			final Text textB = new Text((cardObject.getCardFace() == CardConst.CardFace.FRONT) ? "B" : "A");
			textB.getStyleClass().add("ui_deck_panel_text_red");
			textB.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24));
			anchorSideText.getChildren().addAll(textA, textB);
			AnchorPane.setTopAnchor(textA, 3d);
			AnchorPane.setLeftAnchor(textA, 6d);
			AnchorPane.setBottomAnchor(textB, 3d);
			AnchorPane.setRightAnchor(textB, 6d);

			cardImageContainer.getChildren().addAll(cardImageBack, lineClipSeparator, anchorSideText);
		}

		//guard and life burst icons
		if(cardObject.canGuard())
		{
			final ImageView guardIcon = new ImageView(imageCache.getGuardIcon());
			guardIcon.setMouseTransparent(true);
			cardContainer.getChildren().add(guardIcon);
		}
		if(cardObject.hasLifeBurst())
		{
			final ImageView lifeBurstIcon = new ImageView(imageCache.getLifeBurstIcon());
			lifeBurstIcon.setMouseTransparent(true);
			cardContainer.getChildren().add(lifeBurstIcon);
		}

		// The new tile's icons are updated here directly. The loop refreshes every other tile too,
		// because adding a card can change their state; the identity check avoids a second update
		// of the new one.
		final RestrictIconsContainer restrictIconsContainer = new RestrictIconsContainer(imageSet, Main.getSettings().getCurrentDeck());
		restrictIconsContainer.update();
		StackPane.setAlignment(restrictIconsContainer, Pos.TOP_RIGHT);
		cardContainer.getChildren().add(restrictIconsContainer);
		//add the restrict icons to the list to be updated
		cardContainerRestrictIcons.put(cardContainer, restrictIconsContainer);
		cardContainerRestrictIcons.values().forEach(iconsContainer -> {
			if(iconsContainer != restrictIconsContainer) iconsContainer.update();
		});

		// MOUSE INTERACTIONS
		cardImage.setOnMouseEntered(e -> {
			cardContainer.setCursor(Cursor.HAND);
			cardContainer.getStyleClass().add("ui_deck_panel_highlight");

			// Holding Alt keeps the current preview instead of replacing it.
			if(!e.isAltDown()) UI.getTabDeck().getCardPreview().update(imageSet);
		});

		if(cardImageBack != null)
		{
			cardImageBack.setOnMouseEntered(e -> {
				cardContainer.setCursor(Cursor.HAND);
				cardContainer.getStyleClass().add("ui_deck_panel_highlight");

				// Hovering the back triangle previews the paired face's image set.
				if(!e.isAltDown()) UI.getTabDeck().getCardPreview().update(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet));
			});
		}

		cardImageContainer.setOnMouseEntered(e->
		{
			// The art button appears only when the card has more than one image set. Its handler
			// is reassigned on each hover, so the shared button acts on this tile.
			if(cardObject.getImageSets().getImageSetsNum() > 1)
			{
				cardImageContainer.getChildren().add(buttonImageSet);
				buttonImageSet.setOnAction(event -> changeCardImageSet(cardContainer, cardObject, imageSet));
			}
			//only main deck cards get the duplicate button
			if(Deck.isMainDeckCard(cardObject))
			{
				cardImageContainer.getChildren().add(buttonDuplicate);
				buttonDuplicate.setOnAction(event -> addNewCardToDeck(imageSet));
			}
		});

		cardImageContainer.setOnMouseExited(e->
		{ //remove any buttons anytime
			// removeAll tolerates buttons that were never added, such as the duplicate button on
			// LRIG cards.
			cardImageContainer.getChildren().removeAll(buttonImageSet, buttonDuplicate);
		});


		cardContainer.setOnMouseExited(e -> {
			cardContainer.setCursor(Cursor.DEFAULT);
			cardContainer.getStyleClass().removeAll("ui_deck_panel_highlight");
		});

		cardContainer.setOnMouseClicked(e -> {
			// if deck building is disabled we remove all functionality
			if(isDisabled) return;

			switch(e.getButton())
			{
				case PRIMARY:
					// Left click removes the card, Ctrl+left click adds another copy, and right
					// click opens the image set picker when there is a choice.
					if(!e.isControlDown())
						removeCard(cardContainer, imageSet);
					else
						this.addNewCardToDeck(imageSet); //duplicate card
					break;

				case SECONDARY:
					if(cardObject.getImageSets().getImageSetsNum() > 1)
						changeCardImageSet(cardContainer, cardObject, imageSet);
					break;
			}
		});

		//fit the clip triangle and separator line to the image size
		if(cardImageBack != null)
		{
			// The points list runs x0,y0,x1,y1,x2,y2, so indexes 0 and 2 are the right-edge x
			// values and 3 and 5 the bottom y values. The back image's fit size is bound to the
			// front's, but the triangle and line are not, so they are set from it here.
			clipTriangle.getPoints().set(0, cardImage.getFitWidth());
			clipTriangle.getPoints().set(2, cardImage.getFitWidth());

			clipTriangle.getPoints().set(3, cardImage.getFitHeight());
			clipTriangle.getPoints().set(5, cardImage.getFitHeight());

			lineClipSeparator.setStartX(cardImage.getFitWidth());
			lineClipSeparator.setEndY(cardImage.getFitHeight());
		}

		final Pane deckContainerNode = UI.getTabDeck().getDeckContainerNode(
				Deck.isMainDeckCard(cardObject) ? Deck.DeckType.MAIN : Deck.DeckType.LRIG);

		// Example: arrayId 3 with 5 children inserts at index 3, while arrayId 7 or -1 appends at
		// index 5.
		deckContainerNode.getChildren().add(
				arrayId == -1 || arrayId >= deckContainerNode.getChildren().size() ? deckContainerNode.getChildren().size() : arrayId,
				cardContainer);
	}

	private void changeCardImageSet(StackPane cardContainer, Card cardObject, String imageSet)
	{
		// The picker always closes first. A different non-null pick swaps the card by removing the
		// old one and then adding the new one; the same set or null changes nothing.
		final CardImageSetPicker picker = new CardImageSetPicker(cardObject.getImageSets().getDataArray(), (imageSetPicked) -> {
			UI.getTabDeck().setCardImageSetPicker(null); //remove the picker
			if(imageSet.equals(imageSetPicked)) return; //nothing changed
			if(imageSetPicked != null){
				removeCard(cardContainer, imageSet); //remove the previous card and
				addNewCardToDeck(imageSetPicked); //add with new set
			}
		});
		UI.getTabDeck().setCardImageSetPicker(picker); //activate the picker
	}

	public boolean isDeckBuildingEnabled(){ return !isDisabled; }

	//a way to disable deck builder completely
	public void setDeckBuildingEnabled(boolean isEnabled)
	{
		// Also disables the rooms tab's deck load button and the deck tab's load, save and clear
		// buttons.
		isDisabled = !isEnabled;

		UI.getTabRooms().getControls().disableDeckLoadButton(isDisabled);

		UI.getTabDeck().getButtonLoad().setDisable(isDisabled);
		UI.getTabDeck().getButtonSave().setDisable(isDisabled);
		UI.getTabDeck().getButtonClear().setDisable(isDisabled);
	}
}
