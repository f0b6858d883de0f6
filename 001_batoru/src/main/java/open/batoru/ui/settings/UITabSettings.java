/*
 * Builds the settings page as a fixed-width vertical column of rows, each pairing a label with a
 * control whose starting state is read from the shared settings object. Every control except the
 * animation speed slider writes its change back to the settings object at once. Some handlers also
 * update the UI right away, such as the theme and the card previews. The slider value is only read
 * when the tab is deselected. At that point it is converted back to a speed and the settings are
 * written out.
 */
package open.batoru.ui.settings;

import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.util.StringConverter;

import open.batoru.Main;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThemeController;
import open.batoru.ui.UI;
import open.batoru.ui.UITab;

/**
 * Represents the settings page.
 */
public class UITabSettings extends UITab {

	/**
	 * Lowest possible animation speed.
	 * This is actually a reversed value ((MIN + MAX) - x) because it's easier to work with.
	 */
	private static final double ANI_SPEED_MIN = 0.15;
	/**
	 * Highest possible animation speed.
	 * This is actually a reversed value ((MIN + MAX) - x) because it's easier to work with.
	 */
	private static final double ANI_SPEED_MAX = 0.55;

	// Content.
	private final VBox content = new VBox();

	// Controls.
	private final Slider sliderAniSpeed;


	// ************************************************************************************************************************************
	// Constructor.
	// ************************************************************************************************************************************

	/** Default constructor. */
	public UITabSettings() {
		// Content.
		content.setFillWidth(true);
		content.setPadding(new Insets(10d));
		// Min and max are both 800, so the column keeps a fixed width: a 400-wide label column
		// plus room for the controls.
		content.setMinWidth(800d);
		content.setMaxWidth(800d);
		content.setSpacing(15d);

		// Choose a language.
		ComboBox<String> boxLanguage = new ComboBox<>(LanguageParser.OPTION_LANGUAGES);
		// Selects the first entry that starts with the stored language code, falling back to an
		// empty string when no entry matches.
		boxLanguage.getSelectionModel().select(
				boxLanguage.getItems().stream().filter(s -> s.startsWith(Main.getSettings().getGameLanguage()))
				.findFirst().orElse(""));
		// Stores only the text before the first space of the chosen entry, so an entry "xx Name"
		// saves "xx". Entries must therefore contain a space.
		boxLanguage.valueProperty().addListener((obs, oldV, newV) -> Main.getSettings().setGameLanguage(newV.substring(0, newV.indexOf(" "))));
		addSetting(LanguageParser.getString("UI_SETTINGS_LANGUAGE"), boxLanguage);
		
		// Game animation speed.
		sliderAniSpeed = new Slider(ANI_SPEED_MIN, ANI_SPEED_MAX,
				Math.max(ANI_SPEED_MIN, Math.min(ANI_SPEED_MAX, (ANI_SPEED_MIN + ANI_SPEED_MAX) - Main.getSettings().getAnimationSpeed())));
		// The initial value set above is the stored speed mirrored across the range and then
		// clamped. A stored 0.25 becomes 0.70 - 0.25 = 0.45, while a stored 0.9 gives -0.2 and
		// clamps to 0.15.
		sliderAniSpeed.setShowTickLabels(true);
		sliderAniSpeed.setShowTickMarks(true);
		sliderAniSpeed.setSnapToTicks(true);
		sliderAniSpeed.setMinorTickCount(3);
		// Major ticks at 0.15, 0.35 and 0.55, with 3 minor ticks between them giving steps of
		// 0.05. Snapping therefore limits values to 0.15, 0.20, ... 0.55.
		sliderAniSpeed.setMajorTickUnit(0.2f);
		sliderAniSpeed.setLabelFormatter(new StringConverter<>() {
			@Override public String toString(Double aDouble) {
				// Only the two end ticks get a label, found by exact comparison with the
				// constants. The middle major tick at 0.35 shows an empty string.
				return aDouble == ANI_SPEED_MIN ? LanguageParser.getString("UI_SETTINGS_SPEED_SLOWER") :
					aDouble == ANI_SPEED_MAX ? LanguageParser.getString("UI_SETTINGS_SPEED_FASTER") : "";
			}
			// Tick labels are only rendered, never parsed back, so no reverse conversion is
			// provided.
			@Override public Double fromString(String s) { return null; }
		});
		addSetting(LanguageParser.getString("UI_SETTINGS_SPEED"), sliderAniSpeed);

		// Use dark theme?
		CheckBox checkBoxUseDarkTheme = new CheckBox();
		checkBoxUseDarkTheme.setSelected(Main.getSettings().isUsingDarkTheme());
		checkBoxUseDarkTheme.setOnAction(e -> {
			// The setting is stored before the theme is applied, so both follow the same checkbox
			// state.
			Main.getSettings().setUseDarkTheme(checkBoxUseDarkTheme.isSelected());
			ThemeController.applyTheme(checkBoxUseDarkTheme.isSelected());
		});
		addSetting(LanguageParser.getString("UI_SETTINGS_DARK_THEME"), checkBoxUseDarkTheme);
		
		// Show image set of cards in the preview at all times?
		CheckBox checkBoxAlwaysShowImageSetInPreview = new CheckBox();
		checkBoxAlwaysShowImageSetInPreview.setSelected(Main.getSettings().shouldAlwaysShowImageSetInPreview());
		checkBoxAlwaysShowImageSetInPreview.setOnAction(e -> {
			Main.getSettings().setShouldAlwaysShowImageSetInPreview(checkBoxAlwaysShowImageSetInPreview.isSelected());
			// The deck tab's preview is always updated. The game overlay's preview is updated only
			// when that overlay exists, since it may be null.
			UI.getTabDeck().getCardPreview().updateCardImageSetTextVisibility(checkBoxAlwaysShowImageSetInPreview.isSelected());
			if (UI.getTabGame().getFieldSceneOverlay() != null) UI.getTabGame().getFieldSceneOverlay().getCardPreview()
					.updateCardImageSetTextVisibility(checkBoxAlwaysShowImageSetInPreview.isSelected());
		});
		addSetting(LanguageParser.getString("UI_SETTINGS_SHOW_IMAGESET"), checkBoxAlwaysShowImageSetInPreview);

		// Play phase changing animation?
		CheckBox checkBoxPlayPhaseAnimation = new CheckBox();
		checkBoxPlayPhaseAnimation.setSelected(Main.getSettings().shouldPlayPhaseAnimation());
		// Like the other checkboxes, this only changes the in-memory setting; nothing is written
		// to disk until the tab is deselected.
		checkBoxPlayPhaseAnimation.setOnAction(e -> Main.getSettings().setShouldPlayPhaseAnimation(checkBoxPlayPhaseAnimation.isSelected()));
		addSetting(LanguageParser.getString("UI_SETTINGS_ANI_PHASE"), checkBoxPlayPhaseAnimation);

		// Automatically save replays?
		CheckBox checkBoxAutoSaveReplays = new CheckBox();
		checkBoxAutoSaveReplays.setSelected(Main.getSettings().shouldAutoSaveReplays());
		checkBoxAutoSaveReplays.setOnAction(e -> Main.getSettings().setShouldAutoSaveReplays(checkBoxAutoSaveReplays.isSelected()));
		addSetting(LanguageParser.getString("UI_SETTINGS_REPLAY_SAVE"), checkBoxAutoSaveReplays);

		// Automation: SIGNI Placement.
		addSeparator();
		CheckBox checkBoxAutoConfirmSIGNIPlacement = new CheckBox();
		checkBoxAutoConfirmSIGNIPlacement.setSelected(Main.getSettings().shouldAutoConfirmSIGNIPlacement());
		checkBoxAutoConfirmSIGNIPlacement.setOnAction(e -> Main.getSettings().setShouldAutoConfirmSIGNIPlacement(checkBoxAutoConfirmSIGNIPlacement.isSelected()));
		addSetting(LanguageParser.getString("UI_SETTINGS_CONFIRM_SIGNI"), checkBoxAutoConfirmSIGNIPlacement);

		// Automation: Spell usage.
		CheckBox checkBoxAutoConfirmSpellUsage = new CheckBox();
		checkBoxAutoConfirmSpellUsage.setSelected(Main.getSettings().shouldAutoConfirmSpellUsage());
		checkBoxAutoConfirmSpellUsage.setOnAction(e -> Main.getSettings().setShouldAutoConfirmSpellUsage(checkBoxAutoConfirmSpellUsage.isSelected()));
		addSetting(LanguageParser.getString("UI_SETTINGS_CONFIRM_SPELL"), checkBoxAutoConfirmSpellUsage);

		// Automation: Action activation.
		CheckBox checkBoxAutoConfirmActionActivation = new CheckBox();
		checkBoxAutoConfirmActionActivation.setSelected(Main.getSettings().shouldAutoConfirmActionActivation());
		checkBoxAutoConfirmActionActivation.setOnAction(e -> Main.getSettings().setShouldAutoConfirmActionActivation(checkBoxAutoConfirmActionActivation.isSelected()));
		addSetting(LanguageParser.getString("UI_SETTINGS_CONFIRM_ACTION"), checkBoxAutoConfirmActionActivation);

		// Automation: Use from LRIG deck.
		CheckBox checkBoxAutoConfirmLRIGDeckUsage = new CheckBox();
		checkBoxAutoConfirmLRIGDeckUsage.setSelected(Main.getSettings().shouldAutoConfirmUseFromLRIGDeck());
		checkBoxAutoConfirmLRIGDeckUsage.setOnAction(e -> Main.getSettings().setShouldAutoConfirmUseFromLRIGDeck(checkBoxAutoConfirmLRIGDeckUsage.isSelected()));
		addSetting(LanguageParser.getString("UI_SETTINGS_CONFIRM_LRIG"), checkBoxAutoConfirmLRIGDeckUsage);

		// Automation: Chosen cards.
		CheckBox checkBoxAutoConfirmChosenCards = new CheckBox();
		checkBoxAutoConfirmChosenCards.setSelected(Main.getSettings().shouldAutoConfirmChosenCards());
		checkBoxAutoConfirmChosenCards.setOnAction(e -> Main.getSettings().setShouldAutoConfirmChosenCards(checkBoxAutoConfirmChosenCards.isSelected()));
		addSetting(LanguageParser.getString("UI_SETTINGS_CONFIRM_TARGET"), checkBoxAutoConfirmChosenCards);
		
		// Automation: SIGNI attack phase.
		CheckBox checkBoxAutoSkipSIGNIAttackPhase = new CheckBox();
		checkBoxAutoSkipSIGNIAttackPhase.setSelected(Main.getSettings().shouldAutoSkipSIGNIAttackPhase());
		checkBoxAutoSkipSIGNIAttackPhase.setOnAction(e -> Main.getSettings().setShouldAutoSkipSIGNIAttackPhase(checkBoxAutoSkipSIGNIAttackPhase.isSelected()));
		addSetting(LanguageParser.getString("UI_SETTINGS_SKIP_SIGNI"), checkBoxAutoSkipSIGNIAttackPhase);
		
		// Automation: LRIG attack phase.
		CheckBox checkBoxAutoSkipLRIGAttackPhase = new CheckBox();
		checkBoxAutoSkipLRIGAttackPhase.setSelected(Main.getSettings().shouldAutoSkipLRIGAttackPhase());
		checkBoxAutoSkipLRIGAttackPhase.setOnAction(e -> Main.getSettings().setShouldAutoSkipLRIGAttackPhase(checkBoxAutoSkipLRIGAttackPhase.isSelected()));
		addSetting(LanguageParser.getString("UI_SETTINGS_SKIP_LRIG"), checkBoxAutoSkipLRIGAttackPhase);

		// Notification flash in window bar and sound alert.
		addSeparator();
		// An italic title heads the notification options, whose labels are prefixed with "- " to
		// show them as sub-items.
		addTitle(LanguageParser.getString("UI_SETTINGS_NOTIFY"));
		CheckBox checkBoxNotifyWindowFlash = new CheckBox();
		checkBoxNotifyWindowFlash.setSelected(Main.getSettings().isNotificationWindowFlashEnabled());
		checkBoxNotifyWindowFlash.setOnAction(e -> Main.getSettings().setNotificationWindowFlashEnabled(checkBoxNotifyWindowFlash.isSelected()));
		addSetting("- " + LanguageParser.getString("UI_SETTINGS_NOTIFY_WINDOW_FLASH"), checkBoxNotifyWindowFlash);
		CheckBox checkBoxNotifyAlertSound = new CheckBox();
		checkBoxNotifyAlertSound.setSelected(Main.getSettings().isNotificationAlertSoundEnabled());
		checkBoxNotifyAlertSound.setOnAction(e -> Main.getSettings().setNotificationAlertSoundEnabled(checkBoxNotifyAlertSound.isSelected()));
		addSetting("- " + LanguageParser.getString("UI_SETTINGS_NOTIFY_ALERT_SOUND"), checkBoxNotifyAlertSound);

		// Finalize content.
		addToTab(content, Position.CENTER, new Insets(5d));
	}


	// ************************************************************************************************************************************
	// Private methods.
	// ************************************************************************************************************************************

	/**
	 * Adds a new setting to the settings page.
	 * @param labelText The label of the setting.
	 * @param control The control that represents the setting.
	 */
	private void addSetting(final String labelText, final Control control) {
		// One row per setting: the label on the left and the control in the center.
		BorderPane row = new BorderPane();

		Label label = new Label(labelText);
		// A minimum width of 400 makes every label take the same space, so all controls line up in
		// a single column.
		label.setMinWidth(400d);
		row.setLeft(label);

		row.setCenter(control);
		// Keeps the control against the label instead of centered in the remaining row width.
		BorderPane.setAlignment(control, Pos.CENTER_LEFT);
		
		content.getChildren().add(row);
	}

	/**
	 * Adds a title to the settings page.
	 * @param title The title to add.
	 */
	private void addTitle(final String title) {
		Label label = new Label(title);
		// The font family comes from the language strings, so titles use the font of the current
		// language.
		label.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontPosture.ITALIC, 12f));
		content.getChildren().add(label);
	}

	/**
	 * Adds a separator to the settings page.
	 */
	private void addSeparator() {
		// Separators are added in call order, so they must be added between the settings they
		// divide.
		content.getChildren().add(new Separator());
	}


	// ************************************************************************************************************************************
	// Override methods.
	// ************************************************************************************************************************************

	@Override
	public void onDeselected() {
		// Store the animation speed and save settings.
		Main.getSettings().getParser().updateValue("ANI_SPEED", String.format(Locale.ENGLISH, "%.2f", (ANI_SPEED_MIN + ANI_SPEED_MAX) - sliderAniSpeed.getValue()));
		// Writes every setting, including all checkbox and language changes made since the tab was
		// shown, because those were only kept in memory until now.
		Main.getSettings().getParser().writeSettings();
	}
}
