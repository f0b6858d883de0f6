/*
 * Holds per-player field counters and looks up a player's zone by card location. Coins are clamped
 * to 0 through 5, while subscribers and collabo livers take any int. Student bonds are stored in a
 * list created on first use. The static lookup goes through the UI's game field, so the game tab
 * must exist when it is called.
 */
package open.batoru.game;

import java.util.ArrayList;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.ui.UI;

public class FieldData {
	
	private int coins;
	private int subscribers;
	private int collaboLivers;
	private ArrayList<String> studentBonds;
	
	public int setCoins(int value) {
		// The value is clamped to 0 through 5 and the stored value is returned. For example, 7
		// stores and returns 5, and -2 stores and returns 0.
		this.coins = Math.max(0, Math.min(5, value));
		return this.coins;
	}
	
	public int getCoins() {
		return coins;
	}
	
	/**
	 * There is no clamp, so negative values are kept as given.
	 */
	public void setSubscribers(int value) {
		this.subscribers = value;
	}
	
	public int getSubscribers() {
		return subscribers;
	}
	
	public void setCollaboLivers(int value) {
		this.collaboLivers = value;
	}
	
	public int getCollaboLivers() {
		return collaboLivers;
	}
	
	public void gainStudentBond(String imageSet) {
		// The list is created on first use and duplicates are kept, so getTotalStudentBonds counts
		// each gain.
		if (studentBonds == null) studentBonds = new ArrayList<>();
		studentBonds.add(imageSet);
	}
	
	public boolean hasStudentBond(String imageSet) {
		// With no list yet, this returns false without creating one.
		return studentBonds != null && studentBonds.contains(imageSet);
	}
	
	public int getTotalStudentBonds() {
		// This returns 0 until the first bond is gained.
		return studentBonds != null ? studentBonds.size(): 0;
	}
	
	public static Zone getZoneByLocation(Game.GamePlayerRole playerRole, GameConst.CardLocation location) {
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(playerRole);
		Zone deckZone;
		
		// A null location throws NullPointerException, because Java switches on an enum
		// dereference it. Locations not listed here return null.
		switch (location) {
			case ENER: deckZone = field.getEnerZone(); break;
			case HAND: deckZone = field.getHand(); break;
			case LRIG: deckZone = field.getLRIGZone(); break;
			case CHEER: deckZone = field.getCheerZone(); break;
			case SIGNI_LEFT: deckZone = field.getSIGNIZone(GameConst.SIGNIZonePosition.LEFT); break;
			case SIGNI_CENTER: deckZone = field.getSIGNIZone(GameConst.SIGNIZonePosition.CENTER); break;
			case SIGNI_RIGHT: deckZone = field.getSIGNIZone(GameConst.SIGNIZonePosition.RIGHT); break;
			case LRIG_KEY: deckZone = field.getLRIGKeyZone(); break;
			case LIFE_CLOTH: deckZone = field.getLifeClothZone(); break;
			case CHECK_ZONE: deckZone = field.getCheckZone(); break;
			case LRIG_ASSIST_LEFT: deckZone = field.getLRIGAssistZoneLeft(); break;
			case LRIG_ASSIST_RIGHT: deckZone = field.getLRIGAssistZoneRight(); break;
			case DECK_MAIN: deckZone = field.getDeckZone(Deck.DeckType.MAIN); break;
			case DECK_LRIG: deckZone = field.getDeckZone(Deck.DeckType.LRIG); break;
			// TRASH maps to the main deck's trash and TRASH_LRIG to the LRIG deck's trash.
			case TRASH: deckZone = field.getTrashZone(Deck.DeckType.MAIN); break;
			case TRASH_LRIG: deckZone = field.getTrashZone(Deck.DeckType.LRIG); break;
			case LOOKED: deckZone = field.getLookZone(); break;
			case REVEALED: deckZone = field.getRevealZone(); break;
			default: deckZone = null;
		}
		
		return deckZone;
	}
	
}
