package open.batoru.core.gameplay;

import open.batoru.core.Game;
import open.batoru.data.ability.ConstantAbility;

/**
 * Represents an abstract game action that is associated with a particular
 * card instance through a CardIndex.
 */
public abstract class CardGameAction extends GameAction<CardIndex> {
    private CardIndex cardIndex;

    /**
     * Constructs an empty CardGameAction.
     */
    public CardGameAction() { }

    /**
     * Constructs a CardGameAction.
     * 
     * @param cardIndex the associated CardIndex
     */
    public CardGameAction(CardIndex cardIndex) {
        setCardIndex(cardIndex);
    }

    /**
     * Sets the CardIndex for this action.
     * 
     * @param cardIndex the associated CardIndex
     */
    public final void setCardIndex(CardIndex cardIndex) {
        this.cardIndex = cardIndex;

        // On the last at-once action, blocking it also clears the transient flags on the whole
        // chain.
        if (isLastAtOnce()) {
            setOnActionBlocked(this::resetTransientPersistEffectFlags);
        }
    }

    /**
     * Gets the CardIndex associated with this CardGameAction.
     * 
     * @return the associated CardIndex
     */
    public final CardIndex getCardIndex() {
        return cardIndex;
    }

    /**
     * Appends the associated CardIndex of this action to the action's data table.
     * Also appends this CardIndex to the source cost (if any) of the action.
     */
    public final void addCardIndexData() {
        // The card index must already be set. A null cardIndex fails here.
        cardIndex.updatePreTransientLocation();
        getDataTable().add(cardIndex);
        if (getSourceCost() != null) {
            getSourceCost().addPaidCardIndexData(cardIndex);
        }
        applyCardIndexTransientFlags();
    }

    /**
     * Marks the indexed card with state flag 2048, but only when the card index points to an
     * instance.
     */
    public final void applyCardIndexTransientFlags() {
        if (cardIndex != null && cardIndex.getIndexedInstance() != null) {
            // transient state flag, removed again once the last at-once action completes
            cardIndex.getIndexedInstance().getCardStateFlags().addValue(2048);

            if (isLastAtOnce()) {
                // The reset handler is registered only on the last at-once action, so the flags
                // stay until the whole chain completes.
                setOnActionCompleted(this::resetTransientPersistEffectFlags);
            }
        }
    }

    private void resetTransientPersistEffectFlags() {
        boolean mustUpdateConstAbilities = false;
        CardGameAction action = this;
        // Walks back from this action through getPrevAtOnceAction. Every previous action must be a
        // CardGameAction, or the cast throws.
        do {
            if (action.getCardIndex() != null && action.getCardIndex().getIndexedInstance() != null
                    && action.getCardIndex().getIndexedInstance().isState(2048)) {
                action.getCardIndex().getIndexedInstance().resetAbilityFlags();
                if (!mustUpdateConstAbilities && action.getCardIndex().getIndexedInstance().getAbilityList().stream()
                        .anyMatch(ability -> ability instanceof ConstantAbility)) {
                    mustUpdateConstAbilities = true;
                }
                action.getCardIndex().getIndexedInstance().getCardStateFlags().addValue(-2048);
            }
        } while ((action = (CardGameAction)action.getPrevAtOnceAction()) != null);

        // Constant abilities are recomputed once, after every card is reset, and only if a reset
        // card has one.
        if (mustUpdateConstAbilities) {
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        }
    }
}
