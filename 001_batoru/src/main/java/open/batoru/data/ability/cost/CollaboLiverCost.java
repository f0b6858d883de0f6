package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.actions.ActionInviteCollaboLivers;
import open.batoru.ui.UI;

/**
 * Send back collabo livers.
 */
public class CollaboLiverCost extends AbilityCost{

    public CollaboLiverCost(int count){
        super(count, count, null, null);
    }

    @Override
    public boolean canBePaid(){
        return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole()).getData().getCollaboLivers() >= getCostMinCount();
    }

    @Override
    protected void pay(){
        // ActionInviteCollaboLivers marks this cost paid when the total goes down.
        addAction(new ActionInviteCollaboLivers(getPayerRole(), -getCostMinCount()));
    }
}
