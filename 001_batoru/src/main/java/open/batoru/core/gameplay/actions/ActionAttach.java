/*
 * Attaches a card under a SIGNI or LRIG target as an under card of a given type. dispatch requests
 * data for an unknown card, then rejects a missing target or card, a target outside SIGNI or LRIG,
 * blocked rule checks and full attachment slots. It builds a move event and an attach event,
 * processes abilities for both, and animates the card to the bottom of the target's stack zone,
 * optionally through the reveal zone. Only when the tracked animations finish are the under type
 * marked on the zone and the card and the action completed. onDataReceived binds or refreshes the
 * attached card from packet data.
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
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ability.events.EventAttach;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.FieldStackZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionAttach extends CardGameAction {
    /**
     * The card the attachment goes under; its location selects the destination zone.
     */
    private final CardIndex target;
    /**
     * Decides the slot limit, the log hint, the zone indicator and any extra state flag set on the
     * target.
     */
    private final GameConst.CardUnderType underType;

    public ActionAttach(CardIndex target, CardIndex source, GameConst.CardUnderType underType) {
        super(source);
        this.target = target;
        this.underType = underType;
    }

    /**
     * Leaves the card index unset, so dispatch starts by requesting card data.
     */
    public ActionAttach(CardIndex target, GameConst.CardLocation location, GameConst.CardUnderType underType) {
        this.target = target;
        this.underType = underType;
    }

    @Override
    protected void dispatch() {
        if (!this.isDataReceived() && (getCardIndex() == null || getCardIndex().getIndexedInstance() == null)) {
            requestData();
            return;
        }

        // Unlike the hand move, the CAN_BE_AFFECTED and CAN_BE_MOVED checks apply whether or not a
        // source ability is set, with the target's location as the destination.
        if (target == null || getCardIndex() == null || getCardIndex().getIndexedInstance() == null ||
                !(GameConst.CardLocation.isSIGNI(target.getLocation()) || GameConst.CardLocation.isLRIG(target.getLocation())) ||
                getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).
                        check(getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK ||
                getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).
                        check(getCardIndex(), this, target.getLocation()) == RuleCheck.RuleCheckState.BLOCK) {
            setAsCompleted();
            return;
        }

        // Limited under types may not exceed the target's maximum number of attachments
        if ((underType.getFlags() & 1) != 0 &&
                target.getIndexedInstance().getCardsUnderCount(underType) + 1 >
                ((ModifiableInteger) target.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.NUM_MAX_ATTACHMENTS).
                        check(target, this, underType)).getValue().intValue()) {
            // Reached when the count including this card exceeds the maximum from
            // NUM_MAX_ATTACHMENTS: with 2 attached and a maximum of 2, 2 + 1 > 2 stops here, while
            // 1 attached goes on.
            setAsCompleted();
            return;
        }

        EventMove eventMove = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), target.getLocation(), true);
        eventMove.setAtOnce(this);

        // The log hint comes from the under type's category flags.
        setLogEntry(LogEntryCard.newMoveLogEntry(eventMove, GameConst.CardUnderCategory.getTargetHintByCategory(underType.getFlagsUnderCategory())));

        // When a leave-field override takes the move, return before data is recorded or any event
        // is processed.
        if (ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this))
            return;

        addCardIndexData();

        // For a known card that CardIndex.isOwnCard rejects, the card preview is updated with it.
        if (getCardIndex().getIndexedInstance() != null && !CardIndex.isOwnCard(getCardIndex()))
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(getCardIndex());

        // The cast relies on the SIGNI or LRIG location checked above mapping to a stack zone.
        FieldStackZone zoneTarget = (FieldStackZone) target.getZoneByLocation();

        EventAttach eventAttach = new EventAttach(target, underType, getCardIndex(), getSourceAbility());
        eventAttach.setAtOnce(this);

        // The attach and move events are processed in one call.
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventAttach, eventMove);

        // Two animations when shouldPseudoReveal holds (reveal, then attach), otherwise one.
        AnimationTracker tracker = new AnimationTracker(this.shouldPseudoReveal() ? 2 : 1);
        // The under type goes on the zone indicator and the card only after the animations end,
        // just before completion.
        tracker.setOnTrackerAllFinished(() -> {
            zoneTarget.getZoneUnderCardsIndicators().addUnderType(underType);

            getCardIndex().setUnderType(underType);
            switch (underType) {
                case UNDER_BLOOD_CRYSTAL_ARM:
                    // Mark the target as carrying a blood crystal arm
                    target.getIndexedInstance().getCardStateFlags().addValue(524288);
                    break;
            }

            setAsCompleted();
        });

        AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), zoneTarget, Zone.ZonePosition.BOTTOM);
        aniMove.setAnimationTracker(tracker);

        if (tracker.getMaxCount() == 1) {
            aniMove.play();
        } else {
            TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

            AnimationCardMove aniReveal = new AnimationCardMove(getCardIndex().getSourceCard3D(), UI.getTabGame().getFieldScene().getGameField().
                    getPlayerFieldByRole(getCardIndex().getCurrentOwnerSafe()).getRevealZone());
            aniReveal.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniReveal);

            // The delay applies only after a reveal step; a direct move starts at once.
            aniMove.setDelay(300);
            seqAni.getAnimationList().add(aniMove);

            seqAni.play();
        }
    }

    /**
     * True for a known card not coming from a SIGNI zone or ENER, except an LRIG assist card going
     * to an LRIG target: hand to SIGNI gives true, LRIG_ASSIST_LEFT to LRIG gives false,
     * LRIG_ASSIST_LEFT to a SIGNI gives true.
     */
    private boolean shouldPseudoReveal() {
        return getCardIndex().getIndexedInstance() != null && !GameConst.CardLocation.isSIGNI(getCardIndex().getLocation()) &&
                getCardIndex().getLocation() != GameConst.CardLocation.ENER &&
                (target.getLocation() != GameConst.CardLocation.LRIG || (getCardIndex().getLocation() != GameConst.CardLocation.LRIG_ASSIST_LEFT &&
                        getCardIndex().getLocation() != GameConst.CardLocation.LRIG_ASSIST_RIGHT));
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // A known card gets the short packet data applied to its 3D card; otherwise a card is
        // built from the full data and its index adopted if found.
        if (getCardIndex() != null) {
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), getCardIndex().getSourceCard3D());
        } else {
            Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
            receivedCard3D.ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
        }
    }
}
