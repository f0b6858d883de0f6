/*
 * Slides a substitute card into the ener zone's next slot from 1300 units to its left, while the
 * zone's other cards run their card-added rearrange in step. play attaches the card to the player
 * field that matches the zone's flip, places it on the slot, then prepares the zone's index and
 * rearrange. interpolate drives the slide and the rearrange together each frame. The finish
 * handler clears the zone's interpolate handler, and only then adds the card to the zone list and
 * updates the zone.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game.Zone;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

/**
 * Animates a substitute ener card sliding into the ener zone.
 */
public class AnimationCardMoveInsertEnerSubstitute extends TrackableAnimation {

    private final Card3DSubstitute card3DSubstitute;
    private final ZoneEner zoneEner;
    private double startX;
    private static final int DURATION = 500;
    private static final int DISTANCE = 1300;

    public AnimationCardMoveInsertEnerSubstitute(Card3DSubstitute card3DSubstitute, ZoneEner zoneEner) {
        super();

        setCycleDuration(DURATION);
        this.setInterpolator(Interpolator.LINEAR);
        this.card3DSubstitute = card3DSubstitute;
        this.zoneEner = zoneEner;

        this.setOnAnimationFinished(this::onAnimationFinished);
    }

    @Override
    public void play() {
        // Add the card to the player field; it slides in from off-screen.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(zoneEner.isFlipped()).getChildren().add(card3DSubstitute);
        card3DSubstitute.setRotate(zoneEner.getNextCardRotation());
        Vector3D origin = zoneEner.getNextCardOrigin();
        // Only X is animated later, so the card keeps the slot's Y and Z for the whole slide.
        startX = origin.getX();
        card3DSubstitute.setTranslate(origin);
        // Add animation
        zoneEner.prepareNextModifiedIndex(zoneEner.getTotalCards());
        zoneEner.prepareRearrangeAnimation(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED, Zone.ZonePosition.TOP);
        super.play();
    }

    @Override
    protected void interpolate(double frac) {
        zoneEner.interpolateRearrangeAnimation(frac);
        // With the linear interpolator, the card is at startX − 1300 at frac 0, at startX − 650 at
        // frac 0.5, and exactly on the slot at frac 1.
        card3DSubstitute.setTransX(startX - DISTANCE * (1 - frac));
    }

    private void onAnimationFinished() {
        zoneEner.setOnRearrangeAnimationInterpolate(null);
        zoneEner.addCardToZoneList(card3DSubstitute, Zone.ZonePosition.TOP);
        // Roll out remaining card z-depths and roll in any zone animations.
        zoneEner.updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED);
        zoneEner.onRearrangeAnimationFinished();
    }
}
