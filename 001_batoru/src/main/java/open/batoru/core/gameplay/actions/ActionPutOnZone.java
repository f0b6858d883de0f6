/*
 * Puts a card face down under a SIGNI or LRIG zone stack with the given under type, logs the move
 * and animates it to the bottom of that zone. Invalid requests complete at once with an empty data
 * table. A successful one adds true before the animation. When the animation finishes, the card is
 * turned face down, the zone's under-card indicators gain the under type, the zone is redrawn and
 * the action completes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.LogEntryCard;

public class ActionPutOnZone extends GameAction<Boolean> {
    private final CardIndex cardIndex;
    private final GameConst.CardLocation targetLocation;
    private final GameConst.CardUnderType underType;

    public ActionPutOnZone(CardIndex cardIndex, GameConst.CardLocation targetLocation, GameConst.CardUnderType underType) {
        this.cardIndex = cardIndex;
        this.targetLocation = targetLocation;
        this.underType = underType;
    }

    @Override
    protected void dispatch() {
        // Rejected when the card is null, the under type's flag category is not 4, the target is
        // neither a SIGNI nor an LRIG location, or the card is already there.
        if (cardIndex == null || underType.getFlagsUnderCategory() != 4 ||
                (!GameConst.CardLocation.isSIGNI(targetLocation) && !GameConst.CardLocation.isLRIG(targetLocation)) ||
                cardIndex.getLocation() == targetLocation) {
            setAsCompleted();
            return;
        }
        getDataTable().add(true);
        setLogEntry(LogEntryCard.newMoveLogEntry(new EventMove(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost(), targetLocation),
                TargetFilter.TargetHint.ZONE));
        FieldStackZone zoneTarget = (FieldStackZone) FieldData.getZoneByLocation(cardIndex.getCurrentOwnerSafe(), targetLocation);
        // The under type is set before the animation starts and set again when it ends.
        cardIndex.setUnderType(underType);
        AnimationTracker tracker = new AnimationTracker(1);
        tracker.setOnTrackerAllFinished(() -> {
            cardIndex.setCardFace(CardConst.CardFace.BACK);
            zoneTarget.getZoneUnderCardsIndicators().addUnderType(underType);
            zoneTarget.updateZone(null);
            cardIndex.setUnderType(underType);
            setAsCompleted();
        });
        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), zoneTarget, Zone.ZonePosition.BOTTOM);
        // A 180 degree turn around the Y axis flips the card during the move.
        aniMove.setRotationOffset(new Vector3D(0, 180, 0));
        aniMove.setAnimationTracker(tracker);
        // Cards moving from the looked or revealed location to the LRIG zone start after a delay
        // of 300.
        if (zoneTarget.getZoneLocation() == GameConst.CardLocation.LRIG && (cardIndex.getLocation() == GameConst.CardLocation.LOOKED ||
                cardIndex.getLocation() == GameConst.CardLocation.REVEALED)) {
            aniMove.setDelay(300d);
        }
        aniMove.play();
    }
}
