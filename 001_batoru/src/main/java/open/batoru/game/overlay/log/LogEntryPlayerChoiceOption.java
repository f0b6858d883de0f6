/*
 * Builds a game-log row recording that a player picked a choice option. The row is tinted
 * translucent green when the current game's own player role made the choice and translucent red
 * otherwise. It then shows a pointing icon with the player's name and a localized phrase, followed
 * by the chosen option in a khaki box. All of this is set up in the constructor.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

/**
 * A {@code LogEntry} that reflects that a player selected a specific choice option.
 */
public class LogEntryPlayerChoiceOption extends LogEntry {

    /**
     * Create the node.
     *
     * @param rolePlayer the player that made the selection
     * @param option the selected option
     */
    public LogEntryPlayerChoiceOption(Game.GamePlayerRole rolePlayer, String option) {
        // Five pixels on every side keep the content clear of the tinted background's edges.
        setPadding(new Insets(5));

        // Entry colors
        if (rolePlayer == Game.getCurrentGame().getPlayerRole())
            setBackground(new Background(new BackgroundFill(Color.rgb(0, 255, 0, 0.25), null, null)));
        else
            setBackground(new Background(new BackgroundFill(Color.rgb(255, 0, 0, 0.25), null, null)));

        // Player name
        String username = Game.getCurrentGame().getRoom().getPlayerData(rolePlayer).getPlayerName();

        // The message and the option box sit side by side, vertically centered on the left.
        HBox content = new HBox();
        content.setAlignment(Pos.CENTER_LEFT);
        content.setSpacing(5);

        // Message text
        Text textChoice = new Text("\uD83D\uDC49 "+username+" "+LanguageParser.getString("UI_GAME_LOG_PLAYER_CHOICE"));
        // The message uses size 12 bold, while the option below uses 14, so the option stands out.
        textChoice.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
        textChoice.setFill(Color.KHAKI);
        textChoice.setFontSmoothingType(FontSmoothingType.LCD);

        // Message container
        StackPane containerOption = new StackPane();
        // The option box gets more horizontal padding (10) than vertical (5), giving a label-like
        // shape.
        containerOption.setPadding(new Insets(5, 10, 5, 10));
        containerOption.setBackground(UIConst.Style.BACKGROUND_KHAKI);

        // Option text
        Text textOption = new Text(option);
        textOption.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
        containerOption.getChildren().add(textOption);

        // Assemble all parts
        content.getChildren().addAll(textChoice, containerOption);
        // The row's only added child is the assembled line, placed over the background set above.
        getChildren().add(content);
    }
}
