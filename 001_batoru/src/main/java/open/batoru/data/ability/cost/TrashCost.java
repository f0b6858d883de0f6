/*
 * Describes a cost paid by sending cards to the trash: either cards picked through a TargetFilter
 * or, with no filter, the ability's own source card or a card from a fixed CardLocation. canBePaid
 * checks availability first, and pay then queues game actions. In filter mode pay queues a choice
 * action followed by one ActionTrash per chosen card. Whether a filter is set decides which branch
 * both methods take, and the location field is read only when no filter is set.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualSearchDeck;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.game.FieldData;

public class TrashCost extends AbilityCost {

    /**
     * Assigned only by the CardLocation constructor; when null, the no-filter path trashes the
     * source card instead.
     */
    private GameConst.CardLocation location;

    public TrashCost(){}

    /**
     * For CardLocation cost specifications.
     */
    public TrashCost(GameConst.CardLocation location){
        // Delegates with a null filter so that canBePaid and pay take their no-filter branches,
        // which is where location is read.
        this(1, 1, null, null);
        this.location = location;
    }

    public TrashCost(TargetFilter filter) {
        super(1, 1, filter, null);
    }

    public TrashCost(int countMin, TargetFilter filter) {
        super(countMin, countMin, filter, null);
    }

    public TrashCost(int countMin, int countMax, TargetFilter filter) {
        super(countMin, countMax, filter, null);
    }

    public TrashCost(int countMin, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        super(countMin, countMin, filter, condition);
    }

    public TrashCost(int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        super(countMin, countMax, filter, condition);
    }

    public TrashCost(ModifiableVariable.ExternalValue<Integer> externalDynamicValue, TargetFilter filter) {
        super(externalDynamicValue, filter);
    }

    @Override
    public boolean canBePaid() {
        if (getFilter() != null){
            // Example: a filter with three valid targets and a minimum of two is payable; with
            // only one valid target it is not.
            return getFilter().getValidTargetsCount() >= getCostMinCount();
        }else{
            // Refuses the cost when the card to trash would come from the trash or the LRIG trash.
            GameConst.CardLocation sourceLocation = location == null ? getSourceCardIndex().getLocation() : location;
            if (sourceLocation == GameConst.CardLocation.TRASH || sourceLocation == GameConst.CardLocation.TRASH_LRIG) return false;
        }
        // With a fixed location, the payer's zone there must hold at least one card; with neither
        // filter nor location, the source card is enough.
        return location == null || FieldData.getZoneByLocation(getPayerRole(), location).getTotalCards() > 0;
    }

    @Override
    protected void pay() {
        if (getFilter() != null) {
            GameAction<CardIndex> action;
            // Only the choosing player gets a manual pick with counts; otherwise an
            // ActionPlayerChoiceCard is built from the filter alone.
            if (PlayerControl.isChoosingPlayer(getPayerRole())) {
                int minCount = getCostMinCount();
                // An optional count becomes mandatory when the forced-mandatory check holds or
                // this is not the first cost in its list; for example min 0 and max 2 becomes
                // exactly 2.
                if (minCount == 0 && (checkForcedMandatoryState(true) || getSourceCostList().getDataArray().getFirst() != this)) {
                    minCount = getCostMaxCount();
                }
                // Filters hinting at the LRIG deck get a deck search of that zone instead of a
                // plain target pick.
                if (!getFilter().getHintLocationsData().contains(GameConst.CardLocation.DECK_LRIG)) {
                    action = new ActionManualTargetCard(minCount, getCostMaxCount(), getFilter(), getCondition(), AbilityConst.ChoiceLogic.DEFAULT);
                } else {
                    action = new ActionManualSearchDeck(minCount, getCostMaxCount(), getFilter(), getCondition(), getPayerRole(), GameConst.CardLocation.DECK_LRIG);
                }
            } else {
                action = new ActionPlayerChoiceCard(getFilter());
            }
            addAction(action);

            // Nothing is trashed when the choice left no data in its table.
            if (action.getDataTable().get() != null) {
                ActionTrash prevAction = null;
                for (int i = 0; i < action.getDataTable().size(); i++) {
                    ActionTrash actionTrash = new ActionTrash(action.getDataTable().get(i));
                    // Each trash action is linked to the previous one with its index and the total
                    // count; three chosen cards give indexes 0, 1 and 2 of 3.
                    actionTrash.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionTrash;
                    addAction(actionTrash);
                }
            }
        } else {
            // Without a location the source card itself is trashed; with one, a no-argument
            // ActionTrash is queued.
            GameAction<CardIndex> action = (location == null ? new ActionTrash(getSourceCardIndex()) : new ActionTrash());
            addAction(action);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() {
        return TargetFilter.TargetHint.TRASH;
    }
}
