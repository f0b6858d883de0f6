package open.batoru.replays;

import static open.batoru.ClientStart.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.core.Game;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.rooms.SavedGameEntry;

/**
 * Watching replays offline. guest-two-turns.replay is the guest's replay the game-server stand-in
 * wrote of two turns two clients played through it (the host dropped out and came back, then
 * surrendered); its last recorded order is 31.
 */
class ReplaysTest {

	private static Path replay;

	@BeforeAll
	static void startClient() throws Exception {
		ClientStart.start();
		replay = Files.createTempFile("guest-two-turns", ".replay");
		Files.copy(ReplaysTest.class.getResourceAsStream("/replays/guest-two-turns.replay"), replay, StandardCopyOption.REPLACE_EXISTING);
	}

	/** The home tab's Watch replay opens a file; it plays back with the replay controls, fast-forwarded, to its end. */
	@Test
	void watchReplayFile() throws Exception {
		closeGame();
		Button watch = onFx(() -> find(UI.getTabHome().getTabRoot(), Button.class, b -> LanguageParser.getString("UI_HOME_OFFLINE_BUTTON_REPLAY").equals(b.getText())));
		ClientStart.answerFileDialog(watch::fire, replay.toString());
		assertPlaysToTheEnd();
	}

	/** The saved games tab lists replays/*.replay with the Info line's data; a click starts its playback. */
	@Test
	void savedGames() throws Exception {
		closeGame();
		Path saved = Path.of("replays/guest-two-turns.replay");
		Files.createDirectories(saved.getParent());
		Files.copy(replay, saved, StandardCopyOption.REPLACE_EXISTING);
		try {
			SavedGameEntry entry = onFx(() -> {
				TabPane games = ClientStart.all(UI.getTabRooms().getTabRoot(), TabPane.class).getFirst();
				games.getSelectionModel().select(2);
				return find(((ScrollPane) games.getTabs().get(2).getContent()).getContent(), SavedGameEntry.class,
						e -> ClientStart.all(e, Text.class).stream().anyMatch(t -> t.getText().equals(saved.getFileName().toString())));
			});
			assertEquals(2, onFx(() -> entry.getRoom().getTurnCountProperty().get()));
			onFx(() -> {
				Event.fireEvent(entry, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
						true, false, false, false, false, true, null));
				return null;
			});
			// the playback itself is tested above
			assertTrue(waitFor(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getFakeReceiver() != null));
			closeGame();
		} finally {
			Files.delete(saved);
		}
	}

	/** The header, the Info line (dropped from the action lines), a too old version and one that is no number. */
	@Test
	void replayDataParser() throws Exception {
		ReplayDataParser parser = new ReplayDataParser(replay);
		parser.parse();
		assertEquals(ReplayDataParser.ParseResult.SUCCESS, parser.getLastParseResult());
		assertEquals("bobby7", parser.getUsername());
		assertEquals("alice7", parser.getUsernameOP());
		assertEquals(Game.GamePlayerRole.GUEST, parser.getPlayerRole());
		assertEquals(1, parser.getGameId());
		assertEquals(10000, parser.getReplayVersion());
		assertEquals(2, parser.getTotalTurns());
		assertTrue(parser.isWin());
		assertEquals("TST01-001", parser.getOPCenterLRIGImageSet());
		assertEquals(7, parser.getOPLifeClothCount());
		assertTrue(parser.getCachedData().getFirst().startsWith("1|RQX$"));

		Path old = Files.createTempFile("old", ".replay");
		Files.write(old, List.of("O!b|0.8.9|a|b|0|1|0", "1|RQX$x#1", "2|RQX$x#2"));
		parser = new ReplayDataParser(old);
		parser.parse();
		assertEquals(ReplayDataParser.ParseResult.VERSION_NOT_SUPPORTED, parser.getLastParseResult());
		Files.write(old, List.of("O!b|1.0|a|b|0|1", "1|RQX$x#1", "2|RQX$x#2"));
		parser.parse();
		assertEquals(ReplayDataParser.ParseResult.INVALID_FORMAT, parser.getLastParseResult());
		Files.write(old, List.of("O!b|x.y|a|b|0|1|0", "1|RQX$x#1", "2|RQX$x#2"));
		parser.parse();
		assertEquals(ReplayDataParser.ParseResult.INVALID_FORMAT, parser.getLastParseResult());
	}

	/** Entries per order in recorded order; a refused removal keeps the head; DC/RC lines only mark the disconnect; GG ends the replay. */
	@Test
	void fakeReceiverOrdering() {
		FakeGameReceiver fake = new FakeGameReceiver(new ArrayList<>(List.of("1|RQX$a#1", "1|SELCX$b#1", "RC", "DC", "2|PASS$c#2", "4|GG$d#4||1", "5|RQX$e#5")), null, 0);
		assertTrue(fake.isPlayerDisconnected());
		assertEquals(4, fake.getFinalOrder());
		assertEquals("RQX$a#1", fake.getNextData(1));
		assertEquals("SELCX$b#1", fake.getNextData(1, d -> false));
		assertEquals("SELCX$b#1", fake.getNextData(1));
		assertNull(fake.getNextData(1));
		assertEquals("PASS$c#2", fake.getNextData(2));
		assertFalse(new FakeGameReceiver(new ArrayList<>(List.of("DC", "RC", "1|RQX$a#1")), null, 0).isPlayerDisconnected());
	}

	/** Fast-forwards with the controls' checkbox; the counter runs to the last recorded order, where the replay hands over. */
	private static void assertPlaysToTheEnd() throws Exception {
		assertTrue(waitFor(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getFakeReceiver() != null));
		onFx(() -> {
			find(UI.getTabGame().getFieldSceneOverlay().getNode(), CheckBox.class, c -> c.getText().equals("⏩")).fire();
			return null;
		});
		assertTrue(waitFor(() -> Game.getCurrentGame().getFakeReceiver() == null));
		String counter = onFx(() -> find(UI.getTabGame().getFieldSceneOverlay().getNode(), Text.class, t -> t.getText().matches("\\d+ / \\d+")).getText());
		assertTrue(Integer.parseInt(counter.split(" / ")[0]) >= 31, counter);
		assertEquals("31", counter.split(" / ")[1]);
		closeGame();
	}

	private static void closeGame() throws Exception {
		onFx(() -> {
			if (Game.getCurrentGame() != null) UI.getTabGame().closeGame(false);
			return null;
		});
	}

	private static <T> T find(Node root, Class<T> type, java.util.function.Predicate<T> test) {
		return ClientStart.all(root, type).stream().filter(test).findFirst().orElseThrow();
	}

	/** Checks on the FX thread, for at most 60 s. */
	private static boolean waitFor(Callable<Boolean> check) throws Exception {
		return ClientStart.waitFor(check, 60);
	}
}
