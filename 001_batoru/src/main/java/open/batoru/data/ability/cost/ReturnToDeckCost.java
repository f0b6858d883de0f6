/*
 * Describes a cost of returning cards to the top or bottom of a deck. It either returns cards the
 * payer chooses through the filter or, for a self cost, returns the source card itself. canBePaid
 * checks the target count, or that the source is not already in a deck. pay queues a deck search
 * or choice, then one return action per chosen card, linked together.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualSearchDeck;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionReturnToDeck;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;

public class ReturnToDeckCost extends AbilityCost {

    /**
     * Decides both where the returned cards go and which target hint is shown: TOP for the top,
     * BOTTOM for anything else.
     */
    private final Deck.DeckPosition position;

    /**
     * Leaves counts, filter and condition to the superclass's no-argument constructor, so this
     * form fits self costs that never read the filter.
     */
    public ReturnToDeckCost(Deck.DeckPosition position) {
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, TargetFilter filter) {
        super(1, 1, filter, null);
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, int countMin, TargetFilter filter) {
        // costMax is only used for the card selector interface
        super(countMin, countMin, filter, null);
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, int countMin, int countMax, TargetFilter filter) {
        // costMax is only used for the card selector interface
        super(countMin, countMax, filter, null);
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, int countMin, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        // costMax is only used for the card selector interface
        super(countMin, countMin, filter, condition);
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        // costMax is only used for the card selector interface
        super(countMin, countMax, filter, condition);
        this.position = position;
    }

    @Override
    public boolean canBePaid() {
        // A non-self cost compares valid targets with the minimum, not the maximum. A self cost
        // needs the source outside both the main deck and the LRIG deck, so a card already in
        // either deck cannot pay.
        return  !isSelfCost() ? getFilter().getValidTargetsCount() >= getCostMinCount() :
                    getSourceCardIndex().getLocation() != GameConst.CardLocation.DECK_MAIN && getSourceCardIndex().getLocation() != GameConst.CardLocation.DECK_LRIG;
    }

    @Override
    protected void pay() {
        if (!isSelfCost()) {
            GameAction<CardIndex> action;
            if (PlayerControl.isChoosingPlayer(getPayerRole())) {
                // The search is opened at the first hint location in the filter's collection, so
                // the filter must supply at least one hint location or this lookup fails.
                GameConst.CardLocation location = (GameConst.CardLocation) getFilter().getHintLocationsData().toArray()[0];
                action = new ActionManualSearchDeck(getCostMinCount(), getCostMaxCount(), getFilter(), getCondition(),
                        getPayerRole(), location);
            } else {
                // opponent choice
                action = new ActionPlayerChoiceCard(getFilter());
            }
            // The chooser is queued before the return actions, which read the cards it selects
            // from its data table.
            addAction(action);

            // add action to return to deck
            if (action.getDataTable().get() != null) {
                ActionReturnToDeck prevAction = null;
                for (int i=0; i<action.getDataTable().size(); i++) {
                    ActionReturnToDeck actionReturn = new ActionReturnToDeck(action.getDataTable().get(i), position);
                    // Links each return to the previous one with its index and the total, so all
                    // returns are marked as a single batch. The first link gets null.
                    actionReturn.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionReturn;

                    addAction(actionReturn);
                }
            }
        } else {
            // this card is returned to deck automatically
            GameAction<CardIndex> action = new ActionReturnToDeck(getSourceCardIndex(), position);
            // A self cost needs no choice. Only the source card is returned, to the configured
            // position.
            addAction(action);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() { return (position == Deck.DeckPosition.TOP ? TargetFilter.TargetHint.TOP : TargetFilter.TargetHint.BOTTOM); }
}
