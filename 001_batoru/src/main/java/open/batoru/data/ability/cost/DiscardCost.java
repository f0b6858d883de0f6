/*
 * A cost paid by discarding cards. canBePaid compares the payer's hand size with the minimum
 * count. For filtered costs of the local player it also records whether enough filtered cards may
 * move to the trash. pay queues one action through addAction: a manual pick when the payer is
 * choosing, a discard of the source card for a self cost, or a card-less ActionDiscard otherwise.
 * The constructors that take a filter narrow it with fromHand(). The no-argument constructor goes
 * through the base self-cost setup.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionDiscard;
import open.batoru.core.gameplay.actions.ActionManualDiscard;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.ui.UI;

public class DiscardCost extends AbilityCost{

    private boolean forceAutoConfirm;

    public DiscardCost(){
        super();
    }
    public DiscardCost(int countMin){
        super(countMin, countMin, null, null);
    }
    public DiscardCost(int countMin, int countMax){
        super(countMin, countMax, null, null);
    }
    public DiscardCost(int countMin, int countMax, AbilityConst.ChoiceLogic choiceLogic){
        super(countMin, countMax, null, null);
        setChoiceLogic(choiceLogic);
    }
    /**
     * fromHand() is called on the given filter before the base constructor takes it, so these
     * constructors need a non-null filter.
     */
    public DiscardCost(TargetFilter filter){
        super(1, 1,
            filter.fromHand(), null);
    }
    public DiscardCost(int countMin, TargetFilter filter){
        super(countMin, countMin,
            filter.fromHand(), null);
    }
    public DiscardCost(int countMin, int countMax, TargetFilter filter){
        super(countMin, countMax,
            filter.fromHand(), null);
    }
    /**
     * Min and max start at 0 and take the external value, with no filter and no self-cost flag.
     */
    public DiscardCost(ModifiableVariable.ExternalValue<Integer> externalDynamicValue){
        super(externalDynamicValue, null);
    }

    /**
     * Sets if the manual discard action for this cost is confirmed automatically.
     * This only concerns when this cost is processed by the player.
     */
    public DiscardCost forceAutoConfirm(boolean set){
        forceAutoConfirm = set;
        return this;
    }

    @Override
    public boolean canBePaid(){
        if (!isSelfCost()){
            // The count keeps only exported targets whose CAN_BE_MOVED check to TRASH returns OK.
            // For example, with a minimum of 2 and three exported cards, one of them blocked, the
            // count is 2 and the private result is true.
            if (getFilter() != null && getPayerRole() == Game.getCurrentGame().getPlayerRole()){
                final long count = getFilter().getExportedData().stream().filter(
                        target -> ((CardIndex)target).getIndexedInstance().getRCRegistry()
                            .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                                .check((CardIndex)target, getSourceCardIndex(), getSourceAbility(), GameConst.CardLocation.TRASH)
                                    == RuleCheck.RuleCheckState.OK)
                    .count();
                setCanBePaidPrivately(count >= getCostMinCount());
            }
            // The public answer ignores the filter and only counts the payer's hand cards. So it
            // can be true while the private result is false.
            return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole())
                    .getHand().getTotalCards() >= getCostMinCount();
        }else{
            // A self cost is payable when there is no source card or when the source card is in
            // the hand.
            return (getSourceCardIndex() == null || getSourceCardIndex().getLocation() == GameConst.CardLocation.HAND);
        }
    }

    @Override
    protected void pay(){
        GameAction<CardIndex> action;
        if (!isSelfCost() && PlayerControl.isChoosingPlayer(getPayerRole())){
            // Example: a cost with min 0 and max 2 that is second in its list gets a minimum of 2.
            // If it is first and not forced mandatory, it stays 0. Reaching getSourceCostList()
            // requires the cost to belong to a list.
            int minCount = getCostMinCount();
            /*
             * If not the first cost Item, and the discard count is 0, always cost the maxCost range instead.
             * But if the cost is mandatory at first place, first element check is bypassed to always require as many cards as the maxCount.
             */
            if (minCount == 0 && (checkForcedMandatoryState(true) || getSourceCostList().getDataArray().getFirst() != this))
                minCount = getCostMaxCount();
            action = new ActionManualDiscard(
                    minCount, getCostMaxCount(), getChoiceLogic(), getFilter(), getCondition());
            ((ActionManualDiscard)action).setAutoConfirm(forceAutoConfirm);
        }else if (isSelfCost() && getSourceCardIndex() != null){
            action = new ActionDiscard(getSourceCardIndex());
        }else action = new ActionDiscard();
        addAction(action);
    }

    @Override
    public boolean isVisuallySignificant(){
        // This replaces the base rule: any positive maximum or a dynamic count makes the cost
        // shown, self cost or not.
        return getCostMaxCount() > 0 || hasDynamicCost();
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType(){
        // The filter's own hint wins unless there is no filter or its hint is GENERIC. In that
        // case DISCARD is used.
        return (getFilter() != null && getFilter().getHintTargetType() != TargetFilter.TargetHint.GENERIC) ?
                    getFilter().getHintTargetType() : TargetFilter.TargetHint.DISCARD;
    }

}
