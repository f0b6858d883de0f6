package open.batoru.core.gameplay.control;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionReturnToDeck;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.data.CardConst;
import open.batoru.data.ability.events.EventBanish;

/**
 * An utility control class for temporary cards.
 */
public final class ControlTemporaryCardRules {

    /**
     * Applies card-based location overrides if the card is part of move action. Essentially is for Craft/Resona.
     * @param cardIndex The input card index to check.
     * @param sourceAction Source action to be checked.
     * @return True if the action is overriden, otherwise false.
     */
    public static boolean applyLocationOverrideOnLeaveField(CardIndex cardIndex, GameAction<?> sourceAction) {
        // Null inputs and cards outside SIGNI locations return false and leave the action
        // unchanged.
        if (cardIndex != null && cardIndex.getIndexedInstance() != null && sourceAction != null && GameConst.CardLocation.isSIGNI(cardIndex.getLocation())) {
            // The parent is used, so the whole parent action is blocked and overridden.
            if (sourceAction.isChildAction()) {
                sourceAction = sourceAction.getParentAction();
            }
            boolean isCraft = cardIndex.getIndexedInstance().isState(8);
            boolean isResona = cardIndex.getIndexedInstance().matchesTypeByRef(sourceAction.getSourceAbility(), CardConst.CardType.RESONA);
            // Craft goes to exclusion and Resona-only goes to the deck top, with Craft winning
            // when both apply. Nothing is overridden when the action already makes that same move.
            if ((isCraft || isResona) && !(isResona && !isCraft && sourceAction instanceof ActionReturnToDeck) && !(isCraft && sourceAction instanceof ActionExclude)) {

                // Must add the card index here.
                if (sourceAction instanceof CardGameAction) {
                    CardGameAction sourceCardAction = (CardGameAction) sourceAction;
                    if (isResona && sourceAction instanceof ActionTrash) {
                        // Every Resona trash, including Craft plus Resona, takes this branch
                        // instead of addCardIndexData().
                        sourceCardAction.applyCardIndexTransientFlags(); // resona card must not retain its resona state after it leaves the field
                    } else {
                        sourceCardAction.addCardIndexData();
                    }
                }
                EventBanish event = new EventBanish(cardIndex, sourceAction.getSourceCardIndex(), sourceAction.getSourceAbility(), sourceAction.getSourceCost());
                OverrideAction override = new OverrideAction(event.getId(), OverrideAction.OverrideScope.CALLER, 4, (actionList, sourceAbilityRC) -> {
                    // The destination repeats the choice above: Resona-only goes to the deck top,
                    // anything with Craft is excluded.
                    actionList.addAction(isResona && !isCraft ? new ActionReturnToDeck(cardIndex, Deck.DeckPosition.TOP) : new ActionExclude(cardIndex));
                });
                OverrideResult overrideResult = new OverrideResult(cardIndex.getCurrentOwnerSafe(), sourceAction);
                overrideResult.addOverrideAction(override, event);
                cardIndex.getIndexedInstance().getCardStateFlags().addValue(256);
                // Returning true means the caller must not perform its own move, since the blocked
                // action now carries the replacement.
                sourceAction.setAsBlocked(overrideResult, true); // since activation block, the real movement will be done here.
                return true;
            }
        }
        return false;
    }

    private ControlTemporaryCardRules() {
        // prevent construction
    }
}
