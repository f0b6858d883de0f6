/*
 * Builds a one-line log row saying a player was damaged, with the player's name read from the
 * current game's room data.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.data.ability.events.EventDamage;
import open.batoru.parsers.LanguageParser;

public class LogEntryDamage extends LogEntry
{
	public LogEntryDamage(EventDamage event)
	{
		setPadding(new Insets(5d));
		setAlignment(Pos.CENTER_LEFT);
		// Red tint when the damaged player is the local player, green when it is the opponent.
		if (event.getPlayer() == Game.getCurrentGame().getPlayerRole()) {
			setBackground(new Background(new BackgroundFill(Color.rgb(255, 0, 0, 0.25d), null, null)));
		} else {
			setBackground(new Background(new BackgroundFill(Color.rgb(0, 255, 0, 0.25d), null, null)));
		}

		String username = Game.getCurrentGame().getRoom().getPlayerData(event.getPlayer()).getPlayerName();

		// The explosion glyph prefixes the name; the rest of the sentence comes from the language
		// strings.
		Text text = new Text("💥 " + username + " " + LanguageParser.getString("UI_GAME_LOG_PLAYER_DAMAGED"));
		text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12d));
		text.setFill(Color.KHAKI);
		text.setFontSmoothingType(FontSmoothingType.LCD);
		getChildren().add(text);
	}
}
