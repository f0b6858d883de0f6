package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Moves a card from its start zone to a slot in the end zone. Both zones rearrange their other
 * cards at the same time. The card leaves the start zone's list when play() runs, but it joins the
 * end zone's list only once the animation finishes.
 */
public class AnimationCardMove extends TrackableAnimation {

    private final Card3D card3D;
    private Zone zoneStart;
    private final Zone zoneEnd;
    private Vector3D originStart;
    private Vector3D originDiff;
    private int originSign = 1;
    private Vector3D rotationStart;
    private Vector3D rotationDiff;
    private Vector3D rotationOffset = Vector3D.ZERO;
    private final Zone.ZonePosition addPosition;
    private static final int DURATION = 500;

    public AnimationCardMove(Card3D card3D, Zone zoneEnd) {
        // A null start zone is resolved from the card's owner zone when play() runs, not when the
        // animation is built.
        this(card3D, null, zoneEnd, Zone.ZonePosition.TOP);
    }

    public AnimationCardMove(Card3D card3D, Zone zoneEnd, Zone.ZonePosition addPosition) {
        this(card3D, null, zoneEnd, addPosition);
    }

    public AnimationCardMove(Card3D card3D, Zone zoneStart, Zone zoneEnd) {
        this(card3D, zoneStart, zoneEnd, Zone.ZonePosition.TOP);
    }

    public AnimationCardMove(Card3D card3D, Zone zoneStart, Zone zoneEnd, Zone.ZonePosition addPosition) {
        super();

        setCycleDuration(DURATION);
        // Animation will slow up near the end.
        setInterpolator(Interpolator.EASE_OUT);

        this.card3D = card3D;
        this.zoneStart = zoneStart;
        this.zoneEnd = zoneEnd;
        this.addPosition = addPosition;

        setOnAnimationFinished(this::onAnimationFinished);
    }

    public void setDownedRotationOffset() {
        setRotationOffset(new Vector3D(0, 0, 90));
    }

    public void setRotationOffset(Vector3D rotationOffset) {
        this.rotationOffset = rotationOffset;
    }

    @Override
    public void play() {
        // Remove the card from the start zone's list of cards.
        if (zoneStart == null) zoneStart = card3D.getOwnerZone();
        // The card must be off the list before updateZone, so the remaining cards are laid out
        // without it.
        zoneStart.removeCardFromZoneList(card3D);
        // Roll out remaining card z-depths and roll in any zone animations.
        zoneStart.updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED);
        // Without an indexed instance, originSign stays 1 and no downed offset is applied here.
        if (card3D.getCardIndex().getIndexedInstance() != null) {
            // Cards in state 512 move with mirrored X/Y translation
            if (card3D.getCardIndex().getIndexedInstance().isState(512)) {
                // This must be set before the translation branch below, which depends on the sign.
                originSign = -1;
            }
            // Sideways orientation
            if ((zoneEnd.getZoneLocation() == GameConst.CardLocation.REVEALED || zoneEnd.getZoneLocation() == GameConst.CardLocation.CHECK_ZONE)
                    && (CardConst.CardType.isCardInHorizontalOrientation(card3D.getCardIndex().getCardReference().getType()) ||
                    CardLoader.getImageSetMaskType(card3D.getCardIndex().getImageSet()) == CardDataImageSet.MaskType.VERTICAL)
                    ) {
                // This replaces any offset passed to setRotationOffset before play.
                setDownedRotationOffset();
            }
        }

        // Translation
        originStart = new Vector3D(card3D, Vector3D.VectorType.ORIGIN);
        if (originSign == 1) {
            // The difference is relative to the current origin. For example, a start X of 100 and
            // a target X of 400 give a diff of 300, so X is 250 at frac 0.5.
            originDiff = Vector3D.subtract(zoneEnd.getNextCardOrigin(addPosition), originStart);
        }
        else {
            // In this case the diff is the absolute next origin, not a difference, and interpolate
            // scales its X and Y by originSign.
            originDiff = zoneEnd.getNextCardOriginAbsolute(zoneStart, addPosition);
            // Flip direction when approaching a flipped zone
            if (zoneEnd.isFlipped()) originSign = 1;
        }

        // Rotation
        rotationStart = new Vector3D(card3D, Vector3D.VectorType.ROTATION);
        Vector3D rotationEnd = zoneEnd.getNextCardRotation(addPosition);
        // The offset is added to the target before subtracting. For example, a target Z rotation
        // of 0 plus the downed 90, from a start of 0, gives a diff of 90.
        rotationDiff = Vector3D.subtract(Vector3D.add(rotationEnd, rotationOffset), rotationStart);

        // Prepare the z-depths of the end zone
        zoneEnd.prepareNextModifiedIndex(addPosition == Zone.ZonePosition.TOP ? zoneEnd.getTotalCards() : 0);

        // Always reset the card faces to their definitive side at the start of the animation
        card3D.showBack();
        // Face is shown last, so it is the side left showing.
        card3D.showFace();

        // Ensure the card is actually covered in a neutral perspective game
        if (Game.getCurrentGame().isNeutralPerspectiveGame() && card3D.getCardIndex().getIndexedInstance() == null &&
                GameConst.CardLocation.isPlayerPrivate(zoneEnd.getZoneLocation())) {
            // Only cards without an indexed instance going to a player-private zone are covered.
            // onAnimationFinished hides them for targets that are neither public nor private.
            card3D.showAsPrivate(true);
        }

        // Make sure both zone's cards know what position they are currently in
        zoneStart.prepareRearrangeAnimation(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED, addPosition);
        // This runs after the end zone's next index is prepared, using the same addPosition for
        // both zones.
        zoneEnd.prepareRearrangeAnimation(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED, addPosition);

        // When moving cards, the override texture color should disappear.
        if (!GameConst.CardLocation.isSIGNI(zoneStart.getZoneLocation()) || !GameConst.CardLocation.isSIGNI(zoneEnd.getZoneLocation())) {
            // Texture layers are kept only when both zones are SIGNI locations.
            card3D.getCardMeshFace().clearTextureLayers();
            card3D.getCardMeshBack().clearTextureLayers();
        }
        // Every field used by interpolate is set before the first frame.
        super.play();
    }

    @Override
    protected void interpolate(double frac) {
        // Offset all the cards in both zones' displays
        zoneStart.interpolateRearrangeAnimation(frac);
        zoneEnd.interpolateRearrangeAnimation(frac);

        card3D.setTransX(originStart.getX() + originDiff.getX() * frac * originSign);
        card3D.setTransY(originStart.getY() + originDiff.getY() * frac * originSign);
        // Z is never scaled by originSign; only X and Y mirror.
        card3D.setTransZ(originStart.getZ() + originDiff.getZ() * frac);
        card3D.setRotate(rotationStart, rotationDiff, frac);
    }

    /**
     * The location is updated before stats and the face are reset. Rearrange handlers are cleared
     * before the card joins the end list and the zone is updated.
     */
    private void onAnimationFinished() {
        card3D.getCardIndex().setLocation(zoneEnd.getZoneLocation());

        if (card3D.getCardIndex().getIndexedInstance() != null &&
                !(GameConst.CardLocation.isSIGNI(zoneStart.getZoneLocation()) && GameConst.CardLocation.isSIGNI(zoneEnd.getZoneLocation()))) {
            // Stats are reset on every move except SIGNI to SIGNI.
            card3D.getCardIndex().getIndexedInstance().resetStats();
        }

        card3D.getCardIndex().setCardFace(CardConst.CardFace.FRONT);

        // If the card is being moved to a public zone, then mark it as having been revealed to both players.
        if (GameConst.CardLocation.isPublic(zoneEnd.getZoneLocation())) {
            card3D.getCardIndex().markAsKnownByBothPlayers(true);
        }

        // Hide card again in a neutral perspective game
        if (Game.getCurrentGame().isNeutralPerspectiveGame() && card3D.getCardIndex().getIndexedInstance() == null &&
                !GameConst.CardLocation.isPublic(zoneEnd.getZoneLocation()) &&
                !GameConst.CardLocation.isPlayerPrivate(zoneEnd.getZoneLocation())) {
            card3D.hidePrivate();
        }

        zoneStart.setOnRearrangeAnimationInterpolate(null);
        zoneEnd.setOnRearrangeAnimationInterpolate(null);
        // The card is inserted at the same addPosition used for the prepared index and rearrange.
        zoneEnd.addCardToZoneList(card3D, addPosition);

        // Roll out remaining card z-depths and roll in any zone animations.
        zoneEnd.updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED);

        zoneStart.onRearrangeAnimationFinished();
        zoneEnd.onRearrangeAnimationFinished();
    }
}
