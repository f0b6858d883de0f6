/*
 * Builds a log row showing which modes a player chose from a modal ability, as circled numbers
 * after the player's name. The background is green for the local player and red for the opponent,
 * the reverse of LogEntryDamage.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.parsers.LanguageParser;

public class LogEntryPlayerChoiceModes extends LogEntry
{
	public LogEntryPlayerChoiceModes(Game.GamePlayerRole rolePlayer, int bitsModes, ModalChoiceRepeatTracker choiceRepeatTracker)
	{
		setPadding(new Insets(5d));
		if (rolePlayer == Game.getCurrentGame().getPlayerRole()) {
			setBackground(new Background(new BackgroundFill(Color.rgb(0, 255, 0, 0.25d), null, null)));
		} else {
			setBackground(new Background(new BackgroundFill(Color.rgb(255, 0, 0, 0.25d), null, null)));
		}

		String username = Game.getCurrentGame().getRoom().getPlayerData(rolePlayer).getPlayerName();
		HBox content = new HBox();
		content.setAlignment(Pos.CENTER_LEFT);
		content.setSpacing(5d);

		Text textChoice = new Text("👉 " + username + " " + LanguageParser.getString("UI_GAME_LOG_PLAYER_CHOICE"));
		textChoice.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12d));
		textChoice.setFill(Color.KHAKI);
		textChoice.setFontSmoothingType(FontSmoothingType.LCD);
		content.getChildren().add(textChoice);
		// Set option icons
		for (int i = 1; i <= bitsModes; i <<= 1) {
			if ((bitsModes & i) != 0) {
				// A null tracker counts as no repeats, so each chosen mode appears once.
				int repeats = choiceRepeatTracker == null ? 0 : choiceRepeatTracker.getChoiceRepeats(Integer.numberOfTrailingZeros(i));
				for (int ii = 0; ii < 1 + repeats; ++ii) {
					Text text = new Text(String.valueOf(Character.toChars('❶' + Integer.numberOfTrailingZeros(i))));
					text.setFont(Font.font(20d));
					text.setFill(Color.KHAKI);
					content.getChildren().add(text);
				}
			}
		}
		getChildren().add(content);
	}
}
