/*
 * A list row for a room that another player has opened, which the local player clicks to ask to
 * join as guest. The constructor lays out the host name, description, a settings line and a format
 * background, plus a hidden bar with a leave button and a waiting animation. A click runs a deck
 * check, locks room creation and deck building, and sends a join request on a new thread. On
 * success the response selects the row, which makes its room the player's current room, and shows
 * the bar. Leave sends the opposite request, and `Player.getCurrentRoom()` guards both actions.
 */
package open.batoru.ui.rooms;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.Text;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.connection.RoomGuestJoinAttempt;
import open.batoru.networking.connection.RoomGuestLeaveAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.service.UpdateProcedureService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThinkingText;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;
import open.batoru.ui.UsernameDisplay;
import open.batoru.ui.deck.DeckCompatibilityService;

public class OpenRoomEntry extends RoomListEntry {
	
	/**
	 * Holds the leave button and waiting text; it stays hidden and unmanaged until a join request
	 * succeeds.
	 */
	private final HBox containerButton = new HBox();
	private final Button buttonLeave = new Button("Leave");
	private final ThinkingText textWaiting;
	private final UsernameDisplay usernameDisplay;
	
	/**
	 * Flag bits read in `onActionRoomJoin` for the deck compatibility check.
	 */
	private final int roomFlags;
	private final CardConst.PlayFormat playFormat;
	
	public OpenRoomEntry(Room room, String description) {
		super(room);
		setMinHeight(85);
		
		roomFlags = room.getRoomFlags();
		playFormat = room.getPlayFormat();
		final Room.StartingPlayer startingPlayer = room.getStartingPlayer();
		
		usernameDisplay = new UsernameDisplay(room.getPlayerData(Game.GamePlayerRole.HOST).getPlayerName(), Orientation.HORIZONTAL);
		
		// MISC TEXTS ====================================================
		final Text textDescription = new Text(description);
		textDescription.setFill(Color.DIMGREY);
		textDescription.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontPosture.ITALIC, 12));
		
		// Optional symbols come first, then the format label, and a starting-player note only when
		// the start is not RANDOM, e.g. "<label> (<player label> <info text>)".
		String settingsString = "";
		if (room.areSpectatorsAllowed()) settingsString += "\uD83D\uDC41 ";
		if (room.areUnreleasedCardsAllowed()) settingsString += "\u231B ";
		if (room.areRestrictedCardsAllowed()) settingsString += "\u26D4 ";
		settingsString += playFormat.getLabel();
		if (startingPlayer != Room.StartingPlayer.RANDOM) {
			settingsString += " (" + startingPlayer.getLabel() + " " + LanguageParser.getString("UI_ROOM_START_PLAYER_INFO") + ")"; 
		}
		
		final Text textSettings = new Text(settingsString);
		// `loadFont` returns null when the file can't be loaded, and the text then keeps its
		// default font.
		final Font symbolFont = Font.loadFont("file:fonts/Symbola-12.ttf", 12);
		if (symbolFont != null) textSettings.setFont(symbolFont);
		// ===============================================================
		
		StackPane.setAlignment(usernameDisplay, Pos.TOP_LEFT);
		StackPane.setAlignment(textDescription, Pos.CENTER_LEFT);
		StackPane.setAlignment(textSettings, Pos.BOTTOM_LEFT);
		
		containerButton.setSpacing(5);
		containerButton.setAlignment(Pos.CENTER_LEFT);
		containerButton.setPadding(new Insets(5, 0, 0, 0));
		textWaiting = new ThinkingText(LanguageParser.getString("UI_ROOM_WAIT_HOST"));
		textWaiting.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontPosture.ITALIC, 12));
		containerButton.getChildren().addAll(buttonLeave, textWaiting);
		getContentExtra().getChildren().add(containerButton);
		containerButton.setVisible(false);
		// Unmanaged as well as invisible, so the hidden bar takes no height in the row.
		containerButton.setManaged(false);
		
		final ImageView background = new ImageView(Main.getImageCache().getPlayFormatImage(playFormat));
		background.setOpacity(0.25);
		StackPane.setAlignment(background, Pos.CENTER_RIGHT);
		
		getContent().getChildren().addAll(
				background,
				usernameDisplay,
				textDescription,
				textSettings
		);
		
		// This handler is removed while a join request is pending and put back on failure or after
		// leaving.
		setOnMouseClicked(_ -> onActionRoomJoin());
		buttonLeave.setOnAction(_ -> onActionRoomLeave());
	}
	
	@Override
	public void select() {
		// Checked before `super.select()`, which sets the selected state, so the badge outline
		// only changes on a real transition.
		if (!isSelected()) usernameDisplay.setBoxStyle("ui_rooms_panel_list_entry_selected_badge_outline", true);
		super.select();
	}
	
	@Override
	public void deselect() {
		if (isSelected()) usernameDisplay.setBoxStyle("ui_rooms_panel_list_entry_selected_badge_outline", false);
		super.deselect();
	}
	
	@Override
	public void onEntryRemoved() {
		textWaiting.stopAnimation();
		// Identity comparison; only when the removed room is the one the player joined are the
		// current room and the locked controls reset.
		if (Player.getCurrentRoom() == getRoom()) {
			Player.setCurrentRoom(null);
			UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
			UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(true);
			UserAttentionNotifier.notifyUser(true, UI.getTabRooms());
		}
	}
	
	private void onActionRoomJoin() {
		// A player already in a room can't join another.
		if (Player.getCurrentRoom() != null) return;
		
		final DeckCompatibilityService service = new DeckCompatibilityService();
		// Bit 2 and bit 4 of the flags are passed, in that order, as the two boolean arguments.
		final Optional<String> message = service.getCompatibilityMessage(
				Main.getSettings().getCurrentDeck(),
				(roomFlags & 2) != 0,
				(roomFlags & 4) != 0, 
				playFormat
		);
		if (message.isPresent()) {
			final Alert alert = new Alert(Alert.AlertType.WARNING, message.get());
			alert.showAndWait();
			return;
		}
		
		// Prevents the Player from clicking on other rooms while the server confirms their participation
		UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(false);
		UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(false);
		// Dropping the click handler stops repeated clicks from sending a second join request
		// while this one is pending.
		setOnMouseClicked(null);
		
		// The first lambda builds the request, the second handles the response with its status;
		// the connection runs on the thread started at the end of the method.
		final RunnableConnection connection = new RunnableConnection(() -> new RoomGuestJoinAttempt(getRoom().getRoomId()), // Request data
				(socketReceiver, pp, status) ->  { // Response
			if (status != RunnableConnection.ResponseStatus.SUCCESS) { // Failure
				if (status == RunnableConnection.ResponseStatus.TIMEOUT) new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();
				UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
				UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(true);
				setOnMouseClicked(_ -> onActionRoomJoin());
				
				// A failure response carrying this exact packet data leads to the update prompt
				// after the controls are unlocked.
				if (pp != null && pp.getPacketData().equals("!6")) {
					final Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageParser.getString("UI_ALERT_UPDATE"), ButtonType.YES, ButtonType.NO);
					alert.setHeaderText(LanguageParser.getString("UI_ALERT_UPDATE_HEADER"));
					alert.showAndWait();
					
					if (alert.getResult().getButtonData() != ButtonBar.ButtonData.YES) return;
				
					final UpdateProcedureService updateProcedure = new UpdateProcedureService(null);
					updateProcedure.runAutoUpdater();
				}
				
				return;
			}
			
			// If some room became current while the request was pending, the success is ignored.
			if (Player.getCurrentRoom() != null) return;
			
			select();
			containerButton.setVisible(true);
			containerButton.setManaged(true);
			textWaiting.playAnimation();
		});
		new Thread(connection).start();
	}
	
	private void onActionRoomLeave() {
		if (Player.getCurrentRoom() == null) return;
		
		// Disabled until the response arrives so a second leave request can't be sent.
		buttonLeave.setDisable(true);
		
		final RunnableConnection connection = new RunnableConnection(() -> new RoomGuestLeaveAttempt(getRoom().getRoomId()), // Request data
				(socketReceiver, pp, status) ->  { // Response
			if (status != RunnableConnection.ResponseStatus.SUCCESS) { // Failure
				if (status == RunnableConnection.ResponseStatus.TIMEOUT) new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();
				buttonLeave.setDisable(false);
				return;
			}
			
			// Nothing to undo if the player already left the room by another path.
			if (Player.getCurrentRoom() == null) return;
			
			deselect();
			containerButton.setVisible(false);
			containerButton.setManaged(false);
			buttonLeave.setDisable(false);
			textWaiting.stopAnimation();
			
			UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
			UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(true);
			// Puts back the join handler removed in `onActionRoomJoin`.
			setOnMouseClicked(_ -> onActionRoomJoin());
		});
		new Thread(connection).start();
	}
	
	public int getRoomFlags() { return roomFlags; }
	
	public CardConst.PlayFormat getPlayFormat() { return playFormat; }
	
}
