package open.batoru;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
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
		assertEquals(16, CardLoader.getTotalCards());
		List<String> tabs = ClientStart.onFx(() -> ((TabPane) UI.getRoot().getChildren().getFirst())
				.getTabs().stream().map(Tab::getText).toList());
		assertEquals(List.of("Home", "Rooms", "Chat", "Deck editor", "Settings", "Profile", "Leaderboards", "Tournament", "Game"), tabs);
	}
}
