package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventEner;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 *<p>Puts a card onto any of the Ener Zones.<br></p>
 *
 *<p>
 *Data Inputs: <br>
 *  <i>None.</i>
 *</p>
 *
 *<p>
 *Data Results: <br>
 *  <b>cardIndex</b> {@link open.batoru.core.gameplay.CardIndex} The card put into the zone. <br>
 *</p>
 *
 */
public class ActionEnerCharge extends CardGameAction {

    //true if the ener event should be skipped, only the move event is raised
    private boolean isSilent;

    /**
     * Targets a known card. isSilent stays false, so both the move and the ener event are raised.
     */
    public ActionEnerCharge(CardIndex cardIndex) {
        super(cardIndex);
    }

    /**
     * Creates an Ener Charge action object, with the target being declared during execution.
     */
    public ActionEnerCharge (){
        // Not silent, so both the move and the ener event are raised.
        this(false);
    }

    /**
     * Creates an Ener Charge action object, with the target being declared during execution,
     * having the option for event to be possibly skipped.
     *
     * @param isSilent if true then the ener event is silenced.
     */
    public ActionEnerCharge(boolean isSilent) {
        this.isSilent = isSilent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispatch() {
        // Ask the player only while no answer has arrived and no card is resolved. If the answer
        // named no card, the index stays unset and the next branch aborts.
        if (!this.isDataReceived() && (this.getCardIndex() == null || this.getCardIndex().getIndexedInstance() == null)) {
            //data not yet received from the player and no valid card is found yet, send request
            this.requestData();
        } else if (this.getCardIndex() == null
                   || (this.getCardIndex().getIndexedInstance() != null && this.getSourceAbility() != null
                       && (this.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                                                 .check(this.getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK
                           || this.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                                                 .check(this.getCardIndex(), this, GameConst.CardLocation.ENER) == RuleCheck.RuleCheckState.BLOCK))) {
            //no card was found, or the card can't be affected or moved by the source ability, abort action
            this.getDataTable().add(null);
            // A null result marks that nothing was charged, so readers of the data table still
            // find one entry.
            this.setAsCompleted();
        } else {

            // The move event must stay at index 0, because the log entry below casts element 0 to
            // EventMove. The ener event, if any, goes second.
            GameEvent[] listEvents = new GameEvent[this.isSilent ? 1 : 2];
            listEvents[0] = new EventMove(this.getCardIndex(), this.getSourceCardIndex(), this.getSourceAbility(), this.getSourceCost(), GameConst.CardLocation.ENER);
            if (!this.isSilent) {
                listEvents[1] = new EventEner(this.getCardIndex(), this.getSourceCardIndex(), this.getSourceAbility());
            }
            this.setLogEntry(LogEntryCard.newMoveLogEntry((EventMove) listEvents[0], AbilityConst.ActionHint.ENER));

            for (GameEvent event : listEvents) {
                // Both events are tied to this action as one at-once group.
                event.setAtOnce(this);
            }

            //apply any overriding actions first
            if (!this.applyActiveOverrideActions(this.getCardIndex().getCurrentOwnerSafe(), listEvents)) {

                //apply any overriding cards first
                if (!ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(this.getCardIndex(), this)) {

                    // The charged card is recorded as the result before its events are processed.
                    this.addCardIndexData();
                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents);

                    //will run this after the event completed, which should be the move event
                    if(this.isLastAtOnce()) {
                        // Only the last action of an at-once group sets this callback, so waiting
                        // effects are resolved once per group, not once per card.
                        this.setOnActionCompleted(() -> {

                            //wait for rule processing to finish
                            Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
                                //resolve waiting effects after and avoid interrupting rule processing
                                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
                            });

                            // Rule processing is started here only for a child action.
                            if(this.isChildAction()) {
                                Game.getCurrentGame().getGameRules().getRuleProcessor().process();
                            }
                        });
                    }

                    // A single card animation, so one tracked step. The action completes only when
                    // the card reaches the ener zone.
                    AnimationTracker tracker = new AnimationTracker(1);
                    tracker.setOnTrackerAllFinished(this::setAsCompleted);
                    AnimationCardMove aniMove = new AnimationCardMove(this.getCardIndex().getSourceCard3D(),
                            UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.getCardIndex().getCurrentOwnerSafe())
                                    .getEnerZone());
                    aniMove.setAnimationTracker(tracker);
                    aniMove.play();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 1 holds the card. If it cannot be found, the card index is left unchanged.
        Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
        receivedCard3D.ifPresent(cardInstance -> this.setCardIndex(cardInstance.getCardIndex()));
    }
}
