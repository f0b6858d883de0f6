package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldStackZone;

/**
 * Puts a zone object (an under type of the ZONE category, such as a virus or a trap) on a zone.
 */
public class ActionZoneAttachObject extends GameAction<Boolean> {

    private final FieldStackZone zone;
    private final GameConst.CardUnderType underType;

    public ActionZoneAttachObject(FieldStackZone zone, GameConst.CardUnderType underType) {
        this.zone = zone;
        this.underType = underType;
    }

    @Override
    protected void dispatch() {
        zone.getZoneUnderCardsIndicators().addUnderType(underType);
        getDataTable().add(true);
        setAsCompleted();
    }
}
