/*
 * Moves a single white rectangle over whichever zone of one player field is highlighted. The
 * rectangle's opacity pulses between 0 and 0.25 over 500 ms, back and forth, without end.
 * Installing it sizes the rectangle to the zone, places it half a unit in front of the zone, and
 * reinserts this group into the field's children next to the zone or the magic box lid. It then
 * registers the fade with the animation tracker and plays it, and uninstalling hides the rectangle
 * and stops the fade.
 */
package open.batoru.game;

import java.util.Optional;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.MagicBoxLid;
import open.batoru.game.animations.tracker.AnimationTracker;

/**
 * Used for highlighting a zone only one at a time.
 */
public class FieldZoneHighlighter extends Group3D {
    private final PlayerField field;
    private final Rectangle rectangle = new Rectangle();
    private final FadeTransition ft = new FadeTransition();

    public FieldZoneHighlighter(PlayerField field) {
        this.field = field;

        rectangle.setFill(Color.WHITE);
        rectangle.setMouseTransparent(true);
        rectangle.setVisible(false);

        ft.setDuration(Duration.millis(500));
        ft.setNode(rectangle);
        ft.setFromValue(0);
        ft.setToValue(0.25);
        ft.setCycleCount(Animation.INDEFINITE);
        ft.setAutoReverse(true);

        this.getChildren().add(rectangle);
    }

    public void install(FieldZone zone) {
        // A zone that is already highlighted is uninstalled first, so only one zone is ever
        // highlighted.
        if (rectangle.isVisible()) {
            uninstall();
        }

        rectangle.setWidth(zone.getWidth());
        rectangle.setHeight(zone.getHeight());

        // The zone's translation is treated as its center, so half the size is subtracted. A zone
        // 100 wide at X 300 puts the rectangle's edge at 250.
        setTransX(zone.getNode().getTransX() - zone.getWidth() * 0.5);
        setTransY(zone.getNode().getTransY() - zone.getHeight() * 0.5);
        setTransZ(zone.getNode().getTransZ() - 0.5);

        // Removing this group first keeps it from being added twice and keeps its old slot from
        // shifting the indexes computed next.
        field.getChildren().remove(this);
        // Insert right after the zone, or after the magic box lid if there is one.
        Optional<Node> magicBoxLid = field.getChildren().stream().filter(node -> node instanceof MagicBoxLid).findFirst();
        if (magicBoxLid.isEmpty()) {
            field.getChildren().add(field.getChildren().indexOf(zone.getNode()) + 1, this);
        } else {
            field.getChildren().add(field.getChildren().indexOf(magicBoxLid.get()) + 2, this);
        }
        rectangle.setVisible(true);

        // The tracker registration is paired with the removal in uninstall.
        AnimationTracker.addRunningAnimation(ft);
        ft.play();
    }

    public void uninstall() {
        rectangle.setVisible(false);

        AnimationTracker.removeRunningAnimation(ft);
        ft.stop();
    }
}
