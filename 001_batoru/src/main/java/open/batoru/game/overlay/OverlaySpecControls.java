/*
 * Builds a column on the right side, 75 px in from the right edge, that shows how many spectators
 * are watching. It adds a close button only when the current game's fake receiver is a
 * SpecFakeGameReceiver. The count text stays empty until setSpecCount is first called.
 */
package open.batoru.game.overlay;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.core.Game;
import open.batoru.networking.SpecFakeGameReceiver;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class OverlaySpecControls {

    private final StackPane node = new StackPane();
    private final Text textSpecCount;

    public OverlaySpecControls() {
        StackPane.setAlignment(node, Pos.CENTER_RIGHT);
        StackPane.setMargin(node, new Insets(0, 75.0, 0, 0));
        node.setMaxWidth(75.0);
        // With pickOnBounds off, clicks on the column's empty area pass through to the nodes
        // below.
        node.setPickOnBounds(false);

        VBox container = new VBox();
        container.setAlignment(Pos.TOP_CENTER);
        container.setSpacing(5.0);
        container.setPickOnBounds(false);

        textSpecCount = new Text();
        textSpecCount.setTextAlignment(TextAlignment.CENTER);
        textSpecCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14.0));
        textSpecCount.setFill(Color.KHAKI);
        textSpecCount.setFontSmoothingType(FontSmoothingType.LCD);

        container.getChildren().add(textSpecCount);

        // Spectators get a button to leave the game
        if (Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver) {
            Button buttonClose = OverlayGameControls.createButton("✖");
            buttonClose.setOnAction(event -> UI.getTabGame().closeGame(false));

            container.getChildren().add(buttonClose);
        }

        node.getChildren().add(container);
    }

    /**
     * Rewrites the text as the localized heading, a line break, a symbol and the count, so a count
     * of 3 puts the symbol and 3 on the second line.
     */
    public void setSpecCount(int count) {
        textSpecCount.setText(LanguageParser.getString("UI_GAME_INFO_SPEC") + "\n" + "\uD83D\uDC41" + " " + count);
    }

    public StackPane getNode() {
        return node;
    }
}
