package welterel.animations;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Cycles the trailing dots of a text ("", ".", "..", "...") while something is being worked on.
 */
public class AnimationUITextThinking {
    private final Text text;
    private Timeline timeline;

    public AnimationUITextThinking(Text text) {
        this.text = text;
    }

    /**
     * Starts from the text as it stands, without its trailing dots. Call on the FX thread.
     */
    public void play() {
        String base = text.getText().replaceAll("\\.+$", "");
        timeline = new Timeline(new KeyFrame(Duration.millis(400), _ -> {
            int dots = (text.getText().length() - base.length() + 1) % 4;
            text.setText(base + ".".repeat(dots));
        }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    public void stop() {
        if (timeline != null) {
            timeline.stop();
        }
    }
}
