/*
 * Moves one card into its owner's hand. dispatch asks for card data when no card instance is
 * known, and ends with no effect when the card is absent, already in hand, or blocked by its rule
 * checks. Otherwise it builds a move event, lets override actions and temporary location rules
 * take over, processes triggered abilities and animates the card to the hand. The action completes
 * only when the animation tracker reports that all its animations have finished. onDataReceived
 * binds or refreshes the card from packet data, and isDataReceived stops a later dispatch from
 * asking again.
 */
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
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionAddToHand extends CardGameAction {

    public ActionAddToHand(CardIndex cardIndex) {
        super(cardIndex);
    }

    public ActionAddToHand() {}

    @Override
    protected void dispatch() {
        // With no reply yet and no known card instance (for example a card hidden from this side),
        // request data and stop here; once data has arrived this branch is skipped even if the
        // instance is still missing.
        if (!this.isDataReceived() && (getCardIndex() == null || getCardIndex().getIndexedInstance() == null)) {
            requestData();
            return;
        }

        // Completes without moving when there is no card or it is already in hand. The
        // CAN_BE_AFFECTED and CAN_BE_MOVED-to-HAND checks apply only when a source ability drives
        // the move and the instance is known, so a move without a source ability skips them.
        if (getCardIndex() == null || getCardIndex().getLocation() == GameConst.CardLocation.HAND ||
                (getSourceAbility() != null && getCardIndex().getIndexedInstance() != null &&
                (getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).
                        check(getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK ||
                getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).
                        check(getCardIndex(), this, GameConst.CardLocation.HAND) == RuleCheck.RuleCheckState.BLOCK))) {
            setAsCompleted();
            return;
        }

        EventMove event = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.HAND);
        event.setAtOnce(this);

        setLogEntry(LogEntryCard.newMoveLogEntry(event, AbilityConst.ActionHint.HAND));

        // When an override action or a leave-field location override takes the move, return before
        // any data, ability or animation step; this method does not call setAsCompleted on that
        // path.
        if (getCardIndex().getIndexedInstance() != null &&
                (applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), event) || ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this)))
            return;

        // A card leaving the life cloth advances that owner's life cloth tracker with its images
        // and the log entry, so the log entry must already be set.
        if (getCardIndex().getLocation() == GameConst.CardLocation.LIFE_CLOTH)
            UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(getCardIndex().getCurrentOwnerSafe()).
                    moveNext(getCardIndex().getImageSet(), false, getLogEntry());

        addCardIndexData();

        // Abilities triggered by the move are processed before any animation is created.
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);

        // Two animations (reveal, then hand) for a known, face-up card in a public zone other than
        // REVEALED; otherwise one. A card already in REVEALED is on show, so it goes straight to
        // the hand.
        AnimationTracker tracker = new AnimationTracker(getCardIndex().getIndexedInstance() != null &&
                getCardIndex().getLocation() != GameConst.CardLocation.REVEALED &&
                GameConst.CardLocation.isPublic(getCardIndex().getLocation()) &&
                getCardIndex().isFaceUp() ? 2 : 1);
        // Completion depends on the tracker counting every animation, so its count must equal the
        // number of animations given this tracker in either branch below.
        tracker.setOnTrackerAllFinished(this::setAsCompleted);

        PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(getCardIndex().getCurrentOwnerSafe());

        if (tracker.getMaxCount() > 1) {
            TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

            AnimationCardMove aniReveal = new AnimationCardMove(getCardIndex().getSourceCard3D(), field.getRevealZone());
            aniReveal.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniReveal);

            AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), field.getHand());
            // The 300 delay separates arriving in the reveal zone from leaving for the hand.
            aniMove.setDelay(300);
            aniMove.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniMove);

            seqAni.play();
        } else {
            AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), field.getHand());
            // A lone move also waits 300 when the card's old location was the hand, it is face up
            // and it is not in REVEALED.
            if (getCardIndex().getLocation() != GameConst.CardLocation.REVEALED &&
                    getCardIndex().getOldLocation() == GameConst.CardLocation.HAND && getCardIndex().isFaceUp())
                aniMove.setDelay(300);
            aniMove.setAnimationTracker(tracker);
            aniMove.play();
        }
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // For an unknown or face-down card, build a card from the full packet data and adopt its
        // index if one is found, otherwise keep the current index; a known face-up card only gets
        // the short data applied to its existing 3D card.
        if (getCardIndex() == null || !getCardIndex().isFaceUp()) {
            Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
            receivedCard3D.ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
        } else {
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), getCardIndex().getSourceCard3D());
        }
    }
}
