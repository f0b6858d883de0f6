/*
 * Assembles the window's root layout. The header holds a status line on the left and the bracketed
 * version in grey on the right; the operation list sits on the left and the progress panel in the
 * centre. The status line runs an animated thinking effect from when the root joins a scene until
 * updateHeaderText replaces the text.
 */
package welterel.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import welterel.animations.AnimationUITextThinking;
import welterel.ui.operations.OperationList;

/**
 * Handles UI displays
 */
public class UI {
    private final BorderPane root = new BorderPane();
    private final Text textHeader = new Text();
    private final Text textVersion = new Text();
    private AnimationUITextThinking aniThink;
    private final OperationList opList = new OperationList();
    private final ProgressPanel progressPanel = new ProgressPanel();

    public UI() {
        root.setPadding(new Insets(10));

        StackPane header = new StackPane();
        // Must be created before the first updateHeaderText call, since that method stops this
        // animation.
        aniThink = new AnimationUITextThinking(textHeader);
        updateHeaderText("Gathering update information...");
        // The dots move from the moment the header is shown until the header text changes.
        root.sceneProperty().addListener((_, _, scene) -> {
            // The listener also fires with null when the root leaves a scene, and that case is
            // ignored.
            if (scene != null) {
                aniThink.play();
            }
        });
        textHeader.setFont(Font.font("Verdana", FontWeight.BOLD, 16));
        updateVersionText("?");
        // Copies the header font, so it must follow the setFont call above.
        textVersion.setFont(textHeader.getFont());
        textVersion.setFill(Color.GREY);
        header.getChildren().addAll(textHeader, textVersion);
        StackPane.setAlignment(textHeader, Pos.CENTER_LEFT);
        StackPane.setAlignment(textVersion, Pos.CENTER_RIGHT);

        root.setTop(header);
        root.setLeft(opList);
        root.setCenter(progressPanel);

        opList.setPrefWidth(420);
        progressPanel.setPrefWidth(260);

        BorderPane.setMargin(opList, new Insets(10, 0, 0, 0));
        BorderPane.setMargin(progressPanel, new Insets(10, 0, 0, 0));
    }

    public void updateHeaderText(String text) {
        aniThink.stop();
        textHeader.setText(text);
    }

    public void updateVersionText(String version) {
        // For example, "1.2" is shown as "[1.2]".
        textVersion.setText("[" + version + "]");
    }

    public OperationList getOperationList() {
        return opList;
    }

    public ProgressPanel getProgressPanel() {
        return progressPanel;
    }

    public BorderPane getRoot() {
        return root;
    }
}
