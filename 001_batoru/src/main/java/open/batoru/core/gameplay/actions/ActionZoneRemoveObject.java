package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldStackZone;

/**
 * Removes one zone object of the under type from a zone. Fails (no data) if the zone has none.
 */
public class ActionZoneRemoveObject extends GameAction<Boolean> {

    private final FieldStackZone zone;
    private final GameConst.CardUnderType underType;

    public ActionZoneRemoveObject(FieldStackZone zone, GameConst.CardUnderType underType) {
        this.zone = zone;
        this.underType = underType;
    }

    @Override
    protected void dispatch() {
        if (zone.hasZoneObject(underType)) {
            zone.getZoneUnderCardsIndicators().removeUnderType(underType);
            getDataTable().add(true);
        }
        setAsCompleted();
    }
}
