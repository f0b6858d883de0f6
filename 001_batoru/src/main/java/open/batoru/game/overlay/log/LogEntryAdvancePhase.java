package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.gameplay.GameConst;
import open.batoru.parsers.LanguageParser;

/**
 * Compact entry showing only the phase label. The 1-pixel padding and 10-point font keep it
 * smaller than turn entries.
 */
public class LogEntryAdvancePhase
extends LogEntry
{
	/**
	 * Creates a new log entry dialog for notifying about a game phase change.
	 * 
	 * @param phase GamePhase used to display log entry text.
	 */
	public LogEntryAdvancePhase(GameConst.GamePhase phase)
	{
		// No background is set, so the entry only shows the border from LogEntry.
		setPadding(new Insets(1));
		
		// Create the text used for phase description:
		Text text = new Text(phase.getLongLabel());
		text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
		text.setFill(Color.WHITE);
		text.setFontSmoothingType(FontSmoothingType.LCD);
		getChildren().addAll(text);
	}
}
