/*
 * Describes a cost of putting exactly one card that matches the filter beneath the source card.
 * canBePaid judges the local player by all filter targets and keeps a private verdict based on
 * valid targets; other payers are judged by valid targets alone. pay queues a card chooser, then
 * one attach action per chosen card, linked so that they resolve as one group.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAttach;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.AbilityConst;

public class PutUnderCost extends AbilityCost {

    public PutUnderCost(TargetFilter filter) {
        super(1, 1, filter, null);
    }

    @Override
    public boolean canBePaid() {
        // For the local player, the public answer counts every filter target, while the stricter
        // valid-target result is stored privately. The ability can therefore show as listed while
        // still being flagged as unusable.
        if (getPayerRole() == Game.getCurrentGame().getPlayerRole()) {
            // check target count ignoring ability costs, so player knows
            // also that this ability is not actually usable (this cost, or another cost, has not been met yet)
            setCanBePaidPrivately(getFilter().getValidTargetsCount() >= getCostMaxCount());
            return getFilter().getTotalTargetsCount() >= getCostMaxCount();
        } else {
            // Other payers are judged only by valid targets. The count is compared with the
            // maximum, which is 1 for this cost.
            return getFilter().getValidTargetsCount() >= getCostMaxCount();
        }
    }

    @Override
    protected void pay() {
        GameAction<CardIndex> action;
        // The choosing player picks manually within the min and max counts. Otherwise
        // ActionPlayerChoiceCard collects the choice from the filter.
        if (PlayerControl.isChoosingPlayer(getPayerRole())) {
            action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(), getFilter(), getCondition(),
                    AbilityConst.ChoiceLogic.DEFAULT);
        } else {
            // opponent choice
            action = new ActionPlayerChoiceCard(getFilter());
        }
        // The chooser is queued first, because the loop below reads its data table for the picked
        // cards.
        addAction(action);

        // put (draw) into under of this card, one at a time
        if (action.getDataTable().get() != null) {
            // Each attach is linked to the previous one with setAtOnce(prev, index, total), so the
            // whole batch is marked as one simultaneous move. The first link gets null.
            ActionAttach prevAction = null;
            for (int i = 0; i <  action.getDataTable().size(); i++) {
                // Each picked card goes beneath the source card as a generic under card.
                ActionAttach actionAttach = new ActionAttach(getSourceCardIndex(), action.getDataTable().get(i),
                        GameConst.CardUnderType.UNDER_GENERIC);
                actionAttach.setAtOnce(prevAction, i, action.getDataTable().size());
                prevAction = actionAttach;

                addAction(actionAttach);
            }
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() { return TargetFilter.TargetHint.UNDER; }
}
