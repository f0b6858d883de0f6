/*
 * Builds the left-edge replay panel from a vertical speed slider, an action counter, a
 * fast-forward toggle, a step-mode toggle and play/pause and stop buttons, all acting on the
 * current game's action queue and speed controller. adjustGameSpeed turns slider values into a
 * speed multiplier, and fast-forward overrides that with 0.01 until it is unchecked.
 * setCurrentOrder is called with each new order to refresh the counter and, in step mode, to call
 * togglePause again. The play/pause, fast-forward and stop handlers do nothing once a win screen
 * exists.
 */
package open.batoru.game.overlay;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class OverlayReplayControls {
    private static final double ANI_SPEED_MIN = 0.1;
    private static final double ANI_SPEED_MAX = 1.0;

    private final StackPane node = new StackPane();
    private final Text textActionCounter;
    private final CheckBox checkBoxFastForwardMode;
    private final CheckBox checkBoxStepMode;
    private final int finalOrder;

    public OverlayReplayControls(int finalOrder) {
        this.finalOrder = finalOrder;

        StackPane.setAlignment(node, Pos.CENTER_LEFT);
        node.setMaxWidth(75.0);
        // With pickOnBounds off on the node and the box, clicks on their empty area fall through
        // to what lies beneath, and only the controls themselves take input.
        node.setPickOnBounds(false);

        VBox boxControls = new VBox();
        boxControls.setAlignment(Pos.CENTER_LEFT);
        boxControls.setSpacing(10.0);
        boxControls.setPickOnBounds(false);

        // The start value is clamped to [0.1, 1.0]: an animation speed of 0.3 gives 0.8, while a
        // speed of 0 gives a raw 1.1 that is cut to 1.0.
        Slider sliderGameSpeed = new Slider(
                ANI_SPEED_MIN, ANI_SPEED_MAX,
                Math.max(
                        ANI_SPEED_MIN,
                        Math.min(
                                ANI_SPEED_MAX,
                                // The slider is inverted: a higher value means a faster game
                                1.1 - Main.getSettings().getAnimationSpeed()
                        )
                )
        );
        sliderGameSpeed.setShowTickLabels(true);
        sliderGameSpeed.setShowTickMarks(true);
        sliderGameSpeed.setSnapToTicks(true);
        // A major unit of (1.0 - 0.1) / 2 = 0.45 with 8 minor ticks between majors puts a tick
        // every 0.05, so snapping limits values to 0.1, 0.15 and so on up to 1.0.
        sliderGameSpeed.setMinorTickCount(8);
        sliderGameSpeed.setMajorTickUnit((float) ((ANI_SPEED_MAX - ANI_SPEED_MIN) / 2.0));
        sliderGameSpeed.setMinHeight(400.0); // Reserve more space in general
        sliderGameSpeed.setOrientation(Orientation.VERTICAL);
        sliderGameSpeed.setLabelFormatter(new StringConverter<>() {
            @Override
            public String toString(Double aDouble) {
                // Only the two end ticks get a label, and every other tick shows an empty string.
                return aDouble == ANI_SPEED_MIN ? LanguageParser.getString("UI_SETTINGS_SPEED_SLOWER")
                        : aDouble == ANI_SPEED_MAX ? LanguageParser.getString("UI_SETTINGS_SPEED_FASTER") : "";
            }

            @Override
            public Double fromString(String s) {
                return null;
            }
        });
        // Each slider change is applied at once through adjustGameSpeed.
        sliderGameSpeed.valueProperty().addListener((observable, oldValue, newValue) -> adjustGameSpeed(newValue.doubleValue()));

        textActionCounter = new Text("0 / " + finalOrder);
        textActionCounter.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12.0));
        textActionCounter.setFill(Color.WHITE);

        checkBoxFastForwardMode = new CheckBox("⏩");
        checkBoxFastForwardMode.setTextFill(Color.WHITE);

        checkBoxStepMode = new CheckBox(LanguageParser.getString("UI_REPLAY_STEP_MODE"));
        checkBoxStepMode.setTextFill(Color.WHITE);

        Button buttonPlayPause = OverlayGameControls.createButton("⏸");
        buttonPlayPause.setOnAction(event -> {
            if (UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null) return;

            Game.getCurrentGame().getActionQueue().togglePause();

            // In step mode the label keeps what the step checkbox set, so only the pause state
            // changes.
            if (!checkBoxStepMode.isSelected()) {
                buttonPlayPause.setText(buttonPlayPause.getText().equals("⏸") ? "⏵" : "⏸");
            }
        });

        // Selecting step mode shows ⏭, and clearing it shows ⏵ whatever the pause state was.
        checkBoxStepMode.setOnAction(event -> buttonPlayPause.setText(checkBoxStepMode.isSelected() ? "⏭" : "⏵"));
        checkBoxFastForwardMode.setOnAction(event -> {
            if (UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null) return;

            if (checkBoxFastForwardMode.isSelected()) {
                sliderGameSpeed.setDisable(true);
                // The slider is disabled so that its listener cannot overwrite the 0.01 multiplier
                // while fast-forward is on.
                Game.getCurrentGame().getGameSpeedController().setMultiplier(0.01);
            } else {
                // If the button reads ⏸, firing it runs the play/pause handler, which calls
                // togglePause and, outside step mode, switches the label to ⏵.
                if (buttonPlayPause.getText().equals("⏸")) buttonPlayPause.fire();

                sliderGameSpeed.setDisable(false);
                // Restores the multiplier from the slider's current value, so 0.8 gives 0.3.
                adjustGameSpeed(sliderGameSpeed.getValue());
            }
        });

        Button buttonStop = OverlayGameControls.createButton("⏹");
        buttonStop.setOnAction(event -> {
            if (UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null) return;

            // Stop only once the currently running task has ended
            buttonPlayPause.setDisable(true);
            // Disabling both buttons keeps a second stop request from registering another
            // end-of-task callback.
            buttonStop.setDisable(true);
            Game.getCurrentGame().getActionQueue().setOnNextTaskEnd(() -> {
                Game.getCurrentGame().getActionQueue().stop();
                // Close the game on the FX application thread
                Platform.runLater(() -> UI.getTabGame().closeGame(false));
            });
        });

        boxControls.getChildren().addAll(checkBoxFastForwardMode, sliderGameSpeed, textActionCounter, checkBoxStepMode, buttonPlayPause,
                buttonStop);

        node.getChildren().add(boxControls);
    }

    /**
     * Maps a slider value back to a multiplier as 1.1 minus that value: 1.0 gives 0.1 and 0.1
     * gives 1.0.
     */
    private void adjustGameSpeed(double newValue) {
        Game.getCurrentGame().getGameSpeedController().setMultiplier(1.1 - newValue);
    }

    /**
     * Updates the counter, so order 12 of 40 shows "12 / 40". With step mode on it also calls
     * togglePause, so the queue's pause state flips at each new order as well as at each ⏭ press.
     */
    public void setCurrentOrder(int orderId) {
        textActionCounter.setText(orderId + " / " + finalOrder);
        if (checkBoxStepMode.isSelected()) Game.getCurrentGame().getActionQueue().togglePause();
    }

    public StackPane getNode() {
        return node;
    }
}
