/*
 * Moves one card into its owner's check zone as a game action. dispatch first makes sure the card
 * is known, asking for it through requestData and filling it in through onDataReceived when it is
 * not. It then either records a null result for a move that cannot happen, or builds an EventMove,
 * lets override actions take over, and runs triggered abilities. It finishes only when the card's
 * move animation ends.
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
import open.batoru.data.ability.events.EventMove;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionPutInCheckZone extends CardGameAction
{
    public ActionPutInCheckZone(CardIndex ci)
    {
        super(ci);
    }

    public ActionPutInCheckZone() {}

    @Override
    protected void dispatch()
    {
        // Data is requested only while none has arrived and the card or its instance is unknown.
        // Once onDataReceived has run, the else branch is taken even if the packet held no card,
        // and the null checks below then end the action.
        if(!this.isDataReceived() && (this.getCardIndex() == null || this.getCardIndex().getIndexedInstance() == null)) {
            this.requestData();
        } else {
            // rule checks only apply when the move comes from an ability
            if(this.getCardIndex() == null
                    || this.getCardIndex().getIndexedInstance() == null
                    || this.getCardIndex().getLocation() == CardLocation.CHECK_ZONE
                    || this.getSourceAbility() != null && this.getCardIndex().getIndexedInstance() != null && (
                        this.getCardIndex().getIndexedInstance().getRCRegistry()
                                .getRuleCheck(CardRuleCheckType.CAN_BE_AFFECTED)
                                .check(this.getCardIndex(), this) == RuleCheckState.BLOCK
                        || this.getCardIndex().getIndexedInstance().getRCRegistry()
                                .getRuleCheck(CardRuleCheckType.CAN_BE_MOVED)
                                .check(this.getCardIndex(), this, CardLocation.CHECK_ZONE) == RuleCheckState.BLOCK)) {
                // A blocked or pointless move, such as a card already in the check zone, still
                // completes, leaving null in the data table as its result.
                this.getDataTable().add(null);
                this.setAsCompleted();
            } else {
                EventMove eventMove = new EventMove(this.getCardIndex(),
                        this.getSourceCardIndex(), this.getSourceAbility(), this.getSourceCost(), CardLocation.CHECK_ZONE);
                // Tags the event with this action so abilities treat it as part of the same
                // at-once batch.
                eventMove.setAtOnce(this);

                if(this.getCardIndex().getIndexedInstance() != null &&
                        (this.applyActiveOverrideActions(this.getCardIndex().getCurrentOwnerSafe(), eventMove)
                        || ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(this.getCardIndex(), this))) {
                    return;
                }

                // A card leaving the life cloth advances that owner's life cloth tracker in the
                // game log before the move is shown.
                if(this.getCardIndex().getLocation() == CardLocation.LIFE_CLOTH) {
                    UI.getTabGame().getFieldSceneOverlay().getGameLog()
                            .getLifeClothTracker(this.getCardIndex().getCurrentOwnerSafe()).moveNext(this.getCardIndex().getImageSet(), false,
                                    this.getLogEntry());
                }

                this.addCardIndexData();

                // Triggered abilities are processed and awaited before the animation starts.
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);
                // One tracked animation; the action completes when it finishes.
                AnimationTracker tracker = new AnimationTracker(1);
                tracker.setOnTrackerAllFinished(this::setAsCompleted);
                AnimationCardMove aniMove = new AnimationCardMove(this.getCardIndex().getSourceCard3D(),
                        UI.getTabGame().getFieldScene().getGameField()
                                .getPlayerFieldByRole(this.getCardIndex().getCurrentOwnerSafe()).getCheckZone());
                aniMove.setAnimationTracker(tracker);
                aniMove.play();
            }
        }
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // The card is read from the second packet argument; if none can be resolved, the card
        // index stays unchanged.
        Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
        receivedCard3D.ifPresent(card3D -> this.setCardIndex(card3D.getCardIndex()));
    }
}
