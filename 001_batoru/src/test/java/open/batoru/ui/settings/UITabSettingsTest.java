/*
 * Walks the Settings tab of a running client. The language box must list English. Each check box
 * flips its settings.cfg value, and flipping it back restores it. The theme box switches the
 * stylesheet at once. The speed slider is stored when the tab is left. Every value is read through
 * a new SettingsParser, so it reflects what was written to the file.
 */
package open.batoru.ui.settings;

import static open.batoru.ClientStart.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.parsers.SettingsParser;
import open.batoru.ui.UI;

/** The Settings tab in the started client: each setting is stored in settings.cfg at once. */
class UITabSettingsTest {
	/** The settings.cfg key of each check box, top to bottom. */
	private static final List<String> KEYS = List.of("UI_THEME", "ALWAYS_SHOW_PREVIEW_IMAGESET", "PLAY_ANI_PHASE",
			"AUTO_SAVE_REPLAYS", "AUTO_CONFIRM_SIGNI", "AUTO_CONFIRM_SPELL", "AUTO_CONFIRM_ACTION", "AUTO_CONFIRM_LRIG",
			"AUTO_CONFIRM_TARGETS", "AUTO_SKIP_SIGNI", "AUTO_SKIP_LRIG", "NOTIFY_WINDOW_FLASH", "NOTIFY_ALERT_SOUND");

	@Test
	void settingsChangeAndPersist() throws Exception {
		ClientStart.start();
		onFx(() -> {
			TabPane tabs = (TabPane) UI.getRoot().getChildren().getFirst();
			Tab settings = tabs.getTabs().stream().filter(t -> "Settings".equals(t.getText())).findFirst().orElseThrow();
			Node root = settings.getContent();
			assertTrue(((ComboBox<?>) root.lookup(".combo-box")).getItems().contains("en (English)"));

			List<CheckBox> boxes = root.lookupAll(".check-box").stream().map(CheckBox.class::cast).toList();
			// Boxes are matched to KEYS by their order in the lookup, so the two counts must
			// agree.
			assertEquals(KEYS.size(), boxes.size());
			for (int i = 0; i < KEYS.size(); i++) {
				String before = new SettingsParser().getValue(KEYS.get(i));
				boxes.get(i).fire();
				String after = new SettingsParser().getValue(KEYS.get(i));
				// The stored value must change. A selected box stores 1, or dark for the theme
				// key.
				assertTrue(!before.equals(after) && boxes.get(i).isSelected() == (after.equals("1") || after.equals("dark")), KEYS.get(i));
				if (i == 0) assertEquals(boxes.get(0).isSelected(), UI.getRoot().getStylesheets().getLast().endsWith("/themes/dark.css"), "the theme switches at once");
				boxes.get(i).fire();
				assertEquals(before, new SettingsParser().getValue(KEYS.get(i)));
			}

			Slider speed = (Slider) root.lookup(".slider");
			double old = speed.getValue();
			// The speed is written only when the selection leaves the tab, so the tab is selected
			// first, then left. The slider's minimum is stored as 0.55.
			tabs.getSelectionModel().select(settings);
			speed.setValue(speed.getMin());
			tabs.getSelectionModel().selectFirst();
			assertEquals("0.55", new SettingsParser().getValue("ANI_SPEED"), "slowest is stored on leaving the tab");
			// The old speed is put back the same way, by selecting the tab, setting the value and
			// leaving.
			tabs.getSelectionModel().select(settings);
			speed.setValue(old);
			tabs.getSelectionModel().selectFirst();
			return null;
		});
	}
}
