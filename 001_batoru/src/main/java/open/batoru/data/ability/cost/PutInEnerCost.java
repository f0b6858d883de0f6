package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPutInEner;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.AbilityConst;

public class PutInEnerCost extends AbilityCost {

    public PutInEnerCost() { }

    public PutInEnerCost(TargetFilter filter) {
        super(1, 1, filter, null);
    }

    public PutInEnerCost(int countMin, TargetFilter filter) {
        // costMax is only used for the card selector interface
        super(countMin, countMin, filter, null);
    }

    public PutInEnerCost(int countMin, int countMax, TargetFilter filter) {
        // costMax is only used for the card selector interface
        super(countMin, countMax, filter, null);
    }

    public PutInEnerCost(int countMin, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        // costMax is only used for the card selector interface
        super(countMin, countMin, filter, condition);
    }

    public PutInEnerCost(int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        // costMax is only used for the card selector interface
        super(countMin, countMax, filter, condition);
    }

    @Override
    public boolean canBePaid() {
        // A self cost ignores the filter and the counts and moves only the source card.
        if (!isSelfCost()) {
            // For the local player, the private flag records whether enough valid targets exist.
            // The returned value counts all targets so the ability still appears. Note that the
            // max count is required, not the min count.
            if (getPayerRole() == Game.getCurrentGame().getPlayerRole()) {
                // check target count ignoring ability costs, so player knows
                // also that this ability is not actually usable (this cost, or another cost, has not been met yet)
                setCanBePaidPrivately(getFilter().getValidTargetsCount() >= getCostMaxCount());
                return getFilter().getTotalTargetsCount() >= getCostMaxCount();
            } else {
                // For the other side, only valid targets count.
                return getFilter().getValidTargetsCount() >= getCostMaxCount();
            }
        } else {
            // A card already in ener cannot pay by being put there again.
            return getSourceCardIndex().getLocation() != GameConst.CardLocation.ENER;
        }
    }

    @Override
    protected void pay() {
        if (!isSelfCost()) {
            // split into multiple actions so the game truly knows how many
            GameAction<CardIndex> action;
            if (PlayerControl.isChoosingPlayer(getPayerRole())) {
                action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(), getFilter(), getCondition(),
                        AbilityConst.ChoiceLogic.DEFAULT);
            } else {
                // opponent choice
                action = new ActionPlayerChoiceCard(getFilter());
            }
            addAction(action);

            // put in each ener, one at a time
            if (action.getDataTable().get() != null) {
                // Each move is linked to the previous one with its index and the total, so the
                // chain starts with null.
                ActionPutInEner prevAction = null;
                for (int i = 0; i < action.getDataTable().size(); i++) {
                    ActionPutInEner actionPutInEner = new ActionPutInEner(action.getDataTable().get(i));
                    // For example, with three chosen cards the calls receive (null, 0, 3), (first,
                    // 1, 3) and (second, 2, 3).
                    actionPutInEner.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionPutInEner;

                    addAction(actionPutInEner);
                }
            }
        } else {
            // this card is put in ener automatically
            GameAction<CardIndex> action = new ActionPutInEner(getSourceCardIndex());
            addAction(action);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() { return TargetFilter.TargetHint.ENER; }
}
