package open.batoru.ui.home;

import javafx.scene.control.Button;
import javafx.scene.text.Font;

import open.batoru.parsers.LanguageParser;

/**
 * Switches the auth form between login and registration.
 */
public class HomePanelRegister extends HomePanelOnline {
	
	//-------------------------------------------------------------------------------------------------------
	public HomePanelRegister(HomePanelAuth panelAuth) {
		Button buttonToggle = new Button(LanguageParser.getString("UI_AUTH_BUTTON_REGISTER"));
		buttonToggle.setFont(Font.font(LanguageParser.getString("UI_FONT"), 14));
		buttonToggle.setPrefWidth(120);
		buttonToggle.setOnAction(e -> {
			// The form keeps its mode while a request is running.
			if (panelAuth.isWaiting()) return;
			panelAuth.toggleRegisterControls();
			// The button offers the other mode.
			buttonToggle.setText(LanguageParser.getString(panelAuth.isRegisterEnabled() ? "UI_AUTH_BUTTON_LOGIN" : "UI_AUTH_BUTTON_REGISTER"));
		});
		getContent().getChildren().add(buttonToggle);
	}
	//-------------------------------------------------------------------------------------------------------
}
