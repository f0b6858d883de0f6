/*
 * Checks ThemeController against the shared UI root's stylesheet list and a node's style classes.
 * The dark sheet is laid once over the default and removed again. toggleStyleClass adds a class
 * without duplicating it and removes every copy. The toolkit is started once, and one already
 * running is accepted.
 */
package open.batoru.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThemeControllerTest {

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException ex) {
			// already running
		}
	}

	@Test
	void darkSheetIsLaidOverTheDefaultAndRemovedAgain() {
		List<String> sheets = UI.getRoot().getStylesheets();
		ThemeController.loadDefaultTheme();
		ThemeController.applyTheme(true);
		// Applying dark a second time must not stack another copy, so the list stays at two.
		ThemeController.applyTheme(true);
		assertEquals(2, sheets.size());
		assertTrue(sheets.get(1).endsWith("/themes/dark.css"));

		ThemeController.applyTheme(false);
		assertEquals(1, sheets.size());
		assertTrue(sheets.get(0).endsWith("/themes/default.css"));
	}

	@Test
	void styleClassIsAddedOnceAndRemovedWithAllCopies() {
		Text node = new Text();
		ThemeController.toggleStyleClass(node, "invalid", true);
		ThemeController.toggleStyleClass(node, "invalid", true);
		assertEquals(List.of("invalid"), node.getStyleClass());

		// A duplicate added by hand shows that removal clears all copies, not just one.
		node.getStyleClass().add("invalid");
		ThemeController.toggleStyleClass(node, "invalid", false);
		assertTrue(node.getStyleClass().isEmpty());
	}
}
