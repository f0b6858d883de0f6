/*
 * Starts the real client once through ClientStart and checks it from outside. The first test
 * matches the loaded card count against the card sources in the cards folder and reads the tab
 * titles off the root's first child, the tab pane. The second plays a replay, finds the
 * action-queue thread by its stack frames, calls Main.stop on the FX thread and waits for that
 * thread to end.
 */
package open.batoru;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;

import open.batoru.data.CardLoader;
import open.batoru.ui.UI;

class MainTest {

	@Test
	void clientStartsFromTheGameFolderWithTheShippedCardsAndEnglishTabs() throws Exception {
		ClientStart.start();
		assertEquals(new File("cards").list((dir, name) -> name.endsWith(".java")).length, CardLoader.getTotalCards());
		// The catalog and deck tests count on exactly these 16 shipped cards.
		assertEquals(16, CardLoader.getTotalCards());
		List<String> tabs = ClientStart.onFx(() -> ((TabPane) UI.getRoot().getChildren().getFirst())
				.getTabs().stream().map(Tab::getText).toList());
		assertEquals(List.of("Home", "Rooms", "Chat", "Deck editor", "Settings", "Profile", "Leaderboards", "Tournament", "Game"), tabs);
	}

	/** Quitting in a game (Main.stop, as closing the window does) ends the game's action thread, which would keep the process alive. */
	@Test
	void quittingInAGameEndsItsActionThread() throws Exception {
		ClientStart.playReplay("two-turns");
		// A one-element array, since the lambda cannot assign a local variable.
		Thread[] action = {null};
		assertTrue(ClientStart.waitFor(() -> {
			Thread.getAllStackTraces().forEach((thread, stack) -> {
				if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("ActionQueue$ActionTask"))) action[0] = thread;
			});
			return action[0] != null;
		}, 30));
		ClientStart.onFx(() -> {
			new Main().stop();
			return null;
		});
		action[0].join(10_000);
		assertFalse(action[0].isAlive());
	}
}
