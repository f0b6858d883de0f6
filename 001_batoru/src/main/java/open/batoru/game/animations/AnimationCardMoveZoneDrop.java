package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Places the card directly over its target slot and lowers it by DROP_HEIGHT onto the slot, with
 * no travel from the start zone.
 */
public class AnimationCardMoveZoneDrop extends TrackableAnimation {

    private final Card3D card3D;
    private Zone zoneStart;
    private final Zone zoneEnd;
    private double startZ;
    private static final int DURATION = 500;
    /**
     * For example, a target Z of 20 starts the card at -140, puts it at -60 at frac 0.5, and lands
     * it on 20 at frac 1.
     */
    private static final double DROP_HEIGHT = 160;

    public AnimationCardMoveZoneDrop(Card3D card3D, Zone zoneEnd) {
        // A null start zone is resolved from the card's owner zone when play() runs.
        this(card3D, null, zoneEnd);
    }

    public AnimationCardMoveZoneDrop(Card3D card3D, Zone zoneStart, Zone zoneEnd) {
        super();

        setCycleDuration(DURATION);
        // Animation will slow up near the end.
        setInterpolator(Interpolator.EASE_OUT);

        this.card3D = card3D;
        this.zoneStart = zoneStart;
        this.zoneEnd = zoneEnd;

        setOnAnimationFinished(this::onAnimationFinished);
    }

    @Override
    public void play() {
        // Remove the card from the start zone's list of cards.
        if (zoneStart == null) zoneStart = card3D.getOwnerZone();
        // The card is removed before updateZone, so the start zone lays out without it.
        zoneStart.removeCardFromZoneList(card3D);
        // Roll out remaining card z-depths and roll in any zone animations.
        zoneStart.updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED);

        // Translation
        final Vector3D originEnd = zoneEnd.getNextCardOrigin();
        // startZ holds the target Z, not the card's current Z.
        this.startZ = originEnd.getZ();
        card3D.setTranslate(originEnd);
        // The card begins raised above its slot; X, Y and rotation are already final.
        card3D.setTransZ(startZ - DROP_HEIGHT);

        // Rotation
        card3D.setRotate(zoneEnd.getNextCardRotation());

        // Prepare the z-depths of the end zone
        zoneEnd.prepareNextModifiedIndex(zoneEnd.getTotalCards());

        // Always reset the card faces to their definitive side at the start of the animation
        card3D.showBack();
        card3D.showFace();

        zoneStart.prepareRearrangeAnimation(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED, Zone.ZonePosition.TOP);
        // Always TOP, matching the index prepared at the total card count and the TOP insertion at
        // the end.
        zoneEnd.prepareRearrangeAnimation(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED, Zone.ZonePosition.TOP);

        // When moving cards, the override texture color should disappear.
        if (!GameConst.CardLocation.isSIGNI(zoneStart.getZoneLocation()) || !GameConst.CardLocation.isSIGNI(zoneEnd.getZoneLocation())) {
            card3D.getCardMeshFace().clearTextureLayers();
            card3D.getCardMeshBack().clearTextureLayers();
        }
        super.play();
    }

    @Override
    protected void interpolate(double frac) {
        // Offset all the cards in both zones' displays
        zoneStart.interpolateRearrangeAnimation(frac);
        zoneEnd.interpolateRearrangeAnimation(frac);

        // Reaches startZ exactly at frac 1.
        card3D.setTransZ(startZ - DROP_HEIGHT * (1 - frac));
    }

    private void onAnimationFinished() {
        card3D.getCardIndex().setLocation(zoneEnd.getZoneLocation());

        // Stats are reset except on a SIGNI to SIGNI move. Unlike AnimationCardMove, the card face
        // and revealed state are left untouched.
        if (card3D.getCardIndex().getIndexedInstance() != null && !(GameConst.CardLocation.isSIGNI(zoneStart.getZoneLocation()) && GameConst.CardLocation.isSIGNI(zoneEnd.getZoneLocation()))) {
            card3D.getCardIndex().getIndexedInstance().resetStats();
        }

        zoneStart.setOnRearrangeAnimationInterpolate(null);
        zoneEnd.setOnRearrangeAnimationInterpolate(null);
        // Handlers are cleared before the card is inserted and the zone updated.
        zoneEnd.addCardToZoneList(card3D, Zone.ZonePosition.TOP);

        // Roll out remaining card z-depths and roll in any zone animations.
        zoneEnd.updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED);

        zoneStart.onRearrangeAnimationFinished();
        zoneEnd.onRearrangeAnimationFinished();
    }
}
