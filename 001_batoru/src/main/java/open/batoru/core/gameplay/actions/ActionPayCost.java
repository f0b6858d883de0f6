package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.callback.CostCallbackThread;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * Pays a cost list on a cost callback thread. The callback that queued this action (an effect)
 * stays halted until the payment is over, so it can read the paid state right after.
 */
public class ActionPayCost extends CallbackGameAction {

    private static boolean isPayingCosts;

    private final AbilityCostList costList;

    public ActionPayCost(AbilityCostList costList) {
        this.costList = costList;
    }

    @Override
    protected void dispatch() {
        // The halted callback is woken by the cost thread when it ends.
        haltCurrentCallbackAction(getCallbackAction());
        isPayingCosts = true;
        AbilityCost.setCallbackAction(this);
        startCallbackThread(new CostCallbackThread(this, costList, null));
        setAsCompleted();
    }

    /**
     * A cost choice succeeded when it holds a cost index; -1 or no data means it was declined.
     */
    public static boolean isCostActionSuccessful(GameAction<Integer> action) {
        return action.isSuccessful() && action.getDataTable().get() >= 0;
    }

    public static void resetIsPayingCostsState() {
        isPayingCosts = false;
    }
}
