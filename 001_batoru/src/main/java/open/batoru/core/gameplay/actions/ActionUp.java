/*
 * Returns a downed SIGNI or LRIG card to its up state. The dispatch method either ends at once
 * when the card cannot be upped, or it does four things: it records the card as the result, logs
 * the change when an ability or cost caused it, clears the downed flag, and completes only after
 * the card animation finishes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.game.animations.AnimationCardDown;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.ui.UI;

public class ActionUp extends GameAction<CardIndex> {

    private final CardIndex cardIndex;

    public ActionUp(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void dispatch() {
        //16384 is the downed state flag
        if(cardIndex == null || cardIndex.getIndexedInstance() == null
        || !GameConst.CardLocation.isSIGNI(cardIndex.getLocation()) && !GameConst.CardLocation.isLRIG(cardIndex.getLocation())
        || !cardIndex.getIndexedInstance().isState(16384)
        || getSourceAbility() != null
        && (
            cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_UPPED)
                    .check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK
                    ||
            cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                    .check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK
                ))
        {
            // This branch runs when the card is missing, lies outside SIGNI and LRIG locations, or
            // is not downed. Because && binds tighter than ||, it also runs when CAN_BE_UPPED or
            // CAN_BE_AFFECTED blocks, but those checks apply only when a source ability exists.
            // The action then ends with an empty data table.
            setAsCompleted();
            return;
        }

        getDataTable().add(cardIndex);

        if(getSourceAbility() != null || getSourceCost() != null)
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryCard.newUppedLogEntry(
                    cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost()));

        // The guard has already confirmed the downed state is set, so adding the negative flag
        // value removes that state.
        cardIndex.getIndexedInstance().getCardStateFlags().addValue(-16384);

        AnimationTracker tracker = new AnimationTracker(1);
        // Because the tracker counts one animation, completion waits for the animation below
        // instead of happening at the end of dispatch.
        tracker.setOnTrackerAllFinished(this::setAsCompleted);

        AnimationCardDown aniDown = new AnimationCardDown(cardIndex.getSourceCard3D(), true);
        aniDown.setAnimationTracker(tracker);
        aniDown.play();
    }

}
