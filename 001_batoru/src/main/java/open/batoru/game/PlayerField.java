/*
 * Builds one player's half of the board by placing each zone on a grid of 439-unit columns and
 * 509-unit rows, and gives the rest of the game access to those zones. The constructor sets
 * FieldZone's static flip flag before creating any zone. For the top player the whole group is
 * then turned 180 degrees and shifted. After construction, callers use initZoneHighlighter,
 * installExtraNodes for the bond avatars and zone numbers, and collapseLRIGAssistZones to repack
 * the LRIG row when the assist zones are hidden. The class also keeps player-level abilities and
 * the SIGNI totals.
 */
package open.batoru.game;

import static open.batoru.core.gameplay.GameConst.SIGNIZonePosition.CENTER;
import static open.batoru.core.gameplay.GameConst.SIGNIZonePosition.LEFT;
import static open.batoru.core.gameplay.GameConst.SIGNIZonePosition.RIGHT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import open.batoru.core.Deck.DeckType;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ActionAbility;
import open.batoru.game._3d.Group3D;
import open.batoru.ui.UI;

public class PlayerField extends Group3D {
	
	/**
	 * Abilities owned by the player. Action abilities get an id of 100 plus their list position
	 * when added.
	 */
	private final List<Ability> listPlayerAbilities = new ArrayList<>();
	
	private final FieldBackground background;
	/**
	 * This group is added to the GameField, not to this field, so its position is in GameField
	 * coordinates and does not rotate with a flipped field.
	 */
	private final Group3D bonds = new Group3D();
	
	private final ZoneCheer cheerZone;
	/**
	 * Indexed by SIGNIZonePosition id: left, centre and right.
	 */
	private final ZoneSIGNI[] SIGNI = new ZoneSIGNI[3];
	private final ZoneDeck deckMain;
	private final ZoneDeck trash;
	private ZoneCheck checkZone;
	private ZoneLRIGAssist LRIGZoneAssistLeft;
	private ZoneLRIG LRIGZone;
	private ZoneLRIGAssist LRIGZoneAssistRight;
	private ZoneLRIGKey LRIGZoneKey;
	private ZoneDeck deckLRIG;
	private ZoneDeck trashLRIG;
	private ZoneEner enerZone;
	private ZoneLifeCloth lifeCloth;
	
	private final ZoneReveal revealZone;
	private final ZoneLook lookZone;
	
	private FieldZoneHighlighter highlighter;
	
	private final PlayerHand hand;
	private final FieldData data = new FieldData();
	
	/** @param shouldFlip Set to true if this player field is to be flip for display (e.g. for the top card field zone). */
	public PlayerField(boolean shouldFlip) {
		// The flag is static and is set before any zone is constructed here.
		FieldZone.setShouldFlip(shouldFlip);
		
		// The background sits at x = 1.1*439 - 15 = 467.9 and y = 509.
		background = new FieldBackground(getColumn(1.1) -15, getRow(1));
		
		// Card zone positions
		cheerZone = new ZoneCheer(0, 0);
		SIGNI[LEFT.getId()] = new ZoneSIGNI(0, 20, CardLocation.SIGNI_LEFT);
		SIGNI[CENTER.getId()] = new ZoneSIGNI(getColumn(1.0), 20, CardLocation.SIGNI_CENTER);
		SIGNI[RIGHT.getId()] = new ZoneSIGNI(getColumn(2.0), 20, CardLocation.SIGNI_RIGHT);
		deckMain = new ZoneDeck(DeckType.MAIN, false, getColumn(3.0), 0);
		trash = new ZoneDeck(DeckType.MAIN, true, getColumn(4.0), 0);
		
		revealZone = new ZoneReveal(getColumn(1.0), 0, -250);
		lookZone = new ZoneLook(getColumn(1.0), getRow(1), -250);
		// A flipped field puts its hand half a row further out: 2.5*509 = 1272.5 against 1018.
		hand = new PlayerHand(getColumn(1.0), getRow(shouldFlip ? 2.5 : 2.0));
		
		// The spinner is shared: it is given to the LRIG zone and also added here as a child.
		FieldZoneSpinner spinnerLRIGCoins = new FieldZoneSpinner(getColumn(1.3), getRow(1)); // Spinner
		checkZone = new ZoneCheck(getColumn(-0.35), getRow(1));
		LRIGZoneAssistLeft = new ZoneLRIGAssist(getColumn(0.5) + 6, getRow(1), CardLocation.LRIG_ASSIST_LEFT);
		LRIGZone = new ZoneLRIG(getColumn(1.3), getRow(1), background, spinnerLRIGCoins);
		LRIGZoneAssistRight = new ZoneLRIGAssist(getColumn(2.1) -6, getRow(1), CardLocation.LRIG_ASSIST_RIGHT);
		LRIGZoneKey = new ZoneLRIGKey(getColumn(2.7), getRow(1.75));
		deckLRIG = new ZoneDeck(DeckType.LRIG, false, getColumn(3.0), getRow(1));
		trashLRIG = new ZoneDeck(DeckType.LRIG, true, getColumn(4.0), getRow(1));
		enerZone = new ZoneEner(getColumn(-1.25), getRow(0.5) - 10);
		lifeCloth = new ZoneLifeCloth(getColumn(1.0), getRow(1.75));
		
		// Add zones to the field
		getChildren().addAll(background,
				spinnerLRIGCoins,
				SIGNI[LEFT.getId()].getNode(), SIGNI[CENTER.getId()].getNode(), SIGNI[RIGHT.getId()].getNode(),
				deckMain.getNode(), trash.getNode(),
				checkZone.getNode(), LRIGZoneAssistLeft.getNode(), LRIGZone.getNode(), LRIGZoneAssistRight.getNode(),
				deckLRIG.getNode(), trashLRIG.getNode(),
				enerZone.getNode(),
				lifeCloth.getNode(),
				LRIGZoneKey.getNode(),
				revealZone.getNode(),
				lookZone.getNode(),
				hand.getNode());
		
		// A flipped field is rotated about Z and moved to x = 400 + 878 = 1278, y = 700. An
		// unflipped field sits at (400, 1200).
		if (shouldFlip) {
			setRotateZ(180);
			setTransX(400 + getColumn(2.0));
			setTransY(700);
		} else {
			setTransX(400);
			setTransY(1200);
		}
	}
	
	public void collapseLRIGAssistZones() {
		// The left assist zone being hidden marks the collapse as done, so later calls do nothing.
		if (!LRIGZoneAssistLeft.getNode().isVisible())
			return;
		final boolean isFlipped = LRIGZone.isFlipped();
		
		LRIGZoneAssistLeft.getNode().setVisible(false);
		LRIGZoneAssistRight.getNode().setVisible(false);
		
		// The offset is taken before the LRIG zone moves. The background and the abilities
		// indicator then shift by the same amount. For example, 1.3*439 - 439 = 131.7.
		final double centerOffset = LRIGZone.getNode().getTransX() - SIGNI[CENTER.getId()].getNode().getTransX();
		enerZone.getNode().setTransX(enerZone.getNode().getTransX() + getColumn(0.2));
		
		// The check zone, the LRIG zone and the LRIG trash move into the left, centre and right
		// SIGNI columns.
		checkZone.getNode().setTransX(SIGNI[LEFT.getId()].getNode().getTransX());
		LRIGZone.getNode().setTransX(SIGNI[CENTER.getId()].getNode().getTransX());
		LRIGZone.getSpinnerCoins().setTransX(LRIGZone.getNode().getTransX());
		background.setTransX(background.getTransX() - centerOffset);
		LRIGZone.getZoneAttachedAbilitiesIndicator().setTransX(LRIGZone.getZoneAttachedAbilitiesIndicator().getTransX() - centerOffset);
		trashLRIG.getNode().setTransX(SIGNI[RIGHT.getId()].getNode().getTransX());
		
		// The nudges depend on orientation. The LRIG trash counter's translate is mirrored by
		// negating it.
		if (isFlipped) {
			bonds.setTransX(bonds.getTransX() - 36);
			trashLRIG.getZoneNumbers().setTransY(-trashLRIG.getZoneNumbers().getTransY() + 70);
			trashLRIG.getZoneNumbers().setTransX(-trashLRIG.getZoneNumbers().getTransX() - 80);
		} else {
			bonds.setTransX(bonds.getTransX() + 36);
			
			trashLRIG.getZoneNumbers().setTransX(-trashLRIG.getZoneNumbers().getTransX());
			lifeCloth.getZoneBarrierIndicators().setTransX(lifeCloth.getZoneBarrierIndicators().getTransX() + getColumn(0.14));
		}
		
		// Clears both assist image properties in the room's player data for this field's owner.
		Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(LRIGZone))
				.getLRIGAssistLeftImageProperty().set("");
		Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(LRIGZone))
				.getLRIGAssistRightImageProperty().set("");
	}
	
	public void addBondAvatar(String imagePath) {
		FieldZoneBond avatar = new FieldZoneBond(imagePath);
		// Each new avatar is placed 90 units past the ones already added: downward when flipped,
		// upward otherwise. The third avatar on an unflipped field sits at y = -180.
		avatar.setTransY(bonds.getChildren().size() * (checkZone.isFlipped() ? 1 : -1) * 90);
		if (checkZone.isFlipped())
			bonds.getChildren().add(avatar);
		else bonds.getChildren().addFirst(avatar);
	}
	
	public void installExtraNodes() {
		// The bond group is placed from the check zone's scene origin: 90 right and 280 down when
		// flipped, or 90 left and 300 up otherwise.
		Point2D bondZoneOrigin = checkZone.getNode().localToScene(0, 0);
		if(checkZone.isFlipped()) {
			bonds.setTransX(bondZoneOrigin.getX() + 90);
			bonds.setTransY(bondZoneOrigin.getY() + 280);
		} else {
			bonds.setTransX(bondZoneOrigin.getX() - 90);
			bonds.setTransY(bondZoneOrigin.getY() - 300);
		}
		UI.getTabGame().getFieldScene().getGameField().getChildren().add(bonds);
		SIGNI[LEFT.getId()].installZoneNumbers(this);
		SIGNI[CENTER.getId()].installZoneNumbers(this);
		SIGNI[RIGHT.getId()].installZoneNumbers(this);
		LRIGZone.installZoneAttachedAbilitiesIndicator(this);
	}
	
	public void addPlayerAbility(Ability ab) {
		if (ab instanceof ActionAbility)
			ab.setAbilityId(100 + listPlayerAbilities.size());
		listPlayerAbilities.add(ab);
	}
	
	public void removePlayerAbility(Ability ab) {
		// Only listed abilities are disabled, so passing an unknown one has no effect.
		if (listPlayerAbilities.contains(ab)) {
			ab.disable();
			listPlayerAbilities.remove(ab);
		}
	}
	
	// Getter
	
	public List<Ability> getPlayerAbilities() {
		return listPlayerAbilities;
	}
	
	public ZoneDeck getDeckZone(DeckType deckType) {
		// Any deck type other than MAIN gives the LRIG zone.
		return deckType == DeckType.MAIN ? deckMain : deckLRIG;
	}
	
	public ZoneDeck getTrashZone(DeckType deckType) {
		return deckType == DeckType.MAIN ? trash : trashLRIG;
	}
	
	public ZoneSIGNI getSIGNIZone(SIGNIZonePosition pos) {
		return SIGNI[pos.getId()];
	}
	
	public ZoneCheer getCheerZone() {
		return cheerZone;
	}
	
	public ZoneLRIG getLRIGZone() {
		return LRIGZone;
	}
	
	public ZoneLRIGAssist getLRIGAssistZoneLeft() {
		return LRIGZoneAssistLeft;
	}
	
	public ZoneLRIGAssist getLRIGAssistZoneRight() {
		return LRIGZoneAssistRight;
	}
	
	public ZoneLRIGKey getLRIGKeyZone() {
		return LRIGZoneKey;
	}
	
	public ZoneCheck getCheckZone() {
		return checkZone;
	}
	
	public ZoneEner getEnerZone() {
		return enerZone;
	}
	
	public ZoneLifeCloth getLifeClothZone() {
		return lifeCloth;
	}
	
	public ZoneReveal getRevealZone() {
		return revealZone;
	}
	
	public ZoneLook getLookZone() {
		return lookZone;
	}
	
	public PlayerHand getHand() {
		return hand;
	}
	
	public void setZoneColor(Color color) {
		// The reveal zone, the look zone and the hand are not recoloured.
		deckMain.setDefaultColor(color);
		deckLRIG.setDefaultColor(color);
		trash.setDefaultColor(color);
		trashLRIG.setDefaultColor(color);
		SIGNI[LEFT.getId()].setDefaultColor(color);
		SIGNI[CENTER.getId()].setDefaultColor(color);
		SIGNI[RIGHT.getId()].setDefaultColor(color);
		cheerZone.setDefaultColor(color);
		LRIGZone.setDefaultColor(color);
		LRIGZoneAssistLeft.setDefaultColor(color);
		LRIGZoneAssistRight.setDefaultColor(color);
		LRIGZoneKey.setDefaultColor(color);
		checkZone.setDefaultColor(color);
		enerZone.setDefaultColor(color);
		lifeCloth.setDefaultColor(color);
	}
	
	public void initZoneHighlighter() {
		// A highlighter is created only once, so repeated calls add no second one.
		if (highlighter != null)
			return;
		
		highlighter = new FieldZoneHighlighter(this);
		getChildren().add(highlighter);
	}
	
	public FieldZoneHighlighter getZoneHighlighter() {
		return highlighter;
	}
	
	public FieldBackground getFieldBackground() {
		return background;
	}
	
	public FieldData getData() {
		return data;
	}
	
	/** Offset of the given row; rows are 509 units apart. */
	private double getRow(double rank) {
		return rank*509;
	}
	
	/** Offset of the given column; columns are 439 units apart. */
	private double getColumn(double rank) {
		return rank*439;
	}

	/**
	 * Adds up, as int, the SIGNI limit consumption of the top card in each occupied SIGNI zone.
	 * The cheer zone is not counted, and empty zones add 0.
	 */
	public int getSIGNILimitSum() {
		return Arrays.stream(SIGNI)
				.filter(FieldZone::isOccupied)
				.mapToInt(signiZone -> (int) signiZone.getTopCard().getCardIndex().getSIGNILimitConsumption())
				.sum();
	}

	public int getSIGNICount(boolean isIncludingCheer) {
		// Counts the occupied zones among the three SIGNI zones, plus one for an occupied cheer
		// zone when asked, so the result runs from 0 to 4.
		return (int) Arrays.stream(SIGNI)
				.filter(FieldZone::isOccupied)
				.count() + ((isIncludingCheer && FieldZone.isOccupied(cheerZone)) ? 1 : 0);
	}
	
}
