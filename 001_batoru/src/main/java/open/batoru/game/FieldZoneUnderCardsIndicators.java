/*
 * Keeps one ZoneUnderTypeIndicator child for each CardUnderType under a zone's cards, as a
 * reference count. addUnderType creates the indicator on first use and calls add() on every call.
 * removeUnderType calls remove() and drops the indicator once that returns 0. The map and the
 * child list are changed together.
 */
package open.batoru.game;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.ZoneUnderTypeIndicator;

public class FieldZoneUnderCardsIndicators extends Group3D {
	
	private final Map<GameConst.CardUnderType, ZoneUnderTypeIndicator> mapIndicators = new HashMap<>();
	
	public void clearAllCardIndicators() {
		// An explicit iterator lets entries be removed during the loop without a
		// ConcurrentModificationException.
		for (Iterator<GameConst.CardUnderType> iterator = mapIndicators.keySet().iterator(); iterator.hasNext();) {
			GameConst.CardUnderType type = iterator.next();
			if ((type.getFlags() & 0b100) == 0) { // Types with flag 0b100 are kept.
				getChildren().remove(mapIndicators.get(type));
				iterator.remove();
			}
		}
	}
	
	/**
	 * Unlike clearAllCardIndicators, this also drops the types flagged to be kept.
	 */
	public void clearAll() {
		getChildren().clear();
		mapIndicators.clear();
	}
	
	public void addUnderType(GameConst.CardUnderType underType) {
		// NONE never gets an indicator. It is ignored here and in removeUnderType.
		if (underType != GameConst.CardUnderType.NONE) {
			if (!mapIndicators.containsKey(underType)) {
				mapIndicators.put(underType, new ZoneUnderTypeIndicator(underType));
				getChildren().add(mapIndicators.get(underType));
			}
			mapIndicators.get(underType).add();
		}
	}
	
	public void removeUnderType(GameConst.CardUnderType underType) {
		// A type with no indicator is ignored, so an extra remove does not drive a count below
		// what was added.
		if (underType != GameConst.CardUnderType.NONE && mapIndicators.get(underType) != null) {
			if (mapIndicators.get(underType).remove() == 0) {
				getChildren().remove(mapIndicators.get(underType));
				mapIndicators.remove(underType);
			}
		}
	}
	
	public boolean hasUnderType(GameConst.CardUnderType type) {
		return mapIndicators.containsKey(type);
	}
	
}
