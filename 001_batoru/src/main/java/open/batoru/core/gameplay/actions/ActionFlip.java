/*
 * Turns a SIGNI or LRIG card on the field to a requested face. dispatch validates the target and
 * its rule check, and skips cards that already show that face or sit under another card. For a
 * card with no indexed instance being turned face up, it first requests data, which onDataReceived
 * assigns to the card's Card3D. The face is set at once, then the flip animation plays and its
 * tracker updates the zone's under-card indicators and completes the action; turning face up also
 * queues a zone refresh on the FX thread.
 */
package open.batoru.core.gameplay.actions;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.game.FieldStackZone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationCardFlip;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;

/**
 * An action that flips one card.
 */
public class ActionFlip extends GameAction<CardIndex> {
    /**
     * Not final, because the face-only constructor leaves it null and setCardIndex supplies it; if
     * it is still null at dispatch, the action completes with nothing flipped.
     */
    private CardIndex cardIndex;
    private final CardConst.CardFace cardFace;
    /**
     * Set only by the three-argument constructor; the default false limits flips to the top card
     * of the stack.
     */
    private boolean allowOccupied;

    public ActionFlip (CardIndex cardIndex, CardConst.CardFace face) {
        this(cardIndex, face, false);
    }

    public ActionFlip (CardIndex cardIndex, CardConst.CardFace face, boolean allowOccupied) {
        this.cardIndex = cardIndex;
        this.cardFace = face;
        this.allowOccupied = allowOccupied;
    }

    public ActionFlip (CardConst.CardFace face) {
        this.cardFace = face;
    }

    public void setCardIndex (CardIndex index) {
        this.cardIndex = index;
    }

    @Override
    protected void dispatch () {
        boolean validTarget = cardIndex != null &&
                (GameConst.CardLocation.isSIGNI(cardIndex.getLocation()) ||
                        GameConst.CardLocation.isLRIG(cardIndex.getLocation())) &&
                (getSourceAbility() == null || cardIndex.getIndexedInstance() == null ||
                        cardIndex.getIndexedInstance().getRCRegistry().
                                getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).
                                check(cardIndex, this) != RuleCheck.RuleCheckState.BLOCK);
        if (validTarget) {
            FieldStackZone zone = (FieldStackZone) cardIndex.getZoneByLocation();
            // A card below the top card is skipped unless allowOccupied is set and the top card's
            // under-type flags category is not 4.
            if (cardIndex != zone.getTopCard().getCardIndex()
                    && (!allowOccupied || zone.getTopCard().getCardIndex().getUnderType().getFlagsUnderCategory() == 4)) {
                setAsCompleted();
                return;
            }

            Card3D card3D = cardIndex.getSourceCard3D();

            // do not flip if the card is already facing the wanted face
            if ((cardFace == CardConst.CardFace.BACK && !Card3D.isFaceUpOnField(card3D)) ||
                    (cardFace == CardConst.CardFace.FRONT && Card3D.isFaceUpOnField(card3D))) {
                setAsCompleted();
                return;
            }

            // Turning a card with no indexed instance face up needs its data first; if data has
            // already arrived and there is still no instance, the action ends without flipping.
            if (cardIndex.getIndexedInstance() == null && cardFace == CardConst.CardFace.FRONT) {
                if (!isDataReceived()) {
                    requestData();
                    return;
                } else {
                    setAsCompleted();
                    return;
                }
            }

            // add to data as the cost
            getDataTable().add(cardIndex);
            // When the flip pays a cost, the card is also recorded as paid on that cost.
            if (getSourceCost() != null) {
                getSourceCost().addPaidCardIndexData(cardIndex);
            }

            setLogEntry(LogEntryCard.newFlipLogEntry(cardIndex, getSourceCardIndex(), getSourceAbility(), cardFace));

            AnimationCardFlip aniFlip = new AnimationCardFlip(card3D);
            // Only for a known card turned face down: state 16384 adds a -90 Z rotation to the
            // animation, and resetStats resets its stats for the back face.
            if (cardIndex.getIndexedInstance() != null && cardFace == CardConst.CardFace.BACK) {
                // when turning from front to back, apply the rotation
                if (cardIndex.getIndexedInstance().isState(16384)) {
                    aniFlip.setRotationOffset(new Vector3D(0, 0, -90));
                }
                // apply an initial state for the card on back
                cardIndex.getIndexedInstance().resetStats();
            }

            // The face is stored before the animation plays, so game state already holds the new
            // face while the card is still turning.
            cardIndex.setCardFace(cardFace);

            AnimationTracker tracker = new AnimationTracker(1);
            tracker.setOnTrackerAllFinished(() -> {
                // Face down, the card gets the ZONE_GENERIC under-type and the zone shows that
                // indicator; face up, its former under-type indicator is removed before the
                // under-type is cleared to NONE.
                if (cardFace == CardConst.CardFace.BACK) {
                    zone.getZoneUnderCardsIndicators().addUnderType(GameConst.CardUnderType.ZONE_GENERIC);
                    cardIndex.setUnderType(GameConst.CardUnderType.ZONE_GENERIC);
                } else {
                    zone.getZoneUnderCardsIndicators().removeUnderType(cardIndex.getUnderType());
                    cardIndex.setUnderType(GameConst.CardUnderType.NONE);

                    // make sure the zone is updated and all animations are rearrange correctly
                    Game.getCurrentGame().getGameRules().getEffectProcessor().addConstantUpdatePostProcessingJob(
                            () -> Platform.runLater(() -> {
                                // Skipped if the card has left this zone by the time the
                                // post-processing job runs.
                                if (cardIndex.getZoneByLocation() == zone) {
                                    ((ZoneSIGNI)zone).resetListeners();
                                    zone.updateZone(null);
                                }
                            }));
                }
                // Completion waits for the flip animation to finish.
                setAsCompleted();
            });

            aniFlip.setAnimationTracker(tracker);
            aniFlip.play();
        } else {
            setAsCompleted();
        }
    }

    @Override
    protected void onDataReceived (PacketParser pp) {
        // Reads cardIndex, so a card must already be set when the data arrives.
        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), cardIndex.getSourceCard3D());
    }
}
