package open.batoru.game;

import java.util.List;

import javafx.animation.Animation;
import javafx.scene.Node;

import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationSpinnerRotate;
import open.batoru.game.animations.AnimationSpinnerRotateCustom;

/**
 * Nodes circling over a zone, such as the LRIG coins. The spin nodes are this group's children,
 * and the rotate animation positions them.
 */
public class FieldZoneSpinner extends Group3D {

    private static final int COIN_ORBIT_TIME = 12000;
    private static final int COIN_ORBIT_RADIUS = 210;

    private AnimationSpinnerRotate aniRotate;

    /**
     * The LRIG coin spinner: coins orbit the LRIG card above the field.
     */
    public FieldZoneSpinner(double x, double y) {
        setTranslate(x, y);
        setRotateAnimation(new AnimationSpinnerRotateCustom(COIN_ORBIT_TIME, COIN_ORBIT_RADIUS, FieldConst.FIELD_ZONE_LRIG_COIN_ZOFFSET));
    }

    public FieldZoneSpinner(Zone zone, Group3D... spinNodes) {
        setTranslate(zone.getNode());
        getChildren().addAll(spinNodes);
    }

    public void setRotateAnimation(AnimationSpinnerRotate aniRotate) {
        this.aniRotate = aniRotate;
        aniRotate.setSpinner(this);
    }

    public void startRotation() {
        if (aniRotate.getStatus() != Animation.Status.RUNNING) {
            aniRotate.play();
        }
    }

    public void stopAnimations() {
        aniRotate.stop();
    }

    public List<Node> getListSpinNodes() {
        return getChildren();
    }

    public void addSpinNode(Group3D node) {
        getChildren().add(node);
        // The animation sizes its per-node data when handed the spinner, so hand it over again.
        aniRotate.setSpinner(this);
    }

    public void removeSpinNode() {
        if (!getChildren().isEmpty()) {
            getChildren().removeLast();
            aniRotate.setSpinner(this);
        }
    }

    /**
     * Spaces the nodes evenly again by running the rotation, which stops once no node is left.
     */
    public void playRearrangeAnimation() {
        if (getChildren().isEmpty()) {
            stopAnimations();
        } else {
            startRotation();
        }
    }

}
