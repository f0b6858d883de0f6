/*
 * Describes a cost of milling cards from the payer's main deck. The position defaults to the top.
 * canBePaid only checks that the main deck holds at least the minimum count. pay queues two
 * actions in order: a deck-info request for the cards at that position, then a mill that consumes
 * the table that request fills.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.actions.ActionMillDeck;
import open.batoru.core.gameplay.actions.ActionRequestInfoDeck;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.ui.UI;

public class MillCost extends AbilityCost {

    /**
     * Fixes which end of the deck is both requested and milled.
     */
    private final Deck.DeckPosition position;

    public MillCost(int countMin) {
       this(countMin, Deck.DeckPosition.TOP);
    }

    public MillCost(int countMin, Deck.DeckPosition position) {
        // costMax is only used for the card selector interface
        super(countMin, countMin, null, null);
        this.position = position;
    }

    @Override
    public boolean canBePaid() {
        // Compares the size of the main deck with the minimum. For example, a deck of 2 cannot pay
        // a cost of 3.
        return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole()).getDeckZone(Deck.DeckType.MAIN).getTotalCards() >= getCostMinCount();
    }

    @Override
    protected void pay() {
        // request the cards at the deck position, then mill them
        ActionRequestInfoDeck actionDeckInfo = new ActionRequestInfoDeck(getPayerRole(), getCostMinCount(), position);
        // This action must be queued first, because the mill below reads its data table to learn
        // which cards to move.
        addAction(actionDeckInfo);

        // The mill shares the request's data table object rather than copying it, so it sees the
        // cards the request produced.
        ActionMillDeck actionMill = new ActionMillDeck(getPayerRole(), actionDeckInfo.getDataTable(), position);
        addAction(actionMill);
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() { return TargetFilter.TargetHint.TRASH; }
}
