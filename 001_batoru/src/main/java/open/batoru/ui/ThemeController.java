package open.batoru.ui;

import java.util.List;

import javafx.scene.Node;

/**
 * The default sheet styles the window; the dark sheet is laid over it and removed again, so a
 * theme change shows at once.
 */
public final class ThemeController {

	private static final String THEME_DEFAULT = ThemeController.class.getResource("/themes/default.css").toExternalForm();
	private static final String THEME_DARK = ThemeController.class.getResource("/themes/dark.css").toExternalForm();

	public static void loadDefaultTheme() {
		UI.getRoot().getStylesheets().add(THEME_DEFAULT);
	}

	/**
	 * Only switches the look; callers store the setting themselves.
	 */
	public static void applyTheme(boolean useDarkTheme) {
		toggle(UI.getRoot().getStylesheets(), THEME_DARK, useDarkTheme);
	}

	public static void toggleStyleClass(Node node, String styleClass, boolean set) {
		toggle(node.getStyleClass(), styleClass, set);
	}

	/**
	 * Adds the entry once, or removes every copy of it.
	 */
	private static void toggle(List<String> list, String entry, boolean set) {
		if (!set) list.removeAll(List.of(entry));
		else if (!list.contains(entry)) list.add(entry);
	}

	private ThemeController() {}
}
