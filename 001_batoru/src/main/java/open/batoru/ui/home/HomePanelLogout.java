package open.batoru.ui.home;

import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.text.Font;

import open.batoru.Main;
import open.batoru.core.Player;
import open.batoru.networking.LogoutProcedure;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UsernameDisplay;

/**
 * Shows the signed-in player and signs out.
 */
public class HomePanelLogout extends HomePanelOnline {
	
	private final Button buttonLogout;
	
	//-------------------------------------------------------------------------------------------------------
	public HomePanelLogout() {
		buttonLogout = new Button(LanguageParser.getString("UI_AUTH_BUTTON_LOGOUT"));
		buttonLogout.setFont(Font.font(LanguageParser.getString("UI_FONT"), 14));
		buttonLogout.setPrefWidth(120);
		buttonLogout.setOnAction(e -> logout());
		getContent().getChildren().add(buttonLogout);
	}
	//-------------------------------------------------------------------------------------------------------
	/** Shows the current player's name above the button. */
	public void update() {
		getContent().getChildren().setAll(new UsernameDisplay(Player.getUsername(), Orientation.HORIZONTAL), buttonLogout);
	}
	//-------------------------------------------------------------------------------------------------------
	private void logout() {
		// Closing an open game also resets the room controls; it does nothing when no game is open.
		UI.getTabGame().closeGame();
		LogoutProcedure.execute();
		Player.setUsername(null);
		Player.setKeyHash(null);
		Player.setCurrentRoom(null);
		// The next sign-in receives the full room state again.
		UI.getTabRooms().getRoomListOpen().clearAllEntries();
		UI.getTabRooms().getRoomListLive().clearAllEntries();
		UI.setTabEnabled(UI.getTabRooms(), false);
		UI.selectTab(UI.getTabHome());
		UI.getTabHome().toggleHomePanels(false);
		Main.updateWindowTitle("");
	}
	//-------------------------------------------------------------------------------------------------------
}
