/*
 * Moves one card into its owner's ener zone through the same request, block, override, ability and
 * animation steps as the check-zone move, but raises both a move event and an ener event and
 * writes its own log entry. If the card is not known locally, its data is fetched first. The same
 * happens when several cards move at once in a neutral-perspective game. onDataReceived either
 * updates an already known card's Card3D or resolves the card from scratch.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.data.ability.AbilityConst.ActionHint;
import open.batoru.data.ability.events.EventEner;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionPutInEner extends CardGameAction
{
    public ActionPutInEner(CardIndex ci)
    {
        super(ci);
    }

    public ActionPutInEner() {}

    @Override
    protected void dispatch()
    {
        // Even a known card is re-requested when the batch holds more than one card and the game
        // is viewed from a neutral perspective.
        if(!this.isDataReceived() && (this.getCardIndex() == null || this.getCardIndex().getIndexedInstance() == null
                    || this.getTotalNumAtOnce() > 1 && Game.getCurrentGame().isNeutralPerspectiveGame())) {
            this.requestData();
        } else {
            // CAN_BE_MOVED is checked for every move here, while CAN_BE_AFFECTED is checked only
            // when an ability is the source. A card already in the ener zone is skipped.
            if(this.getCardIndex() == null
                    || this.getCardIndex().getLocation() == CardLocation.ENER
                    || this.getCardIndex().getIndexedInstance() != null && (
                        this.getCardIndex().getIndexedInstance().getRCRegistry()
                                .getRuleCheck(CardRuleCheckType.CAN_BE_MOVED)
                                .check(this.getCardIndex(), this, CardLocation.ENER) == RuleCheckState.BLOCK
                        || this.getSourceAbility() != null && this.getCardIndex().getIndexedInstance()
                                .getRCRegistry()
                                .getRuleCheck(CardRuleCheckType.CAN_BE_AFFECTED)
                                .check(this.getCardIndex(), this) == RuleCheckState.BLOCK)) {
                // Null in the data table marks that no card was moved; the action still completes.
                this.getDataTable().add(null);
                this.setAsCompleted();
            } else {
                GameEvent[] listEvents = {
                        new EventMove(this.getCardIndex(),
                                this.getSourceCardIndex(), this.getSourceAbility(),
                                this.getSourceCost(), CardLocation.ENER),
                        new EventEner(this.getCardIndex(), this.getSourceCardIndex(), this.getSourceAbility())
                };

                // The log entry is built from the move event, and the second argument is true only
                // when there is no source card.
                this.setLogEntry(LogEntryCard.newMoveLogEntry((EventMove) listEvents[0], ActionHint.ENER),
                        this.getSourceCardIndex() == null);

                for(GameEvent ge: listEvents) {
                    // Both events are tagged with this action so they belong to the same at-once
                    // batch.
                    ge.setAtOnce(this);
                }

                // Returning here leaves completion to whichever override or leave-field rule took
                // over the move.
                if(this.applyActiveOverrideActions(this.getCardIndex().getCurrentOwnerSafe(), listEvents)
                        || ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(this.getCardIndex(), this)) {
                    return;
                }

                if(this.getCardIndex().getLocation() == CardLocation.LIFE_CLOTH) {
                    UI.getTabGame().getFieldSceneOverlay().getGameLog()
                            .getLifeClothTracker(this.getCardIndex().getCurrentOwnerSafe())
                            .moveNext(this.getCardIndex().getImageSet(), false, this.getLogEntry());
                }

                // Records the moved card as this action's data before abilities run.
                this.addCardIndexData();

                // Both events go through ability processing together, and the animation starts
                // only after that returns. setAsCompleted runs when the single tracked animation
                // finishes.
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents);
                AnimationTracker tracker = new AnimationTracker(1);
                tracker.setOnTrackerAllFinished(this::setAsCompleted);
                AnimationCardMove aniMove = new AnimationCardMove(this.getCardIndex().getSourceCard3D(),
                        UI.getTabGame().getFieldScene().getGameField()
                                .getPlayerFieldByRole(this.getCardIndex().getCurrentOwnerSafe()).getEnerZone());
                aniMove.setAnimationTracker(tracker);
                aniMove.play();
            }
        }
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // A known card only has its Card3D updated from the short packet form. An unknown card is
        // resolved from the full packet form, and nothing is set when that fails.
        if(this.getCardIndex() != null) {
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), this.getCardIndex().getSourceCard3D());
        } else {
            Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
            receivedCard3D.ifPresent(card3D -> this.setCardIndex(card3D.getCardIndex()));
        }
    }
}
