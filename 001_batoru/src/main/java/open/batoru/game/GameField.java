/*
 * Builds and holds the two PlayerField halves of the board and fills each with 40 main-deck Card3D
 * objects. getPlayerFieldByRole maps the current game's own player role to the bottom field and
 * any other role to the top, flipped field. The steps in initField run in a set order:
 * highlighters, cards, attaching the fields, then installExtraNodes. Highlighting is static state:
 * a default role can be stored, and when none is stored the current turn player is used.
 */
package open.batoru.game;

import static open.batoru.core.Game.GamePlayerRole.getOpponentRole;

import open.batoru.core.Deck.DeckType;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.game.Zone.ZonePosition;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.ui.UI;

public class GameField extends Group3D {
	
	private PlayerField playerFieldTop;
	private PlayerField playerFieldBottom;
	
	private static GamePlayerRole roleHighlightDefaultPlayer;
	
	public void initField() {
		// Clearing first makes a repeated call replace the board instead of stacking a second one
		// on it.
		getChildren().clear();
		
		// Initialize the game field and player fields.
		playerFieldTop = new PlayerField(true);
		playerFieldBottom = new PlayerField(false);
		
		playerFieldTop.initZoneHighlighter();
		playerFieldBottom.initZoneHighlighter();
		
		// Initialize decks by creating 3D cards.
		initMainDeckCards(playerFieldTop);
		initMainDeckCards(playerFieldBottom);
		
		// The fields are attached before installExtraNodes. That method reads the check zone's
		// scene position and adds nodes to the game field reached through the UI.
		getChildren().addAll(playerFieldTop, playerFieldBottom);
		
		// Game data view on fields.
		playerFieldTop.installExtraNodes();
		playerFieldBottom.installExtraNodes();
	}
	
	private void initMainDeckCards(PlayerField player) {
		// Each player's main deck always starts with 40 face-down 3D cards.
		for (int i = 0; i < 40; i++)
			initCard(player, DeckType.MAIN);
	}
	
	public Card3D initLRIGDeckCard(PlayerField player) {
		return initCard(player, DeckType.LRIG);
	}
	
	private Card3D initCard(PlayerField player, DeckType deckType) {
		Card3D card = new Card3D(deckType);
		// The card's index is linked back to this 3D card.
		card.getCardIndex().setSourceCard3D(card);
		
		ZoneDeck fieldZone = player.getDeckZone(deckType);
		// The origin and rotation are read from the zone before the card is registered at its top.
		card.setTranslate(fieldZone.getNextCardOrigin());
		card.setRotate(fieldZone.getNextCardRotation());
		
		player.getChildren().add(card);
		fieldZone.addCardToZoneList(card, ZonePosition.TOP);
		
		return card;
	}
	
	// Highlight
	
	public static void setHighlightDefaultPlayer(GamePlayerRole player) {
		// The stored default is applied at once, as well as being used later for null requests.
		roleHighlightDefaultPlayer = player;
		highlightPlayerField(player);
	}
	
	public static GamePlayerRole getHighlightDefaultPlayer() {
		return roleHighlightDefaultPlayer;
	}
	
	public static void highlightPlayerField(GamePlayerRole playerToHighlight) {
		// For a null role, the stored default is used, or the turn player when none is stored.
		if (playerToHighlight == null) {
			playerToHighlight = roleHighlightDefaultPlayer == null ? Game.getCurrentGame().getGameRules().getTurnPlayer() : roleHighlightDefaultPlayer;
		}
		// The field is reached through the UI because the method is static. The chosen role's
		// field gets the default colour and the opponent's is dimmed.
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(playerToHighlight)
					.setZoneColor(FieldConst.FIELD_COLOR_DEFAULT);
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getOpponentRole(playerToHighlight))
					.setZoneColor(FieldConst.FIELD_COLOR_DIMMED);
	}
	
	// Getter
	
	public PlayerField getTopPlayerField() {
		return playerFieldTop;
	}
	
	public PlayerField getBottomPlayerField() {
		return playerFieldBottom;
	}
	
	/**
	 * true maps to the top field, which is the one built with flipping.
	 */
	public PlayerField getPlayerFieldByZoneFlip(boolean isNodeFlip) {
		return isNodeFlip ? getTopPlayerField() : getBottomPlayerField();
	}
	
	public PlayerField getPlayerFieldByRole(GamePlayerRole role) {
		// A null role is rejected outright, not mapped to either field.
		if (role == null)
			throw new IllegalArgumentException();
		return role == Game.getCurrentGame().getPlayerRole() ? playerFieldBottom : playerFieldTop;
	}
	
}
