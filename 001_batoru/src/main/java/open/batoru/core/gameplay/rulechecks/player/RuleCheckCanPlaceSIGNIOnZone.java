package open.batoru.core.gameplay.rulechecks.player;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.ui.UI;

/**
 * The default allows every zone.
 */
public final class RuleCheckCanPlaceSIGNIOnZone extends SIGNIZoneRuleCheck
{
    public RuleCheckCanPlaceSIGNIOnZone()
    {
        super(SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW);
    }

    /**
     * Builds an int mask with one bit per zone id, where a set bit means deny. It adjusts the mask
     * against the on-screen field and then turns it back into a group.
     */
    @Override
    public SIGNIZonePositionGroup check(final PlayerRuleCheckData data)
    {
        //Game
        int result = 0;
        // Checks from index 1 upward set the bit of each zone they deny. Two checks denying the
        // same zone leave it set: bit 2 for zone id 1 is set and stays set.
        for(int i = getRuleChecksNum() - 1; i >= 1; i--)
        {
            final SIGNIZonePositionGroup group = getRuleCheck(i).getResult(data);
            for(final GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
            {
                if(group.getState(zonePosition) == SIGNIZonePositionGroup.SIGNIZonePositionState.DENY)
                    result |= (1 << zonePosition.getId());
            }
        }
        //UI
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(data.getPlayerRole());
        // With more than two registered checks and no SIGNI on the field, every bit is kept.
        if(getRuleChecksNum() > 2 && field.getSIGNICount(false) == 0) result &= 0xFFFFFFFF;
        // deleted starts as the deny mask and also gains the bits of zones whose node is hidden.
        int deleted = result;
        for(final GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if(!zoneSIGNI.getNode().isVisible())
            {
                deleted |= (1 << zonePosition.getId());
            }
            else if(getRuleChecksNum() <= 2 && !((AbilityCost)Game.getCurrentGame().getGameRules().getPlayerRuleChecks(data.getPlayerRole()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE)
                            .check(data.getPlayerRole(), data.getSourceCardIndex(), data.getSourceAbility(), data.getSourceCardIndex(), zonePosition)).getSourceCostList().getDataArray().isEmpty())
            {
                // Reached only with at most two checks and a non-empty placement cost for this
                // zone. The AND clears only this zone's bit: for zone id 2 the mask is ~4, and a
                // result of 5 becomes 1.
                result &= ~(1 << zonePosition.getId());
                deleted &= ~(1 << zonePosition.getId());
            }
        }
        // If deleted and result together cover all 32 bits and deleted is not exactly 7 (the three
        // low bits), the deleted bits are added to result. Otherwise they are also added to it.
        if(~(deleted | result) == 0 && deleted != 7) result |= deleted;
        else result |= deleted;
        //Converting back
        final SIGNIZonePositionGroup group = new SIGNIZonePositionGroup(SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW);
        for(final GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            // A set bit becomes DENY and a clear bit becomes ALLOW. Bits above the zone ids are
            // ignored.
            group.setState(zonePosition, (result & (1 << zonePosition.getId())) != 0 ?
                    SIGNIZonePositionGroup.SIGNIZonePositionState.DENY :
                    SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW);
        }
        return group;
    }
}
