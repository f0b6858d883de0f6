/*
 * The side panel of the rooms tab: either the create-room controls or the open-room controls, then
 * the current deck with a load button, then the online player count. `toggleRoomControls` switches
 * between the two control sets and locks deck building while in a room.
 */
package open.batoru.ui.rooms;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import open.batoru.Main;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class RoomsControls {
	
	private final VBox node = new VBox();
	private final VBox content = new VBox();
	
	private final RoomsControlsCreate controlsCreate = new RoomsControlsCreate();
	private final RoomsControlsOpen controlsOpen = new RoomsControlsOpen();
	
	private final TextField fieldCurrentDeck;
	private final Button buttonDeckLoad;
	/**
	 * Shows "?" until the first `updateOnlinePlayersCount` call.
	 */
	private final Label labelOnlinePlayers = new Label(LanguageParser.getString("UI_ROOM_INFO_ONLINE") + " ?");
	
	/**
	 * Used for the load button's minimum width and subtracted from the panel width to size the
	 * deck field.
	 */
	private static final int DECK_BUTTON_WIDTH = 50;
	
	public RoomsControls() {
		node.setPadding(new Insets(0, 0, 0, 10));
		node.setSpacing(10);
		
		content.setSpacing(10);
		content.getChildren().addAll(controlsCreate, controlsOpen);
		// Hidden and unmanaged at first, since the player starts in no room.
		controlsOpen.setVisible(false);
		controlsOpen.setManaged(false);
		
		final HBox containerDeck = new HBox();
		containerDeck.setAlignment(Pos.CENTER_LEFT);
		containerDeck.setSpacing(5);
		
		buttonDeckLoad = new Button(LanguageParser.getString("UI_ROOM_DECK_BUTTON_LOAD"));
		buttonDeckLoad.setMinSize(DECK_BUTTON_WIDTH, 25);
		buttonDeckLoad.setOnAction(_ -> Main.getSettings().loadDeckFile());
		
		final Label labelDeck = new Label(LanguageParser.getString("UI_ROOM_DECK_DISPLAY"));
		fieldCurrentDeck = new TextField(Main.getSettings().getCurrentDeckFileName());
		// Disabled so it only displays the deck file name, which changes through the load button.
		fieldCurrentDeck.setDisable(true);
		fieldCurrentDeck.prefWidthProperty().bind(node.widthProperty().subtract(DECK_BUTTON_WIDTH));
		
		containerDeck.getChildren().addAll(buttonDeckLoad, fieldCurrentDeck);
		
		node.getChildren().addAll(
				content,
				new Separator(),
				labelDeck,
				containerDeck,
				new Separator(),
				labelOnlinePlayers
		);
	}
	
	public void toggleRoomControls(boolean isInRoom) {
		// Exactly one of the two control sets is visible at a time.
		controlsCreate.setVisible(!isInRoom);
		controlsCreate.setManaged(!isInRoom);
		
		controlsOpen.setVisible(isInRoom);
		controlsOpen.setManaged(isInRoom);
		// Leaving a room empties the list of waiting players.
		if (!isInRoom) controlsOpen.clearPlayers();
		
		UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(!isInRoom);
	}
	
	public void updateOnlinePlayersCount(int count) { labelOnlinePlayers.setText(LanguageParser.getString("UI_ROOM_INFO_ONLINE") + " " + count); }
	
	public void updateCurrentDeckFileName() { fieldCurrentDeck.setText(Main.getSettings().getCurrentDeckFileName()); }
	
	public void disableDeckLoadButton(boolean set) { buttonDeckLoad.setDisable(set); }

	public RoomsControlsCreate getControlsCreate() { return controlsCreate; }
	
	public RoomsControlsOpen getControlsOpen() { return controlsOpen; }

	public VBox getNode() { return node; }
	
}
