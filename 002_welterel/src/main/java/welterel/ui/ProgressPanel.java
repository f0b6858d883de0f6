/*
 * Builds the right-hand progress column: a disabled update button, four per-task progress bars,
 * and a taller overall bar with a count drawn on top. Every width follows the panel's width
 * through bindings. A task bar counts as free while its lock flag is false. The overall count
 * advances one step per incrementOverallProgress call, after updateOverallProgress has stored the
 * total.
 */
package welterel.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Handles displays of progress
 */
public class ProgressPanel extends VBox {
    private final Button buttonUpdate = new Button("Update");
    private final List<LockableProgressBar> bars = new ArrayList<>();
    private final ProgressBar overallProgressBar = new ProgressBar(0);
    private final Text textOverallProgress;
    private int completedOperations;
    private int totalOperations;

    public ProgressPanel() {
        setPadding(new Insets(5));
        setSpacing(10);

        buttonUpdate.setDisable(true);
        buttonUpdate.prefWidthProperty().bind(widthProperty());
        getChildren().add(buttonUpdate);

        for (int i = 0; i < 4; i++) {
            LockableProgressBar bar = new LockableProgressBar();
            bar.prefWidthProperty().bind(widthProperty());

            bars.add(bar);
            getChildren().add(bar);
        }

        StackPane panelOverallProgress = new StackPane();
        textOverallProgress = new Text("0 / 0");
        textOverallProgress.setFont(Font.font("sans-serif", FontWeight.BOLD, 20));
        overallProgressBar.setMinHeight(40);
        overallProgressBar.setStyle("-fx-accent: limegreen;");
        overallProgressBar.prefWidthProperty().bind(widthProperty());
        // The text is added after the bar, so the StackPane draws it on top.
        panelOverallProgress.getChildren().addAll(overallProgressBar, textOverallProgress);

        VBox.setVgrow(panelOverallProgress, Priority.ALWAYS);
        getChildren().add(panelOverallProgress);
    }

    /**
     * Must run before incrementOverallProgress, which divides by the total stored here.
     */
    public void updateOverallProgress(int numCompleted, int numTotal) {
        textOverallProgress.setText(numCompleted + " / " + numTotal);

        completedOperations = 0;
        totalOperations = numTotal;
    }

    public void incrementOverallProgress() {
        // Pre-increments, so with a total of 4 the third call shows "3 / 4" and fills the bar to
        // 0.75.
        textOverallProgress.setText(++completedOperations + " / " + totalOperations);
        overallProgressBar.setProgress((double) completedOperations / totalOperations);
    }

    public Button getUpdateButton() {
        return buttonUpdate;
    }

    public void prepareProgressBars() {
        // A progress of -1 puts JavaFX bars into indeterminate mode.
        bars.forEach(bar -> bar.setProgress(-1));
    }

    public void stopProgressBars() {
        bars.forEach(bar -> bar.setProgress(0));
    }

    /**
     * Returns the first bar whose lock flag is false, or null when all four are locked. Only this
     * search holds the panel's monitor; setLocked does not.
     */
    public synchronized LockableProgressBar getNextFreeProgressBar() {
        return bars.stream().filter(bar -> !bar.isLocked()).findFirst().orElse(null);
    }

    public static class LockableProgressBar extends ProgressBar {
        private boolean isLocked;

        public LockableProgressBar() {
            super(0);
        }

        public void setLocked(boolean set) {
            isLocked = set;
        }

        public boolean isLocked() {
            return isLocked;
        }
    }
}
