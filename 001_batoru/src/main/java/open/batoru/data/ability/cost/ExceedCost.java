/*
 * Describes a cost of exceeding LRIG cards, paid by removing cards beneath the LRIGs on the
 * payer's field. canBePaid counts the removable cards and compares the total with the minimum
 * count. pay queues a manual selection of that many cards for the choosing player and an automatic
 * exceed otherwise.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionExceed;
import open.batoru.core.gameplay.actions.ActionManualExceed;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

public class ExceedCost extends AbilityCost {

    public ExceedCost(int count) {
        // dummy params
        super(count, count, null, null);
    }

    @Override
    public boolean canBePaid() {
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole());

        // The top card of each zone stays, so each stack counts its size minus one. For example, 3
        // in the LRIG zone and 2 in an occupied left assist zone give 2 + 1 = 3. An unoccupied
        // assist zone adds nothing.
        int numExceedable = field.getLRIGZone().getTotalCards() - 1;
        if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
            numExceedable += (field.getLRIGAssistZoneLeft().getTotalCards() - 1);
        if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
            numExceedable += (field.getLRIGAssistZoneRight().getTotalCards() - 1);

        return numExceedable >= getCostMinCount();
    }

    /**
     * Select used LRIG in player's own field
     */
    @Override
    protected void pay() {
        GameAction<CardIndex> action;
        if (PlayerControl.isChoosingPlayer(getPayerRole())) {
            // The manual picker asks for exactly the minimum count, the same number that canBePaid
            // checked.
            action = new ActionManualExceed(getCostMinCount());
        } else {
            action = new ActionExceed();
        }
        addAction(action);
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() { return TargetFilter.TargetHint.TRASH; }
}
