/*
 * Slides paid ener cards to the left over 500 ms, together with any substitute cards that stand in
 * for payment. play samples one starting X from a paid card that is still in the ener location.
 * interpolate then moves every paid card still in ener by the same offset from that X. No finish
 * handler is set here.
 */
package open.batoru.game.animations;

import java.util.List;

import javafx.animation.Interpolator;

import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionEnerPay;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationCardPayEner extends TrackableAnimation {

    private final List<ActionEnerPay.PaidEnerData> paidEnerData;
    private final List<Card3DSubstitute> listEnerSubstitutes;
    private double startX;

    private static final int DURATION = 500;
    private static final int DISTANCE = 1300;

    public AnimationCardPayEner(List<ActionEnerPay.PaidEnerData> paidEnerData, List<Card3DSubstitute> listEnerSubstitutes) {
        super();

        setCycleDuration(DURATION);
        this.setInterpolator(Interpolator.LINEAR);

        this.paidEnerData = paidEnerData;
        this.listEnerSubstitutes = listEnerSubstitutes;
    }

    @Override
    public void play() {
        // Only one card's X is read, so all moved cards share one start X; if none is in ener,
        // startX stays 0.
        paidEnerData.stream()
                .filter(enerData -> enerData.cardIndex().getLocation() == GameConst.CardLocation.ENER)
                .findAny().ifPresent(enerData -> startX = enerData.cardIndex().getSourceCard3D().getTransX());

        super.play();
    }

    @Override
    protected void interpolate(double frac) {
        for (ActionEnerPay.PaidEnerData enerData : paidEnerData) {
            // Actually paying the ener
            if (enerData.cardIndex().getLocation() != GameConst.CardLocation.ENER) continue;
            // A card with startX 200 is at 200 − 650 = −450 at frac 0.5.
            enerData.cardIndex().getSourceCard3D().setTransX(startX - DISTANCE * frac);
        }
        if (listEnerSubstitutes != null) {
            // Simulated paying ener
            for (Card3D card3D : listEnerSubstitutes) {
                // Substitutes move from X 0 whatever their current position; a null list skips
                // this step.
                card3D.setTransX(-DISTANCE * frac);
            }
        }
    }
}
