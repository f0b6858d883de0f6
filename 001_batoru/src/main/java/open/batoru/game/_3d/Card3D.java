package open.batoru.game._3d;

import javafx.scene.input.MouseEvent;

import open.batoru.Main;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.ui.UI;

/**
 * <p>
 * Represents a viewable card object that exists inside 3D space.
 * </p>
 */
public class Card3D extends Group3D {

	private CardIndex cardIndex;
	private ShatteredCard shatter;
	private Zone zoneOwner;
	
	private final CardMeshPlane cardMeshFace, cardMeshBack;
	private final CardMeshEdge cardMeshEdge;	
	private final CardViewUnderCardsButton buttonViewUnderCards = new CardViewUnderCardsButton();
 
	/**
	 * <p>
	 * Creates a new 3D card object with the given deck.
	 * </p>
	 * @param deckType The type of the deck to determine the proper card back image.
	 */
	public Card3D(Deck.DeckType deckType) {
		// The starting location comes from the deck type: MAIN maps to DECK_MAIN, and any other
		// type maps to DECK_LRIG.
		this.cardIndex = new CardIndex(deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.DECK_MAIN : GameConst.CardLocation.DECK_LRIG);
		
		// The face starts with no texture and a hidden render until updateImageSet finds an image
		// set.
		this.cardMeshFace = new CardMeshPlane(null);
		cardMeshFace.getRender().setVisible(false);
		
		this.cardMeshEdge = new CardMeshEdge(deckType);		
		this.cardMeshBack = new CardMeshPlane(deckType == Deck.DeckType.MAIN ? Main.getImageCache().getMainCardBackImage() : Main.getImageCache().getLRIGCardBackImage());		
		
		// The face sits 4 units toward negative Z, and the back stays at Z 0 turned 180 degrees so
		// it faces the other way.
		cardMeshFace.setTransZ(-4);		
		cardMeshBack.setRotateY(180);
		
		getChildren().addAll(cardMeshFace, cardMeshEdge, cardMeshBack);		
		// The pivot is midway between the face (Z -4) and the back (Z 0), so rotations turn the
		// card about its centre.
		setPivot(0, 0, -2);
		
		installMouseEvents();		
	}
	
	public final void installMouseEvents() {
		setOnMouseEntered(e -> {
			//Preview card image if its image set is known and its face is visible.
			if(cardIndex.getIndexedInstance() != null && !e.isAltDown() && cardMeshFace.isVisible() && cardIndex.getImageSet() != null) UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
			
			//If card is top card in a stacked zone and contains 2 cards or more, show view under button.
			if(zoneOwner != null) {
				// The hover is forwarded to the zone mesh so the zone reacts as well as the card.
				if(zoneOwner instanceof FieldZone) ((FieldZone)(zoneOwner)).getZoneMesh().fireEvent(e);
				
				// While any card is in the allowed-under list, that list controls the buttons, so
				// hovering neither shows nor hides them. Otherwise the button appears only on the
				// top card of a stack of at least 2, in a public zone other than ENER and
				// REVEALED, or in an unflipped LRIG deck outside neutral-perspective games.
				if(this == zoneOwner.getTopCard() 
						&& zoneOwner.getTotalCards() >= 2 
						&& (CardViewUnderCardsButton.getAllowedUnderTargetsList().isEmpty()) 
						&& ((GameConst.CardLocation.isPublic(zoneOwner.getZoneLocation()) && zoneOwner.getZoneLocation() != GameConst.CardLocation.ENER && zoneOwner.getZoneLocation() != GameConst.CardLocation.REVEALED) 
								|| !zoneOwner.isFlipped() && zoneOwner.getZoneLocation() == GameConst.CardLocation.DECK_LRIG && !Game.getCurrentGame().isNeutralPerspectiveGame())
				) {
					showViewCardsUnderButton();
				}
			}				
		});
		
		setOnMouseExited(e -> {
			if(zoneOwner != null) {
				if(zoneOwner instanceof FieldZone) ((FieldZone)(zoneOwner)).getZoneMesh().fireEvent(e);
				// Buttons are kept while the allowed-under list is active, so its flashing buttons
				// stay visible.
				if(CardViewUnderCardsButton.getAllowedUnderTargetsList().isEmpty()) hideViewCardsUnderButton();
			}
		});

		setOnMouseClicked(e -> Game.getCurrentGame().getPlayerControl().onCardClicked(Card3D.this));
	}	
	
	/**
	 * <p>
	 * Shows the view under button.
	 * </p>
	 */
	public void showViewCardsUnderButton() {
		if(getChildren().contains(buttonViewUnderCards)) return; //This card has "view under" button already, go no further.
		
		// The button goes 20 units in front of the side facing the viewer: -20 when unrotated, +20
		// for any other Y rotation. It also copies the rotation so it faces the same way.
		buttonViewUnderCards.setTransZ(getRotateY() == 0 ? -20 : 20);
		buttonViewUnderCards.setRotateY(getRotateY());
		// zoneOwner must be set before this call, because the button's setOwnerZone reads the
		// zone.
		buttonViewUnderCards.setOwnerZone(zoneOwner);
		getChildren().add(buttonViewUnderCards);
	}
	
	/**
	 * <p>
	 * Hides the view under button.
	 * </p>
	 */
	public void hideViewCardsUnderButton() {
		getChildren().remove(buttonViewUnderCards);
	}
	
	/**
	 * <p>
	 * Gets the "View Under" button of this card object.
	 * </p>
	 * @return The "View Under" button of this card object.
	 */
	public CardViewUnderCardsButton getViewUnderCardsButton() {
		return buttonViewUnderCards;
	}
	
	/**
	 * <p>
	 * Updates the texture of card mesh face based on {@link #getCardIndex() card index} object.
	 * </p>
	 */
	public void updateImageSet() {
		if(cardIndex.getImageSet() != null) {
			cardMeshFace.getMaterial().setDiffuseMap(Main.getImageCache().getCardImage(cardIndex.getImageSet()));
			cardMeshFace.getRender().setVisible(true);
		}
		else {
			cardMeshFace.getMaterial().setDiffuseMap(null);
			cardMeshFace.getRender().setVisible(false);
		}
	}
	
	/**
	 * <p>
	 * Old, deprecated, bad method to copy card index between 2 separate 3D card object.
	 * </p>
	 * @see #adoptCardIndex(Card3D)
	 *
	 * @param cardIndex The card index to set to this 3D card object.
	 */
	@Deprecated
	public void setCardIndex(CardIndex cardIndex) {
		// Unlike adoptCardIndex, this registers this object as the index's source card.
		this.cardIndex = cardIndex;
		cardIndex.setSourceCard3D(this);
		updateImageSet();
	}
	
	/**
	 * <p>
	 * Copies the {@link CardIndex} to this card 3D object from the supplied 3D card object.<br>
	 * Package-private.
	 * </p>
	 * @param card3D The 3D card object to copy card index from.
	 */
	final void adoptCardIndex(Card3D card3D) {
		// Both objects now share one CardIndex object, and the index still names the other card as
		// its source.
		cardIndex = card3D.getCardIndex();
		updateImageSet();
	}
	
	/**
	 * <p>
	 * Assign a specified DB card to the {@link CardIndex} in this 3D card object.
	 * </p>
	 *
	 * @param idCard The id of a card.	
	 * @param imageSet The image set of the card.
	 */
	public void setImageSet(int idCard, String imageSet) {
		cardIndex.setImageSet(idCard, imageSet);
		updateImageSet();
	}

	/**
	 * <p>
	 * Clears the {@link CardIndex} in this
	 * 3D card object so the image set won't leak the card reference later on.
	 * </p>
	 */
	public void clearCardIndex() {
		// Cards in public locations are never cleared.
		if(!GameConst.CardLocation.isPublic(cardIndex.getLocation())) { //If card is in any private zone.
			if(!GameConst.CardLocation.isPlayerPrivate(cardIndex.getLocation()) || (!CardIndex.isOwnCard(cardIndex) && !Game.getCurrentGame().isNeutralPerspectiveGame())) { //Only clear cards hidden from this player.
				// The bucket is chosen by the card's current owner.
				EffectBucket sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getPlayerBucket(cardIndex.getCurrentOwnerSafe());
				
				// If abilities still await this card, the clear is deferred to the bucket instead
				// of happening now.
				if(sourceBucket.hasNoAwaitingAbilities(cardIndex)) { //Clear card image set only if no effect is referencing the card index.
					cardIndex.clearImageSet();
					updateImageSet();
				}
				else sourceBucket.setClearCardIndexAfterFinalResolution(cardIndex); //Otherwise, push to delayed clear command.
			}
		}
	}
	
	/**
	 * <p>
	 * Gets the plane mesh that is currently visible to the viewer.
	 * </p>
	 *
	 * @return A card plane mesh that is exposed to player.
	 */
	public CardMeshPlane getVisibleMesh() {
		// The back is returned when there is no indexed instance or when the card is turned
		// exactly 180 degrees. Any other angle counts as showing the face.
		return getCardIndex().getIndexedInstance() != null && getRotateY() != 180 ? cardMeshFace : cardMeshBack;
	}	
	
	/**
	 * <p>
	 * Gets the plane mesh representing the face of the card.
	 * </p>
	 * @return The plane mesh representing the face of the card.
	 */
	public CardMeshPlane getCardMeshFace() {
		return cardMeshFace;
	}
	
	/**
	 * <p>
	 * Gets the edge mesh connecting between face mesh and back mesh.
	 * </p>
	 * @return The edge mesh connecting between face mesh and back mesh.
	 */
	public CardMeshEdge getCardMeshEdge() {
		return cardMeshEdge;
	}
	
	/**
	 * <p>
	 * Gets the plane mesh representing the back of the card.
	 * </p>
	 * @return The plane mesh representing the back of the card.
	 */
	public CardMeshPlane getCardMeshBack() {
		return cardMeshBack;
	}
	
	/**
	 * <p>
	 * Gets the card index of this 3D card object.
	 * </p>
	 * @return The card index of this 3D card object.
	 */
	public CardIndex getCardIndex() {
		return cardIndex;
	}	
	
	/**
	 * <p>
	 * Specifies a new owner zone for this card object.
	 * </p>
	 * @param zone The new owner zone.
	 */
	public void setOwnerZone(Zone zone) {
		zoneOwner = zone;
	}
	
	/**
	 * <p>
	 * Gets the owner zone where this card object is stored at.
	 * </p>
	 * @return The owner zone where this card object is stored at.
	 */
	public Zone getOwnerZone() {
		return zoneOwner;
	}
	
	/**
	 * <p>
	 * Shows the card's front side.
	 * </p>
	 */
	public void showFace() {
		// This toggles the mesh node itself, while updateImageSet and showAsPrivate toggle the
		// face's render separately.
		cardMeshFace.setVisible(true);
	}
	
	/**
	 * <p>
	 * Shows the card's reverse side.
	 * </p>
	 */
	public void showBack() {
		cardMeshBack.setVisible(true);
	}
	
	/**
	 * <p>
	 * Hides the card's front side.
	 * </p>
	 */
	public void hideFace() {
		cardMeshFace.setVisible(false);
	}
	
	/**
	 * <p>
	 * Hides the card's reverse side.
	 * </p>
	 */
	public void hideBack() {
		cardMeshBack.setVisible(false);
	}
	
	/**
	 * <p>
	 * Specifies whether this card object should be cleared when discarded.
	 * </p>
	 *
	 * @param set If should clear ({@code true}) or not ({@code false}).
	 */
	public void setShouldClearImageSet(boolean set) {
		// The flag is kept in the current game's data, not in this object.
		if(set) Game.getCurrentGame().getGameData().addPrivateCardImageSetToClear(this);
		else Game.getCurrentGame().getGameData().removePrivateCardImageSetToClear(this);
	}
	
	/**
	 * <p>
	 * Checks whether this 3D card object should be cleared when discarded from a private zone.
	 * </p>
	 *
	 * @return If should clear ({@code true}) or not ({@code false}).
	 */
	public boolean shouldClearImageSet() {
		return Game.getCurrentGame().getGameData().shouldClearPrivateCardImageSet(this);
	}
	
	/**
	 * <p>
	 * Checks if the supplied 3D card object is indexed as a card that is face up and is currently on player field.
	 * </p>
	 *
	 * @param card3D 3D card object to check.
	 * @return If returns {@code true}, it's a card that is face up and is on player field. Otherwise, {@code false}.
	 */
	public static boolean isFaceUpOnField(Card3D card3D) {
		// A null card gives false. Short-circuiting checks the indexed instance for null before
		// isState is called on it.
		return card3D != null && (card3D.getCardIndex().getIndexedInstance() != null && card3D.getCardIndex().isFaceUp() && GameConst.CardLocation.isOnField(card3D.getCardIndex().getLocation()) && !card3D.getCardIndex().getIndexedInstance().isState(256));
	}
	
	/**
	 * <p>
	 * Checks if the supplied 3D card object is indexed as a {@link Deck.DeckType#MAIN MAIN deck} card.
	 * </p>
	 *
	 * @param card3D 3D card object to check.
	 * @return If returns {@code true}, it's a {@code MAIN} deck card. If returns {@code false}, it's a {@code LRIG} deck card.
	 */
	public static boolean isMainDeckCard(Card3D card3D) {
		// The deck is decided only by comparing the back texture with the main card back. Any
		// other back counts as LRIG, and a null card gives false.
		return card3D != null && (card3D.getCardMeshBack().getMaterial().getDiffuseMap().equals(Main.getImageCache().getMainCardBackImage()));
	}
	
	/**
	 * <p>
	 * Gets the 3D card object's current owner from zone owner. Useful for player-1 perspective game since flipped map means controlled by opponent.
	 * </p>
	 *
	 * @param card3D The 3D card object to check.
	 * @return Original card owner role or opponent's role if places in opponent's flipped map.
	 */
	public static Game.GamePlayerRole getCurrentOwner(Card3D card3D) {
		// The owner zone must be set. A flipped zone means the opponent's role, and an unflipped
		// one means this player's role.
		return card3D.getOwnerZone().isFlipped() ? Game.GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole()) : Game.getCurrentGame().getPlayerRole();
	}
	
	/**
	 * <p>
	 * Shows this card in "private" mode, which is image set to card back texture.
	 * </p>
	 *
	 * @param isMainDeckCard If {@code true}, the card will use main deck card back. Otherwise, it will use LRIG deck card back.
	 */
	public void showAsPrivate(boolean isMainDeckCard) {
		// The back texture is drawn on the face mesh, so the card index is left untouched.
		cardMeshFace.getMaterial().setDiffuseMap(isMainDeckCard ? Main.getImageCache().getMainCardBackImage() : Main.getImageCache().getLRIGCardBackImage());
		cardMeshFace.getRender().setVisible(true);
	}
	
	/**
	 * <p>
	 * Hides this card in "private" mode, which is hiding the card mesh face and its image set.
	 * </p>
	 */
	public void hidePrivate() {
		cardMeshFace.getMaterial().setDiffuseMap(null);
		cardMeshFace.getRender().setVisible(false);
	}
	
	/**
	 * <p>
	 * Shatters this card into fractured particles.
	 * </p>
	 */
	public void shatter() {
		// A second call is ignored, so only one ShatteredCard exists at a time.
		if(shatter != null) return;
		
		hideFace();
		hideBack();
		cardMeshEdge.setVisible(false);
		
		shatter = new ShatteredCard(this);
		getChildren().add(shatter);
	}
	
	/**
	 * <p>
	 * Removes the shards of this card and shows the card again.
	 * </p>
	 */
	public void removeShatter() {
		// This does nothing when the card is not shattered.
		if(shatter == null) return;
		
		// Face and back are both made visible even if one was hidden before shattering.
		showFace();
		showBack();
		cardMeshEdge.setVisible(true);
		
		getChildren().remove(shatter);
		shatter = null;
	}
	
	/**
	 * <p>
	 * Gets the grouped shatter object. Only available before calling {@link #removeShatter()}.
	 * </p>
	 *
	 * @return Grouped shatter object of this card.
	 */
	public ShatteredCard getShatter() {
		return shatter;
	}
	
}
