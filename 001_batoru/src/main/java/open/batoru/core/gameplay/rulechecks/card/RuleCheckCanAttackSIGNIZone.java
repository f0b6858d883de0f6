/*
 * Builds the default zone group for forced SIGNI-zone attacks: every position is denied except the
 * one opposite the checked card's own SIGNI zone.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;

public class RuleCheckCanAttackSIGNIZone extends SIGNIZoneRuleCheck
{
    public RuleCheckCanAttackSIGNIZone()
    {
        super(data -> {
            final CardIndex cardIndex = ((CardRuleCheckData)data).getCardIndex();
            final GameConst.SIGNIZonePosition zonePosition = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(cardIndex.getLocation());
            final SIGNIZonePositionGroup result = new SIGNIZonePositionGroup(SIGNIZonePositionGroup.SIGNIZonePositionState.DENY);
            // A card outside any SIGNI zone has no position here, so the group stays denied
            // everywhere.
            if(zonePosition != null)
                result.setState(GameConst.SIGNIZonePosition.getOppositeSIGNIPosition(zonePosition), SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW);
            return result;
        });
    }
}
