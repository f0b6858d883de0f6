package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game.Zone;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

/**
 * Animates the ener zone closing up after a substitute ener card is removed.
 * This only removes substitute cards.
 */
public class AnimationCardMoveRemoveEnerSubstitute extends TrackableAnimation {

    private final Card3DSubstitute card3DSubstitute;
    private final ZoneEner zoneEner;

    private static final int DURATION = 500;

    public AnimationCardMoveRemoveEnerSubstitute(Card3DSubstitute card3DSubstitute, ZoneEner zoneEner) {
        super();

        setCycleDuration(DURATION);
        this.setInterpolator(Interpolator.LINEAR);
        this.card3DSubstitute = card3DSubstitute;
        this.zoneEner = zoneEner;

        this.setOnAnimationFinished(this::onAnimationFinished);
    }

    /**
     * The substitute vanishes at once, from both the scene and the list, so only the remaining
     * cards move.
     */
    @Override
    public void play() {
        // Remove the card from the player field.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(zoneEner.isFlipped()).getChildren().remove(card3DSubstitute);
        // Remove from list
        zoneEner.getZoneCardList().remove(card3DSubstitute);
        // Add animation
        zoneEner.prepareRearrangeAnimation(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED, Zone.ZonePosition.TOP);
        super.play();
    }

    @Override
    protected void interpolate(double frac) {
        // No card of its own is moved here, only the zone's rearrangement.
        zoneEner.interpolateRearrangeAnimation(frac);
    }

    private void onAnimationFinished() {
        // Nothing is added back; the zone is only relaid out for the removal.
        zoneEner.setOnRearrangeAnimationInterpolate(null);
        // Roll out remaining card z-depths and roll in any zone animations.
        zoneEner.updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED);
        zoneEner.onRearrangeAnimationFinished();
    }
}
