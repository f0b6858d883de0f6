/*
 * Builds a log row for a player gaining or paying coins: a two-layer gradient background, a line
 * naming the player with gain or pay text, and one coin icon per coin. The first gradient depends
 * on whether the event's player is the local player, the second on whether coins were gained.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.data.ability.events.EventCoin;
import open.batoru.parsers.LanguageParser;

public class LogEntryCoin extends LogEntry
{
	public LogEntryCoin(EventCoin event)
	{
		setAlignment(Pos.CENTER_LEFT);
		// Background
		StackPane backgrounds = new StackPane();
		backgrounds.getChildren().add(createGradientBackground(true, Game.getCurrentGame().getPlayerRole() == event.getPlayer()));
		backgrounds.getChildren().add(createGradientBackground(false, event.getGainedCoins() > 0));
		getChildren().add(backgrounds);

		String username = Game.getCurrentGame().getRoom().getPlayerData(event.getPlayer()).getPlayerName();

		int coins = event.getGainedCoins();
		// A count of zero or less is worded as a payment.
		Text text = new Text(username + " " + LanguageParser.getString(coins > 0 ? "UI_GAME_LOG_COIN_GAIN" : "UI_GAME_LOG_COIN_PAY"));
		text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12d));
		text.setFill(Color.KHAKI);
		text.setFontSmoothingType(FontSmoothingType.LCD);

		HBox containerIcons = new HBox();
		containerIcons.setPadding(new Insets(5d));
		containerIcons.setAlignment(Pos.CENTER_LEFT);
		containerIcons.setSpacing(5d);
		containerIcons.getChildren().add(text);
		// Icons use the absolute count, so -2 coins shows the pay text followed by two coin icons.
		for (int i = 0; i < Math.abs(coins); ++i) {
			ImageView icon = new ImageView(Main.getImageCache().getCoinIcon());
			containerIcons.getChildren().add(icon);
		}
		getChildren().add(containerIcons);

		// Coins spent on a cost get the same translucent navy tint as cost rows in LogEntryCard.
		if (event.getSourceCost() != null) {
			setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 128, 0.2d), null, null)));
		}
	}
}
