/*
 * An abstract zone for stacked cards, sized as a card zone. It owns an under-cards indicator
 * placed on its node at Z 2.0. It can also get an attached-abilities indicator, which is installed
 * once into the player field. Removing a card also removes its under type from the indicator.
 * Stack queries test value 4 against the under-type data.
 */
package open.batoru.game;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;

public abstract class FieldStackZone extends FieldZone {
	
	private final FieldZoneUnderCardsIndicators zoneUnderCards = new FieldZoneUnderCardsIndicators();
	private FieldZoneAttachedAbilitiesIndicator zoneAttachedAbilities;
	
	public FieldStackZone(double x, double y, ZoneType zoneType) {
		super(x, y, FieldConst.FIELD_CARD_ZONE_WIDTH, FieldConst.FIELD_CARD_ZONE_HEIGHT, zoneType);
		
		zoneUnderCards.setTransZ(2.0);
		this.getNode().getChildren().addAll(zoneUnderCards);
	}
	
	@Override
	public void removeCardFromZoneList(Card3D card3D) {
		// The under type is cleared from the indicator before the base removal runs.
		zoneUnderCards.removeUnderType(card3D.getCardIndex().getUnderType());
		super.removeCardFromZoneList(card3D);
	}
	
	public int getAttachedZoneCardsNum() {
		// This counts cards whose under category equals exactly 4.
		return (int) this.getZoneCardList().stream().filter(card3D -> card3D.getCardIndex().getUnderType().getFlagsUnderCategory() == 4).count();
	}
	
	public final FieldZoneAttachedAbilitiesIndicator getZoneAttachedAbilitiesIndicator() {
		// This is null until installZoneAttachedAbilitiesIndicator runs.
		return zoneAttachedAbilities;
	}
	
	public final FieldZoneUnderCardsIndicators getZoneUnderCardsIndicators() {
		return zoneUnderCards;
	}
	
	public void installZoneAttachedAbilitiesIndicator(PlayerField field) {
		// Later calls do nothing, so only one indicator is ever added to the field.
		if (zoneAttachedAbilities != null) return;
		
		this.zoneAttachedAbilities = new FieldZoneAttachedAbilitiesIndicator();
		// The indicator's position is copied from the zone node once: X −0.5, Y −197 and Z −1. It
		// is added to the field, not the node, so it does not follow later moves of the node.
		this.zoneAttachedAbilities.setTranslate(this.getNode().getTransX() + - 0.5D, this.getNode().getTransY() - 197.0D, this.getNode().getTransZ() - 1.0D);
		
		// Flipped zones rotate the indicator by 180 degrees, matching the zone's orientation.
		if (this.isFlipped()) this.zoneAttachedAbilities.setRotateZ(-180);
		field.getChildren().add(zoneAttachedAbilities);
	}
	
	public boolean hasZoneObject(GameConst.CardUnderType underType) {
		// Both must hold: flag bit 4 is set and the indicator lists this under type.
		return (underType.getFlags() & 4) != 0 && zoneUnderCards.hasUnderType(underType);
	}
	
}
