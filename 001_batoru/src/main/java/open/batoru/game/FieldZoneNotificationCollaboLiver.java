/*
 * Shows a notification plane with a bell icon and a red circle holding a number, placed tilted
 * above and to the left of its anchor and ignoring the mouse. Setting a value updates the number
 * and shakes the bell with an 800 ms timeline that rotates it to -30, 0, 30 and back to 0. A value
 * of zero hides the circle at once and hides the whole plane only when the shake ends. The flipped
 * setup turns and shifts the plane for the opposite side of the field.
 */
package open.batoru.game;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;

public class FieldZoneNotificationCollaboLiver extends Plane {
    private final Plane iconBell;
    private final Group3D nodeCircleNumbers;
    private final FieldZoneNumbers numbers;

    public FieldZoneNotificationCollaboLiver() {
        super(111, 117, new Image("file:images/textures/gfx/vtuber/notification.png"));
        setRotateX(60);
        setTransX(-150);
        setTransY(-170);
        setTransZ(-80);

        iconBell = new Plane(43, new Image("file:images/textures/gfx/vtuber/bell.png"));
        iconBell.setTransY(-20);
        iconBell.setTransZ(-2);

        getChildren().add(iconBell);

        nodeCircleNumbers = new Group3D();
        // The circle has a radius of 24, and the outlined numbers inside it are drawn at half
        // scale.
        Circle circleNumbers = new Circle(24, Color.RED);
        nodeCircleNumbers.getChildren().add(circleNumbers);
        nodeCircleNumbers.setTransY(-55);
        nodeCircleNumbers.setTransX(50);
        nodeCircleNumbers.setTransZ(-2);

        getChildren().add(nodeCircleNumbers);

        numbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.OUTLINE);
        numbers.setScale(0.5);
        numbers.setTransZ(-2);
        nodeCircleNumbers.getChildren().add(numbers);

        setMouseTransparent(true);
    }

    public void setAsFlipped() {
        setRotateX(30);
        setRotateZ(180);
        // These shifts are relative to the current position, so each call moves the plane another
        // 85 and 35 units.
        setTransX(getTransX() + 85);
        setTransY(getTransY() + 35);
    }

    public void setValue(int value) {
        numbers.setValue(value);

        // Play bell shaking animation
        Timeline t = new Timeline(
                new KeyFrame(Duration.millis(200), new KeyValue(iconBell.getRender().rotateProperty(), -30)),
                new KeyFrame(Duration.millis(400), new KeyValue(iconBell.getRender().rotateProperty(), 0)),
                new KeyFrame(Duration.millis(600), new KeyValue(iconBell.getRender().rotateProperty(), 30)),
                new KeyFrame(Duration.millis(800), new KeyValue(iconBell.getRender().rotateProperty(), 0)));
        t.setAutoReverse(true);
        t.setCycleCount(1);
        // Hiding the plane waits for the timeline to finish, so the bell still visibly rings
        // before the notification disappears.
        if (value == 0) {
            nodeCircleNumbers.setVisible(false);
            t.setOnFinished(e -> {
                setVisible(false);
            });
        }
        t.play();
    }
}
