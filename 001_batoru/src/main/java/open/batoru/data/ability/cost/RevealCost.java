/*
 * Describes a cost of revealing cards and then adding them to hand. They are either cards the
 * payer chooses through the filter or, for a self cost, the source card. canBePaid uses the same
 * total-versus-valid target split as the other chosen-card costs and, for a self cost, refuses a
 * source that is already revealed. pay queues a chooser, then every reveal, then every
 * add-to-hand, each group linked as one batch.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAddToHand;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionReveal;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.AbilityConst;

public class RevealCost extends AbilityCost {

    /**
     * Uses the superclass's no-argument constructor, so this form suits self costs that never read
     * the filter.
     */
    public RevealCost() { }

    public RevealCost(int countMin, TargetFilter filter) {
        // costMax is only used for the card selector interface
        super(countMin, countMin, filter, null);
    }

    @Override
    public boolean canBePaid() {
        if (!isSelfCost()) {
            if (getPayerRole() == Game.getCurrentGame().getPlayerRole()) {
                // check target count ignoring ability costs, so player knows
                // also that this ability is not actually usable (this cost, or another cost, has not been met yet)
                setCanBePaidPrivately(getFilter().getValidTargetsCount() >= getCostMaxCount());
                // For the local player, the visible answer uses the total target count. The
                // private flag set just above records whether enough valid targets exist.
                return getFilter().getTotalTargetsCount() >= getCostMaxCount();
            } else {
                return getFilter().getValidTargetsCount() >= getCostMaxCount();
            }
        } else {
            // A self cost can be paid only while the source is not already revealed.
            return getSourceCardIndex().getLocation() != GameConst.CardLocation.REVEALED;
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

            // Both loops are skipped when get() on the chooser's table yields null.
            if (action.getDataTable().get() != null) {
                // reveal target(s)
                ActionReveal prevAction = null;
                for (int i = 0; i <  action.getDataTable().size(); i++) {
                    // The false argument is passed to every reveal, in both the chosen and the
                    // self branch.
                    ActionReveal actionReveal = new ActionReveal(action.getDataTable().get(i), false);
                    // Reveals are linked by index and total into one batch. For example, two cards
                    // give links (null, 0, 2) and (first, 1, 2).
                    actionReveal.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionReveal;

                    addAction(actionReveal);
                }

                // add target(s) to hand
                ActionAddToHand prevActionToHand = null;
                // A second, separate chain is started, so every reveal is queued before any
                // add-to-hand. Merging the loops would interleave a reveal and a hand move for
                // each card.
                for (int i = 0; i <  action.getDataTable().size(); i++) {
                    ActionAddToHand actionAddToHand = new ActionAddToHand(action.getDataTable().get(i));
                    actionAddToHand.setAtOnce(prevActionToHand, i, action.getDataTable().size());
                    prevActionToHand = actionAddToHand;

                    addAction(actionAddToHand);
                }
            }
        } else {
            // this card is revealed and added to hand automatically
            GameAction<CardIndex> action = new ActionReveal(getSourceCardIndex(), false);
            // A self cost reveals the source card first and only then queues its move to hand,
            // keeping the same order as the chosen branch.
            addAction(action);

            ActionAddToHand actionToHand = new ActionAddToHand(getSourceCardIndex());
            addAction(actionToHand);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() { return TargetFilter.TargetHint.REVEAL; }
}
