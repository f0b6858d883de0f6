/*
 * Moves a SIGNI card to its original owner's ener zone as a banish. dispatch first rejects cards
 * that are not valid targets. It may then wait for the zone's running power-change animation
 * before calling dispatchBanish. dispatchBanish builds the banish, move and ener events and writes
 * the log entry. It then lets override actions and location overrides take over, or processes
 * abilities, sets state flag 256 and animates the move. The action completes when that move
 * animation finishes.
 */
package open.batoru.core.gameplay.actions;

import java.util.List;

import javafx.animation.Animation;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.events.EventBanish;
import open.batoru.data.ability.events.EventEner;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationPowerChange;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.ui.UI;

public class ActionBanish extends CardGameAction {
    
    public ActionBanish(CardIndex cardIndex) {
        super(cardIndex);
    }

    @Override
    protected void dispatch() {
        // Ends with no effect if there is no card, the card is outside the SIGNI locations, or a
        // rule check blocks banishing or moving to ENER. Also when a source ability exists and the
        // card cannot be affected.
        if(this.getCardIndex() == null                                                        ||
           !GameConst.CardLocation.isSIGNI(this.getCardIndex().getLocation())                 ||
           this.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_BANISHED).check(this.getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK ||
           this.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(this.getCardIndex(), this, GameConst.CardLocation.ENER) == RuleCheck.RuleCheckState.BLOCK           ||
           (this.getSourceAbility() != null && this.getCardIndex().getIndexedInstance().getRCRegistry()
                                                    .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                                                    .check(this.getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK)) {
            this.setAsCompleted();
            return;
        }
        
        /*
         * Wait for power decrease animation before banishing card.
         */
        if(this.getSourceCardIndex() != null || this.getCardIndex().getIndexedInstance().getPower().getValue() > 0 || ((ZoneSIGNI) this.getCardIndex().getZoneByLocation()).getZoneNumbers().getValue() == 0) {
            // Waiting applies only when there is no source card, power is 0 or less, and the zone
            // number is non-zero; for example, a card with 3000 power is banished immediately.
            this.dispatchBanish();
            return;
        }
            
        // The cast relies on the SIGNI location check in the first guard.
        AnimationPowerChange aniChange = ((ZoneSIGNI) this.getCardIndex().getZoneByLocation()).getZoneNumbers().getAnimation();

        // With no animation, or one that is not running, the banish proceeds now; otherwise
        // dispatchBanish is chained to the animation's finish.
        if(aniChange == null || aniChange.getStatus() != Animation.Status.RUNNING) {
            this.dispatchBanish();
        }
        else {
            aniChange.setOnAnimationFinished(this::dispatchBanish);
        }
    }
    
    private void dispatchBanish() {
        int miscEventsStartId = 1;  //if non-overridable, miscellaneous events starts from index = 0
        GameEvent[] listEvents;
        
        // Overridable actions use three events [banish, move, ener]; non-overridable ones use two
        // [move, ener], so miscEventsStartId is 1 or 0.
        if(!this.isNonOverridableAction()) {
            //the banish event only exists for overridable actions
            listEvents = new GameEvent[3];
            listEvents[0] = new EventBanish(this.getCardIndex(), this.getSourceCardIndex(), this.getSourceAbility(), this.getSourceCost());
        }
        else {  //non-overridable action
            listEvents = new GameEvent[2];
            miscEventsStartId = 0;  //if non-overridable, miscellaneous starts from index = 0
        }
        
        listEvents[miscEventsStartId] = new EventMove(this.getCardIndex(), this.getSourceCardIndex(), this.getSourceAbility(), this.getSourceCost(), GameConst.CardLocation.ENER);
        listEvents[miscEventsStartId + 1] = new EventEner(this.getCardIndex(), this.getSourceCardIndex(), this.getSourceAbility());
        
        // The log entry is built from the move event with the BANISH hint; the flag argument is
        // true only when there is no source card.
        this.setLogEntry(LogEntryCard.newMoveLogEntry((EventMove) listEvents[miscEventsStartId], TargetFilter.TargetHint.BANISH),
                         this.getSourceCardIndex() == null);
        
        // Every event is linked to this action before overrides inspect them.
        for(GameEvent event : listEvents) {
            event.setAtOnce(this);
        }
        
        // When an override takes over, this method returns before processing abilities, setting
        // flags or animating.
        if(this.applyActiveOverrideActions(this.getCardIndex().getCurrentOwnerSafe(), listEvents)) {
            return;
        }
        
        if(!this.isNonOverridableAction()) {
            // Banish abilities are processed before any location override or move, and only for
            // overridable actions.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents[0]);
        }
        
        // A temporary card rule that redirects the card on leaving the field takes over here, and
        // the banish stops.
        if(ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(this.getCardIndex(), this)) {
            return;
        }
        
        // Flag 256 and the index data are set before the move and ener events are processed.
        this.getCardIndex().getIndexedInstance().getCardStateFlags().addValue(256);
        this.addCardIndexData();
        
        //pre-process the move and ener events before the move animation
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents[miscEventsStartId], listEvents[miscEventsStartId + 1]);
        
        // Only the last action of an At Once group resolves waiting effects, and only after rule
        // processing finishes following this action's completion.
        if(this.isLastAtOnce()) {
            //if this action is the last, resolve any pending At Once
            this.setOnActionCompleted(() -> Game.getCurrentGame().getGameRules().getRuleProcessor()
                                        .setOnRuleProcessingFinished(() -> Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects()));
        }
        
        // One tracked move animation; completion of this action waits for it.
        AnimationTracker tracker = new AnimationTracker(1);
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

        // The destination is the ener zone of the card's original owner, looked up by card id.
        // Override handling uses the current owner instead.
        AnimationCardMove aniMove = new AnimationCardMove(this.getCardIndex().getSourceCard3D(),
                                                          UI.getTabGame().getFieldScene().getGameField()
                                                            .getPlayerFieldByRole(CardIndex.getOriginalOwner(this.getCardIndex().getId()))
                                                            .getEnerZone());
        aniMove.setAnimationTracker(tracker);

        seqAni.getAnimationList().add(aniMove);
        seqAni.play();
    }
    
    @Override
    public boolean applyActiveOverrideActions(Game.GamePlayerRole roleOwner, GameEvent... listEvents) {
        if(super.applyActiveOverrideActions(roleOwner, listEvents)) {
            List<OverrideAction> cachedOverrideActions = this.getSourceOverrideResult().getCachedOverrideActions();
            
            //still process the first event when overridden by a banish or a move off the SIGNI zones carrying flag 4
            if(cachedOverrideActions.stream().anyMatch(overrideAction -> (overrideAction.getActionEvent() == GameConst.GameEventId.BANISH || 
                                                                          (overrideAction.getActionEvent() == GameConst.GameEventId.MOVE && !GameConst.CardLocation.isSIGNI(((EventMove) overrideAction.getSourceEvent()).getMoveLocation()))) &&
                                                                          (overrideAction.getOverrideFlags() & 4) != 0)) {
                // listEvents[0] is the banish event only for overridable actions; for
                // non-overridable ones, index 0 is the move event.
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents[0]);
            }
            
            // True tells dispatchBanish that an override replaced the action.
            return true;
        }
        
        return false;
    }
}
