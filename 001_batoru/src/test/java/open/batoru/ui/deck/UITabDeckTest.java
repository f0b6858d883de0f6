/*
 * Drives the deck editor tab of a running client through its own controls. It covers the catalog
 * filters and reset, the hover preview and information window, and building a deck by clicking
 * catalog rows and deck cards. It also covers picking image sets, loading, saving and clearing
 * deck files, and exporting a PNG picture. The helpers find nodes in the tab by type and predicate
 * through ClientStart.all and fire synthetic mouse events. UI steps run on the FX thread through
 * onFx; file dialogs go through ClientStart.answerFileDialog outside it. The tests share the
 * settings' current deck, so several clear the search or restore settings before returning.
 */
package open.batoru.ui.deck;

import static open.batoru.ClientStart.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.Main;
import open.batoru.catalog.CardInformation;
import open.batoru.core.Deck;
import open.batoru.core.Deck.DeckType;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/** The deck editor, run in the started client on the shipped cards as a user runs them. */
class UITabDeckTest {

	@BeforeAll
	static void startClient() throws Exception {
		ClientStart.start();
	}

	/**
	 * Throws NoSuchElementException when no node of the type passes the predicate, which fails the
	 * test.
	 */
	private static <T> T find(Node root, Class<T> type, Predicate<T> test) {
		return ClientStart.all(root, type).stream().filter(test).findFirst().orElseThrow();
	}

	private static Node tab() {
		return UI.getTabDeck().getTabRoot();
	}

	/**
	 * True if any Text under root shows exactly this string.
	 */
	private static boolean shows(Node root, String text) {
		return ClientStart.all(root, Text.class).stream().anyMatch(t -> text.equals(t.getText()));
	}

	/**
	 * Fires one click-count-1 event at the node. The primary and secondary down flags follow the
	 * button, and ctrl sets the control-key flag the deck uses for duplicating. stillSincePress is
	 * true, so it counts as a click without a drag.
	 */
	private static void mouse(Node node, EventType<MouseEvent> type, MouseButton button, boolean ctrl) {
		Event.fireEvent(node, new MouseEvent(type, 0, 0, 0, 0, button, 1, false, ctrl, false, false,
				button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null));
	}

	/** Types into the search box and gives the first catalog row. */
	private static Node search(String text) {
		// The field is found by its localized prompt text. Setting the text refilters the catalog
		// at once, so its first row can be read right away.
		find(tab(), TextField.class, f -> LanguageParser.getString("UI_DECK_FILTER_SEARCH_HINT").equals(f.getPromptText())).setText(text);
		return UI.getTabDeck().getCardCatalog().getCatalogContent().getChildren().getFirst();
	}

	/** Clicks an image set in the open image set picker. */
	private static void pick(String imageSet) {
		CardImageSetPicker picker = find(tab(), CardImageSetPicker.class, p -> true);
		picker.applyCss(); // its scroll pane shows the image sets once skinned
		Text label = find(picker, Text.class, t -> imageSet.equals(t.getText()));
		// The click is fired at the label's parent, the row node holding the image set's name.
		mouse(label.getParent(), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, false);
	}

	/**
	 * The sorting list holds the cards that pass the current filters.
	 */
	private static int shownCards() {
		return UI.getTabDeck().getCardCatalog().getSortingList().size();
	}

	private static Deck deck() {
		// The editor works on the settings' current deck, so changes show up here.
		return Main.getSettings().getCurrentDeck();
	}

	@Test
	void catalogFiltersAndResets() throws Exception {
		onFx(() -> {
			search("kindle");
			// Four shipped cards match "kindle".
			assertEquals(4, shownCards());
			search("");
			find(tab(), ComboBox.class, c -> c.getItems().contains("SIGNI")).getSelectionModel().select("SIGNI");
			// The numeric field used is the one with a text formatter that does not prompt
			// "×1000". With SIGNI selected and 2 typed, three cards remain.
			find(tab(), TextField.class, f -> f.getTextFormatter() != null && !"×1000".equals(f.getPromptText())).setText("2");
			assertEquals(3, shownCards());

			ToggleButton advanced = find(tab(), ToggleButton.class, b -> b.getText().startsWith(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED")));
			advanced.fire();
			ClientStart.all(tab(), AdvancedFiltersPicker.AdvancedFilterOption.class).get(4).getCheckBox().fire(); // "On Play"
			// Only one of those three passes the fifth advanced option, and the toggle's text
			// gains the count of active options in brackets.
			assertEquals(1, shownCards());
			assertTrue(advanced.getText().endsWith("[1]"));

			find(tab(), Button.class, b -> LanguageParser.getString("UI_DECK_FILTER_BUTTON_RESET").equals(b.getText())).fire();
			// Reset clears every filter, so all 16 shipped cards show and the bracketed count goes
			// away.
			assertEquals(16, shownCards());
			assertEquals(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED"), advanced.getText());
			// Firing the toggle again closes the advanced panel, so later tests find the tab as
			// before.
			advanced.fire();
			return null;
		});
	}

	@Test
	void hoverPreviewsACardAndQuestionMarkOpensItsInformation() throws Exception {
		onFx(() -> {
			mouse(search("Kindle, Wildfire"), MouseEvent.MOUSE_ENTERED, MouseButton.NONE, false);
			Node preview = UI.getTabDeck().getCardPreview().getNode();
			// Hovering a catalog row fills the card preview with that card's name.
			assertTrue(shows(preview, "Kindle, Wildfire"));

			find(preview, Button.class, b -> "?".equals(b.getText())).fire();
			// The information window is found among all open windows, titled with the card's name,
			// and hidden again.
			Window information = Window.getWindows().stream().filter(CardInformation.class::isInstance).findFirst().orElseThrow();
			assertEquals("Kindle, Wildfire", ((CardInformation) information).getTitle());
			information.hide();
			search("");
			return null;
		});
	}

	@Test
	void buildADeckFromTheCatalog() throws Exception {
		onFx(() -> {
			UI.getTabDeck().getButtonClear().fire();
			// Clearing empties the deck, so the status reports that no LRIG is present.
			assertTrue(shows(tab(), LanguageParser.getString("UI_DECK_STATUS_ZEROLRIG")));

			Node wildfire = search("Kindle, Wildfire");
			mouse(wildfire, MouseEvent.MOUSE_ENTERED, MouseButton.NONE, false);
			// The 🔢 button appears on a hovered row and adds the card's whole grow line: four LRIG
			// cards.
			find(wildfire, Button.class, b -> "🔢".equals(b.getText())).fire();
			assertEquals(4, deck().getTotalCards(DeckType.LRIG), "the whole grow line");
			assertTrue(shows(UI.getTabDeck().getCardCountBar().getNode(), "LRIG: 4"));
			assertTrue(shows(tab(), LanguageParser.getFormattedString("UI_DECK_STATUS_COUNT_MAIN", 40)));

			Node blade = search("Spark Blade");
			// Five clicks add the card only four times, the copy limit.
			for (int i = 0; i < 5; i++) mouse(blade, MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, false);
			assertEquals(4, deck().getTotalCards(DeckType.MAIN), "at most 4 copies");
			Pane main = UI.getTabDeck().getDeckContainerNode(DeckType.MAIN);
			// A plain click on a main-deck card removes one copy, from 4 to 3; the Ctrl+click
			// below adds one back.
			mouse(main.getChildren().getFirst(), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, false);
			assertEquals(3, deck().getTotalCards(DeckType.MAIN), "a click removes");
			mouse(main.getChildren().getFirst(), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, true);
			assertEquals(4, deck().getTotalCards(DeckType.MAIN), "Ctrl+click duplicates");

			Node kindling = search("Quick Kindling");
			mouse(kindling, MouseEvent.MOUSE_ENTERED, MouseButton.NONE, false);
			// 🎨 opens the image set picker, and picking the P variant adds that image set to the
			// deck.
			find(kindling, Button.class, b -> "🎨".equals(b.getText())).fire();
			pick("TST01-006P");
			assertTrue(deck().getCachedArray().contains("TST01-006P"));

			// The container's children follow the deck's MAIN order, so the index finds the added
			// card's node.
			Node added = main.getChildren().get(deck().getCachedArray(DeckType.MAIN).indexOf("TST01-006P"));
			// A right-click on a deck card reopens the picker. Picking the plain set replaces the
			// P variant instead of adding a card.
			mouse(added, MouseEvent.MOUSE_CLICKED, MouseButton.SECONDARY, false);
			pick("TST01-006");
			assertTrue(deck().getCachedArray().contains("TST01-006"));
			assertFalse(deck().getCachedArray().contains("TST01-006P"));
			search("");
			return null;
		});
	}

	@Test
	void saveLoadAndClearDecks() throws Exception {
		// decks is moved aside during the load and always moved back in the inner finally. The
		// deck to load is first copied from it into the working folder.
		Path decks = Path.of("decks"), away = Path.of("decks-w1-away"), loaded = Path.of("w1load.deck"), saved = Path.of("decks/w1saved.deck");
		// The DECK setting is kept so the outer finally can restore it once saving has changed it.
		String deckSetting = Main.getSettings().getParser().getValue("DECK");
		try {
			Files.move(decks, away);
			try {
				Files.copy(away.resolve("WX24D1_WhiteAltHope.deck"), loaded);
				ClientStart.answerFileDialog(() -> UI.getTabDeck().getButtonLoad().fire(), "w1load.deck");
			} finally {
				Files.move(away, decks);
			}
			List<String> cards = onFx(() -> {
				assertEquals(Deck.DeckStatus.READY, deck().getValidStatus());
				assertTrue(shows(tab(), LanguageParser.getString("UI_DECK_STATUS_READY")));
				// The Rooms tab shows the loaded file name in one of its text fields.
				assertTrue(ClientStart.all(UI.getTabRooms().getTabRoot(), TextField.class).stream().anyMatch(f -> "w1load.deck".equals(f.getText())),
						"the Rooms tab names the deck it sends");
				return deck().getCachedArray();
			});

			// Saving as w1saved writes decks/w1saved.deck with the same card lines as loaded, and
			// points the DECK setting at it.
			ClientStart.answerFileDialog(() -> UI.getTabDeck().getButtonSave().fire(), "w1saved");
			assertEquals(cards, Files.readAllLines(saved));
			assertTrue(Main.getSettings().getParser().getValue("DECK").endsWith("w1saved.deck"));

			onFx(() -> {
				UI.getTabDeck().getButtonClear().fire();
				assertEquals(0, deck().getTotalCards(DeckType.MAIN) + deck().getTotalCards(DeckType.LRIG));
				assertEquals(0, UI.getTabDeck().getDeckContainerNode(DeckType.MAIN).getChildren().size());
				return null;
			});
		} finally {
			// Removes both test files and writes the old DECK value back to the settings file.
			Files.deleteIfExists(loaded);
			Files.deleteIfExists(saved);
			Main.getSettings().getParser().updateValue("DECK", deckSetting);
			Main.getSettings().getParser().writeSettings();
		}
	}

	@Test
	void deckPictureIsSavedAsPng() throws Exception {
		// The expected name is "snapshot-" plus the current deck file name without ".deck", read
		// on the FX thread.
		String name = onFx(() -> "snapshot-" + Main.getSettings().getCurrentDeckFileName().replace(".deck", "") + ".png");
		File picture = new File(name);
		try {
			// The 📷 dialog is answered with an empty string, and the picture is expected under
			// that name in the working folder, 3120 by 1865 pixels.
			ClientStart.answerFileDialog(() -> find(tab(), Button.class, b -> "📷".equals(b.getText())).fire(), "");
			BufferedImage image = ImageIO.read(picture);
			assertEquals(3120, image.getWidth());
			assertEquals(1865, image.getHeight());
		} finally {
			Files.deleteIfExists(picture.toPath());
		}
	}
}
