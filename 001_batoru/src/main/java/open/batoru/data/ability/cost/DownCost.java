/*
 * A cost paid by downing cards. The filtered constructors narrow the filter with upped().
 * canBePaid compares the filter's valid target count with the minimum, or for a self cost requires
 * that the source card lacks state 16384. pay either queues one ActionDown on the source card, or
 * first queues a selection action and then one ActionDown per selected card. Those downs are
 * chained in order.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionDown;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.AbilityConst;

public class DownCost extends AbilityCost{

    public DownCost(){
        super();
    }
    public DownCost(TargetFilter filter){
        super(1, 1,
            filter.upped(), null);
    }
    public DownCost(int countMin, TargetFilter filter){
        super(countMin, countMin,
            filter.upped(), null);
    }
    public DownCost(int countMin, int countMax, TargetFilter filter){
        super(countMin, countMax,
            filter.upped(), null);
    }
    public DownCost(int countMin, TargetFilter filter, ConditionHandler<CardIndex> condition){
        super(countMin, countMin,
            filter.upped(), condition);
    }
    public DownCost(int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition){
        super(countMin, countMax,
            filter.upped(), condition);
    }

    @Override
    public boolean canBePaid(){
        return (!isSelfCost()) ? getFilter().getValidTargetsCount() >= getCostMinCount()
                : !getSourceCardIndex().getIndexedInstance().isState(16384);
    }

    @Override
    protected void pay(){
        if (!isSelfCost()){
            GameAction<CardIndex> action;
            // The manual pick always uses DEFAULT choice logic, not this cost's own choice logic.
            // The other branch passes only the filter.
            if (PlayerControl.isChoosingPlayer(getPayerRole())){
                action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(),
                    getFilter(), getCondition(), AbilityConst.ChoiceLogic.DEFAULT);
            }else
                action = new ActionPlayerChoiceCard(getFilter());
            // The data table is read right after this call. So the downs depend on the selection
            // being filled once the action has gone through the queue. If the cost has already
            // failed, addAction queues nothing.
            addAction(action);

            //Add a strictly ordered action for each Downed card
            if (action.getDataTable().get() != null){
                ActionDown prevAction = null;
                for (int i=0; i<action.getDataTable().size(); ++i){
                    final ActionDown actionDown = new ActionDown(action.getDataTable().get(i));
                    // Each down receives the previous down, its position and the total. For three
                    // cards the calls are (null,0,3), (first,1,3) and (second,2,3).
                    actionDown.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionDown;
                    addAction(actionDown);
                }
            }
        }else{
            // A self cost needs no selection and downs only the source card.
            final GameAction<CardIndex> action = new ActionDown(getSourceCardIndex());
            addAction(action);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType(){
        return TargetFilter.TargetHint.DOWN;
    }

}
