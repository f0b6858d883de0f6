/*
 * Shows a login/registration form, checks the username and password locally, then posts them to
 * the auth URL on a worker thread and handles the server's "response" code back on the JavaFX
 * thread. Submitting hides the form, shows the throbber and sets isWaiting. Most outcomes then end
 * in showFailAlert, which restores the form and clears isWaiting. The login success path does the
 * same through UserLoginService's callback. Choosing YES on the update prompt is the one branch
 * that restores neither. isRegisterEnabled switches the button label, adds the register flag to
 * the request and turns on live invalid-field styling.
 */
package open.batoru.ui.home;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import open.batoru.Main;
import open.batoru.core.Player;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.NetConst;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.service.UpdateProcedureService;
import open.batoru.networking.service.UserLoginService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThemeController;
import open.batoru.ui.Throbber;
import open.batoru.ui.UI;

/**
 * The home panel holding the login and registration form for the online service.
 * @see UserLoginService
 */
public class HomePanelAuth extends HomePanelOnline {
	
	/**
	 * String.matches needs the whole string to match, so only letters, digits, underscore and
	 * hyphen are allowed: "ab_c-1" passes, "ab c1" fails.
	 */
	private static final String PATTERN_VALID_USERNAME = "[A-Za-z0-9_\\-]+";
	/**
	 * Both length ranges are inclusive: usernames 4 to 20 characters, passwords 6 to 32; passwords
	 * have no character rule.
	 */
	private static final int MIN_USERNAME_LENGTH = 4;
	private static final int MAX_USERNAME_LENGTH = 20;
	private static final int MIN_PASSWORD_LENGTH = 6;
	private static final int MAX_PASSWORD_LENGTH = 32;
	/**
	 * fieldPassword has the TextField type but is built as a PasswordField.
	 */
	private final TextField fieldUsername, fieldPassword;
	private final CheckBox checkBoxRememberMe;
	private final Button buttonSubmit;
	private final Throbber throbber = new Throbber();
	/**
	 * isWaiting stays true from a valid submit until showFailAlert runs; isRegisterEnabled flips
	 * only in toggleRegisterControls.
	 */
	private boolean isWaiting, isRegisterEnabled;
	
	//-------------------------------------------------------------------------------------------------------
	public HomePanelAuth() {
		//init form fields
		fieldUsername = new TextField(Main.getSettings().getLastRememberedLoginUsername());
		fieldUsername.setPromptText(LanguageParser.getString("UI_AUTH_USERNAME"));
		fieldUsername.setFont(Font.font(LanguageParser.getString("UI_FONT"), 14));
		fieldUsername.setMaxWidth(220);
		// Acts only in register mode; an empty value is never marked invalid, so clearing the
		// field drops the red style.
		fieldUsername.textProperty().addListener((ov, oldValue, newValue) -> {
			if (!isRegisterEnabled) return;
			ThemeController.toggleStyleClass(fieldUsername, "ui_home_panel_register_form_invalid", 
				!newValue.isEmpty() && isUsernameInvalid(newValue));
		});
		fieldPassword = new PasswordField();
		// A remembered key from settings is placed in the password field; a non-empty key also
		// ticks "remember me" below, so the next login keeps remembering.
		fieldPassword.setText(Main.getSettings().getLastRememberedLoginKey());
		fieldPassword.setPromptText(LanguageParser.getString("UI_AUTH_PASSWORD"));
		fieldPassword.setFont(fieldUsername.getFont());
		fieldPassword.setMaxWidth(fieldUsername.getMaxWidth());
		fieldPassword.textProperty().addListener((ov, oldValue, newValue) -> {
			if (!isRegisterEnabled) return;
			ThemeController.toggleStyleClass(fieldPassword, "ui_home_panel_register_form_invalid", 
				!newValue.isEmpty() && isPasswordInvalid(newValue));
		});
		
		checkBoxRememberMe = new CheckBox(LanguageParser.getString("UI_AUTH_CHECKBOX_REMEMBER"));
		checkBoxRememberMe.setFont(fieldUsername.getFont());
		if (!fieldPassword.getText().isEmpty()) checkBoxRememberMe.setSelected(true);
		
		buttonSubmit = new Button(LanguageParser.getString("UI_AUTH_BUTTON_LOGIN"));
		buttonSubmit.setFont(fieldUsername.getFont());
		buttonSubmit.setPrefWidth(120);
		// Default button, so Enter in either field submits.
		buttonSubmit.setDefaultButton(true);
		
		VBox.setMargin(fieldUsername, new Insets(0, 0, -5, 0));
		VBox.setMargin(checkBoxRememberMe, new Insets(2, 0, 2, 0));
		getContent().getChildren().addAll(fieldUsername, fieldPassword, checkBoxRememberMe, buttonSubmit);
		// The throbber goes into the panel itself rather than the form content, so it sits over
		// the spot where the hidden form was.
		StackPane.setMargin(throbber, new Insets(45, 0, 0, 0));
		throbber.setVisible(false);
		getChildren().add(throbber);
		
		installActions();
	}
	//-------------------------------------------------------------------------------------------------------
	private void installActions() {
		buttonSubmit.setOnAction(e -> {
			// Runs in both modes, so a 3-character username like "abc" is rejected before any
			// request.
			if (isUsernameInvalid(fieldUsername.getText()) || isPasswordInvalid(fieldPassword.getText())) {
				showFailAlert(LanguageParser.getString("UI_ALERT_AUTH_LOGIN"));
				return;
			}
			
			isWaiting = true;
			//compile params for login request
			String data = "username="
				+ URLEncoder.encode(fieldUsername.getText(), StandardCharsets.UTF_8)
				+ "&password="
				+ URLEncoder.encode(fieldPassword.getText(), StandardCharsets.UTF_8)
				+ "&update_hash="
				+ URLEncoder.encode(Main.getSettings().getAutoUpdateServiceHash(), StandardCharsets.UTF_8)
				+ "&version="
				+ URLEncoder.encode(Main.getSettings().getGameVersionClient(), StandardCharsets.UTF_8)
				+ (checkBoxRememberMe.isSelected() ? "&remember" : "")
				+ (isRegisterEnabled ? "&register" : "");
			
			// Must come after the body is built: in login mode setControlsVisible(false) empties
			// the password field.
			setControlsVisible(false);
			throbber.setVisible(true);
			throbber.playAnimation();
			
			//make the actual login request
			new Thread(() -> {
				HTTPPostRequest request = new HTTPPostRequest();
				try {
					final Properties props = request.send(NetConst.SV_URL_AUTH, data);
					final String responseCode = props.getProperty("response");
					
					Platform.runLater(() -> {
						// No "response" property in the reply counts as a failed connection.
						if (responseCode == null) {
							showFailAlert(LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY") +
								"\n\nResponse code: null");
							return;
						}
						
						switch (responseCode) {
							case "!1":
								// On "!1" a key_hash is required; without it login is aborted and
								// the form restored.
								String keyHash = props.getProperty("key_hash");
								if (keyHash == null) {
									showFailAlert(LanguageParser.getString("UI_ALERT_AUTH_LOGIN") +
										"\n\nUnknown key hash.");
									return;
								}
								// With the box ticked the username and key_remember are stored,
								// but only if the server sent key_remember; unticked clears any
								// stored login.
								if (checkBoxRememberMe.isSelected()) {
									String keyRemember = props.getProperty("key_remember");
									if (keyRemember != null)
										Main.getSettings().setLastRememberedLoginInfo(fieldUsername.getText(), keyRemember);
								} else Main.getSettings().forgetRememberedLoginInfo();
								
								// Player is filled before UserLoginService starts and cleared
								// again if its status is anything but SUCCESS.
								Player.setUsername(fieldUsername.getText());
								Player.setKeyHash(keyHash);
								
								UserLoginService service = new UserLoginService(status -> {
									if (status != RunnableConnection.ResponseStatus.SUCCESS) {
										Player.setUsername(null);
										Player.setKeyHash(null);
										showFailAlert(LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY") +
											"\n\nResponse status: " + status);
									} else {
										// Restores the form (hidden until the logout panel shows it again).
										showFailAlert(null);
										fieldUsername.setText("");
										fieldPassword.setText("");
										UI.getTabHome().toggleHomePanels(true);
										Main.updateWindowTitle("");
									}
								});
								service.start();
								break;
							case "!2":
								// "!2" only shows the registration alert and restores the form.
								showFailAlert(LanguageParser.getString("UI_ALERT_AUTH_REGISTER"));
								break;
							case "!5":
								if (checkBoxRememberMe.isSelected()) { //incorrect remembered info can be cleared
									// After "!5" with remember ticked, the stored login and the
									// prefilled password are dropped so the wrong key is not
									// offered again.
									Main.getSettings().forgetRememberedLoginInfo();
									fieldPassword.setText("");
								}
								showFailAlert(LanguageParser.getString("UI_ALERT_AUTH_LOGIN"));
								break;
							case "!6":
								// "!6" must carry update_hash; without it the update prompt is
								// skipped.
								String expectedAutoUpdateServiceHash = props.getProperty("update_hash");
								if (expectedAutoUpdateServiceHash == null) {
									showFailAlert(LanguageParser.getString("UI_ALERT_UPDATE_HEADER") +
										"\n\nInvalid response.");
									return;
								}
								
								Alert alert = new Alert(Alert.AlertType.CONFIRMATION, 
									LanguageParser.getString("UI_ALERT_UPDATE"), 
									new ButtonType[] {ButtonType.YES, ButtonType.NO});
								alert.setHeaderText(LanguageParser.getString("UI_ALERT_UPDATE_HEADER"));
								// NO, or closing the dialog with a button other than YES, restores
								// the form; YES starts the update and leaves throbber and
								// isWaiting as they are.
								alert.showAndWait().ifPresent(result -> {
									if (result.getButtonData() == ButtonBar.ButtonData.YES) {
										final UpdateProcedureService updateProcedure = 
											new UpdateProcedureService(expectedAutoUpdateServiceHash);
										// Equal hashes, ignoring case, run the auto-updater at
										// once; otherwise the download starts first.
										if (Main.getSettings().getAutoUpdateServiceHash()
												.equalsIgnoreCase(expectedAutoUpdateServiceHash))
											updateProcedure.runAutoUpdater();
										else updateProcedure.startDownload();
									} else showFailAlert(null);
								});
								break;
							default:
								// Any other code is shown verbatim in the alert.
								showFailAlert(LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY") +
									"\n\nResponse code: " + responseCode);
						}
					});
				} catch (IOException | InterruptedException ex) {
					// Network and interrupt failures reach the UI through runLater because this
					// catch runs on the worker thread.
					Platform.runLater(() -> 
						showFailAlert(LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")));
				}
			}).start();
		});
	}
	//-------------------------------------------------------------------------------------------------------
	private void showFailAlert(String message) {
		// showAndWait blocks until the dialog closes, so the form reappears only afterwards; a
		// null message skips the dialog but still restores the form.
		if (message != null) new Alert(Alert.AlertType.ERROR, message).showAndWait();
		throbber.stopAnimation();
		throbber.setVisible(false);
		setControlsVisible(true);
		isWaiting = false;
	}
	//-------------------------------------------------------------------------------------------------------
	private void setControlsVisible(boolean set) {
		buttonSubmit.setVisible(set);
		fieldUsername.setVisible(set);
		fieldPassword.setVisible(set);
		checkBoxRememberMe.setVisible(set);
		// Hiding clears the password only in login mode; in register mode it is kept so a failed
		// registration can be retried without retyping.
		if (!set && !isRegisterEnabled) fieldPassword.setText("");
	}
	//-------------------------------------------------------------------------------------------------------
	/** Switches the form between login and registration mode. */
	public void toggleRegisterControls() {
		// The text listeners fire only on changes, so entering register mode checks the current
		// non-empty values once here.
		isRegisterEnabled = !isRegisterEnabled;
		if (isRegisterEnabled) {
			buttonSubmit.setText(LanguageParser.getString("UI_AUTH_BUTTON_REGISTER"));
			getContent().getStyleClass().add("ui_home_panel_register");
			
			if (!fieldUsername.getText().isEmpty() && isUsernameInvalid(fieldUsername.getText()))
				fieldUsername.getStyleClass().add("ui_home_panel_register_form_invalid");
			if (!fieldPassword.getText().isEmpty() && isPasswordInvalid(fieldPassword.getText()))
				fieldPassword.getStyleClass().add("ui_home_panel_register_form_invalid");
		} else {
			buttonSubmit.setText(LanguageParser.getString("UI_AUTH_BUTTON_LOGIN"));
			getContent().getStyleClass().remove("ui_home_panel_register");
			
			// Leaving register mode drops the invalid markers, since login mode never shows them.
			fieldUsername.getStyleClass().remove("ui_home_panel_register_form_invalid");
			fieldPassword.getStyleClass().remove("ui_home_panel_register_form_invalid");
		}
	}
	//-------------------------------------------------------------------------------------------------------
	public boolean isWaiting() {
		// True while a request or its follow-up is in progress.
		return isWaiting;
	}
	//-------------------------------------------------------------------------------------------------------
	public boolean isRegisterEnabled() {
		return isRegisterEnabled;
	}
	//-------------------------------------------------------------------------------------------------------
	private static boolean isUsernameInvalid(String username) {
		// Length is checked before the pattern: "user!" has 5 characters but fails on "!".
		return username.length() < MIN_USERNAME_LENGTH || username.length() > MAX_USERNAME_LENGTH ||
			!username.matches(PATTERN_VALID_USERNAME);
	}
	//-------------------------------------------------------------------------------------------------------
	private static boolean isPasswordInvalid(String password) {
		// Only length counts; "aaaaaa" (6 characters) is valid.
		return password.length() < MIN_PASSWORD_LENGTH || password.length() > MAX_PASSWORD_LENGTH;
	}
	//-------------------------------------------------------------------------------------------------------
}
