/*
 * JavaFX entry point. main derives the test port from the argument count and launches the
 * application. start loads settings and card data, builds the shared ImageCache and the UI, shows
 * the window and installs a logging handler for uncaught exceptions, and stop runs the logout
 * procedure. The static settings, image cache and stage stay null until start sets them.
 */
package open.batoru;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

import open.batoru.core.Player;
import open.batoru.data.CardLoader;
import open.batoru.networking.LogoutProcedure;
import open.batoru.parsers.BadgesParser;
import open.batoru.parsers.CardSetsParser;
import open.batoru.parsers.RestrictedCardsParser;
import open.batoru.parsers.UnreleasedCardsParser;
import open.batoru.ui.ThemeController;
import open.batoru.ui.UI;

public class Main extends Application {
	private static Settings settings;
	private static ImageCache imageCache;
	private static Stage stage;

	/**
	 * main sets this to 100 per argument, so two arguments give 200. Any value above zero turns on
	 * test mode, in which Log skips its file.
	 */
	public static int testPort = 0; // set from the number of launch arguments

	@Override
	public void start(Stage primaryStage) {
		settings = new Settings();

		// Card, set and restriction data are loaded before the ImageCache is built and before
		// settings loads the deck cards.
		CardLoader.load();
		CardSetsParser.load();
		RestrictedCardsParser.load();
		UnreleasedCardsParser.load();
		imageCache = new ImageCache();

		settings.loadDeckCards();

		BadgesParser.load();
		UI.init();

		Scene scene = new Scene(UI.getRoot(), 1152, 768);
		stage = primaryStage;
		// Runs after stage is assigned, because updateWindowTitle does nothing while stage is
		// null.
		updateWindowTitle("");
		primaryStage.setScene(scene);

		ThemeController.loadDefaultTheme();
		ThemeController.applyTheme(settings.isUsingDarkTheme());

		primaryStage.show();

		UI.getTabDeck().getDeckBuilder().initCards();

		if (testPort > 0) {
			System.out.println("test mode: client port +" + testPort);
		}

		// Installed last, so exceptions raised earlier in start do not reach it. The handler
		// rebuilds the usual trace text and sends it to stderr and the log file.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			StringBuilder message = new StringBuilder("Exception in thread \"" + t.getName() + "\" " + e);
			for (StackTraceElement element : e.getStackTrace())
				message.append("\n\tat ").append(element);
			Log.printMessage(true, message.toString());
		});
	}

	@Override
	public void stop() throws Exception {
		LogoutProcedure.execute();

		super.stop();
	}

	public static void updateWindowTitle(String info) {
		if (stage == null) return;

		// Example: with username <name>, the title reads "Open!batoru <version> [<name>] info".
		// Without a user, a single space separates the version from info.
		stage.setTitle("Open!batoru "
				+ settings.getGameVersionClient()
				+ (Player.getUsername() == null ? " " : " [" + Player.getUsername() + "] ")
				+ info);
	}

	public static Settings getSettings() {
		return settings;
	}

	public static ImageCache getImageCache() {
		return imageCache;
	}

	public static Stage getStage() {
		return stage;
	}

	public static void main(String[] args) {
		testPort = args.length * 100;
		launch(args);
	}
}
