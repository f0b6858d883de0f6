/*
 * Shifts a card sideways and its ener group vertically over 100 ms when an ener color is chosen or
 * undone. A forward move tints the card face with that color; a backward move resets it to white.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.paint.Color;

import open.batoru.data.CardConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.EnerColor;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationEnerColorSelect extends TrackableAnimation {

    private static final int DURATION = 100;
    private static final double COLOR_BRIGHTNESS = 0.815;
    private final double startX;
    private final double groupStartY;
    private final double distance;
    private final Card3D card3D;
    private final EnerColor enerColor;
    private final boolean forward;

    public AnimationEnerColorSelect(Card3D card3D, EnerColor enerColor, boolean forward) {
        super();

        setStaticCycleDuration(DURATION);
        // Linger.
        setInterpolator(Interpolator.EASE_OUT);

        // The distance is half the group's color size, negated when not forward; a size of 40
        // gives 20 forward and −20 back.
        distance = enerColor.getSourceEnerGroup().getEnerColorSize() / (forward ? 2 : -2);
        this.card3D = card3D;
        this.enerColor = enerColor;
        this.forward = forward;
        // Start positions are taken when the animation is built, not when play runs.
        this.startX = card3D.getTransX();
        groupStartY = enerColor.getSourceEnerGroup().getTransY();
    }

    @Override
    public void play() {
        card3D.getCardMeshFace().getMaterial().setDiffuseColor(forward ?
                CardConst.CardColor.utilCardColorToJavaFXColor(enerColor.getColor(), 1, COLOR_BRIGHTNESS) : Color.WHITE);
        super.play();
    }

    @Override
    protected void interpolate(double frac) {
        // With a distance of 20, at frac 1 the card's X has dropped by 20 and the group's Y has
        // risen by 20.
        card3D.setTransX(startX - distance * frac);
        enerColor.getSourceEnerGroup().setTransY(groupStartY + distance * frac);
    }
}
