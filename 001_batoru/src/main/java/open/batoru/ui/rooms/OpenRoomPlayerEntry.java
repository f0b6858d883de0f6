/*
 * One row per player waiting in the local player's open room: a start-game button next to the
 * player's name. Pressing the button hands that username to
 * `RoomsControlsOpen.onActionRoomGameStart`.
 */
package open.batoru.ui.rooms;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UsernameDisplay;

public class OpenRoomPlayerEntry extends HBox {

	private final String username;
	
	public OpenRoomPlayerEntry(RoomsControlsOpen controls, String username) {
		this.username = username;
		
		final UsernameDisplay usernameDisplay = new UsernameDisplay(username, Orientation.HORIZONTAL);
		setSpacing(10);
		setAlignment(Pos.CENTER_LEFT);
		final Button buttonOpen = new Button(LanguageParser.getString("UI_ROOM_START_GAME_BUTTON"));
		getChildren().addAll(buttonOpen, usernameDisplay);
				
		// The captured username decides which player the game is started with.
		buttonOpen.setOnAction(_ -> controls.onActionRoomGameStart(username));
	}
	
	public String getUsername() { return username; }
	
}
