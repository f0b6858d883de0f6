package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.parsers.LanguageParser;

/**
 * Turn separator entry. It needs a current game whose room has player data for the given role.
 */
public class LogEntryAdvanceTurn
extends LogEntry
{
	/**
	 * Creates a new log entry dialog for notifying about the current player.
	 * 
	 * @param rolePlayer GamePlayerRole of the player in current turn.
	 * @param turnCount number of the current turn.
	 */
	public LogEntryAdvanceTurn(Game.GamePlayerRole rolePlayer, int turnCount)
	{
		// Green background for the local player's turn and red for the opponent's, the same
		// colours as the ability entry gradients.
		setPadding(new Insets(5));
		
		// Set a background signaling turn change according to player:
		if(rolePlayer == Game.getCurrentGame().getPlayerRole())
			setBackground(new Background(new BackgroundFill(Color.rgb(0, 255, 0, 0.25), null, null)));
		else
			setBackground(new Background(new BackgroundFill(Color.rgb(255, 0, 0, 0.25), null, null)));
		
		// Create the text used for turn change description:
		String username = Game.getCurrentGame().getRoom().getPlayerData(rolePlayer).getPlayerName();
		// No space is inserted between the player name and the localized turn text.
		Text text = new Text("\u25C0\u25C0\u25C0\u25C0\u25C0 " + username + LanguageParser.getString("UI_GAME_LOG_TURN") +
				" \u25B6\u25B6\u25B6\u25B6\u25B6");
		text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
		text.setFill(Color.KHAKI);
		text.setFontSmoothingType(FontSmoothingType.LCD);
		
		// Create text used to represent turn number:
		Text textTurnCount = new Text("\u231b " + turnCount);
		textTurnCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
		textTurnCount.setFill(Color.WHITE);
		textTurnCount.setFontSmoothingType(FontSmoothingType.LCD);
		// The turn counter sits at the right edge while the main text stays centred by the
		// StackPane default.
		StackPane.setAlignment(textTurnCount, Pos.CENTER_RIGHT);
		
		getChildren().addAll(text, textTurnCount);
	}
}
