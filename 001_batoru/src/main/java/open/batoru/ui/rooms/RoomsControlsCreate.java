/*
 * Builds the room-creation panel: a create button, a description field, format and starting-player
 * choices and three permission checkboxes, all prefilled from the LAST_ROOM_* settings. Pressing
 * the button checks the current deck against the chosen format and flags, then sends a
 * RoomCreateAttempt on a new thread. A successful reply registers the room in the open list,
 * selects it, switches the room controls and saves the chosen values as the new LAST_ROOM_*
 * defaults, so the next panel starts from them. The flag bits built by getRoomFlags are the same
 * bits the constructor reads back from LAST_ROOM_FLAGS.
 */
package open.batoru.ui.rooms;

import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import open.batoru.Main;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.connection.RoomCreateAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.service.UpdateProcedureService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.deck.DeckCompatibilityService;
import open.batoru.ui.deck.OptionFilters;

public class RoomsControlsCreate extends VBox {

    private final Button buttonCreate;
    private final TextField fieldDescription;
    private final ComboBox<String> boxFormat, boxStartingPlayer;
    private final CheckBox checkAllowSpectators, checkAllowUnreleased, checkAllowUnrestricted;

    public RoomsControlsCreate() {
        setSpacing(10);

        buttonCreate = new Button(LanguageParser.getString("UI_ROOM_CREATE_BUTTON"));
        buttonCreate.setPrefHeight(25);
        // Binding the preferred width to the panel's width makes the button stretch with the
        // panel.
        buttonCreate.prefWidthProperty().bind(widthProperty());
        buttonCreate.setOnAction(e -> onActionRoomCreate());

        fieldDescription = new TextField(Main.getSettings().getParser().getValue("LAST_ROOM_DESC"));
        fieldDescription.setPromptText(LanguageParser.getString("UI_ROOM_CREATE_DESC"));

        HBox containerFormat = new HBox();
        containerFormat.setAlignment(Pos.CENTER_LEFT);
        containerFormat.setSpacing(5);
        Label labelFormat = new Label(LanguageParser.getString("UI_ROOM_CREATE_FORMAT"));
        boxFormat = new ComboBox(OptionFilters.getFormatList());
        boxFormat.getItems().removeFirst(); // Removes no format filter, leaving only the play formats
        // The stored value is the format id saved after the last successful creation, used
        // directly as an index into the list left after the removal; a non-numeric stored value
        // makes parseInt throw while the panel is being built.
        boxFormat.getSelectionModel().select(Integer.parseInt(Main.getSettings().getParser().getValue("LAST_ROOM_FORMAT")));
        containerFormat.getChildren().addAll(labelFormat, boxFormat);

        HBox containerStartingPlayer = new HBox();
        containerStartingPlayer.setAlignment(Pos.CENTER_LEFT);
        containerStartingPlayer.setSpacing(5);
        Label labelStartingPlayer = new Label(LanguageParser.getString("UI_ROOM_CREATE_START_PLAYER"));
        boxStartingPlayer = new ComboBox();
        // Labels are added in enum declaration order, which is why the selected index can later be
        // handed to getStartingPlayerById.
        for(Room.StartingPlayer startingPlayer : Room.StartingPlayer.values()) {
            boxStartingPlayer.getItems().add(startingPlayer.getLabel());
        }
        boxStartingPlayer.getSelectionModel().select(Integer.parseInt(Main.getSettings().getParser().getValue("LAST_ROOM_START_PLAYER")));
        containerStartingPlayer.getChildren().addAll(labelStartingPlayer, boxStartingPlayer);

        checkAllowSpectators = new CheckBox(LanguageParser.getString("UI_ROOM_CREATE_ALLOW_SPEC"));
        checkAllowUnreleased = new CheckBox(LanguageParser.getString("UI_ROOM_CREATE_ALLOW_UNRELEASED"));
        checkAllowUnrestricted = new CheckBox(LanguageParser.getString("UI_ROOM_CREATE_ALLOW_RESTRICTED"));

        // Bit 1 is spectators, bit 2 unreleased cards, bit 4 unrestricted cards, the same layout
        // getRoomFlags produces; for example a stored 5 (1|4) ticks spectators and unrestricted
        // and leaves unreleased unticked.
        int lastRoomFlags = Integer.parseInt(Main.getSettings().getParser().getValue("LAST_ROOM_FLAGS"));
        checkAllowSpectators.setSelected((lastRoomFlags&1)!=0);
        checkAllowUnreleased.setSelected((lastRoomFlags&2)!=0);
        checkAllowUnrestricted.setSelected((lastRoomFlags&4)!=0);

        getChildren().addAll(buttonCreate, fieldDescription, containerFormat, containerStartingPlayer,
                             checkAllowSpectators, checkAllowUnreleased, checkAllowUnrestricted);
    }

    private void onActionRoomCreate() {

        // Verifies that the deck is compatible with the selected format and room flags
        CardConst.PlayFormat playFormat = CardConst.PlayFormat.getPlayFormatByLabel(boxFormat.getValue());
        // The check uses the deck currently set in the settings and the checkbox states, not any
        // stored room data, since no room exists yet.
        DeckCompatibilityService service = new DeckCompatibilityService();
        Optional<String> message = service.getCompatibilityMessage(Main.getSettings().getCurrentDeck(),
                checkAllowUnreleased.isSelected(), checkAllowUnrestricted.isSelected(), playFormat);
        // Any message means the deck fails a check; the warning blocks until dismissed and no
        // request is sent.
        if(message.isPresent()) {
            new Alert(Alert.AlertType.WARNING, message.get()).showAndWait();
            return;
        }

        // The starting player comes from the selected index rather than the label, relying on the
        // combo box order matching the enum.
        Room.StartingPlayer startingPlayer = Room.StartingPlayer.getStartingPlayerById(boxStartingPlayer.getSelectionModel().getSelectedIndex());
        sendRoomCreateAttempt(getDescriptionText(), getRoomFlags(), playFormat, startingPlayer);
    }

    private void sendRoomCreateAttempt(String description, int roomFlags, CardConst.PlayFormat playFormat,
                                       Room.StartingPlayer startingPlayer) {
        // The button is disabled before the request so further clicks cannot send a second attempt
        // while one is pending; only the failure path below enables it again.
        setRoomCreationEnabled(false);
        RunnableConnection connection = new RunnableConnection(
            () -> new RoomCreateAttempt(description, roomFlags, playFormat, startingPlayer),
            // Subprocess handling the received response
            (socketReceiver, pp, status) -> {
                // A timeout gets an alert; other failures show nothing except in the
                // version-mismatch case, but every failure re-enables the create button.
                if(status != RunnableConnection.ResponseStatus.SUCCESS) {
                    if(status == RunnableConnection.ResponseStatus.TIMEOUT) {
                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();
                    }
                    setRoomCreationEnabled(true);
                    // Special case where the server's version mismatches with the client's version
                    if(pp != null && pp.getPacketData().equals("!6")){
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageParser.getString("UI_ALERT_UPDATE"), ButtonType.YES, ButtonType.NO);
                        alert.setHeaderText(LanguageParser.getString("UI_ALERT_UPDATE_HEADER"));
                        alert.showAndWait();
                        if(alert.getResult().getButtonData() == ButtonBar.ButtonData.YES){
                            UpdateProcedureService updateProcedure = new UpdateProcedureService(null);
                            updateProcedure.runAutoUpdater();
                        }
                    }
                    return;
                }
                // The reply's first data argument is the id of the new room.
                int roomId = Integer.parseInt(pp.getDataArgument(0));
                // The room is built from the values captured when the request was sent, not from
                // the current widget states, with the local player as owner.
                Room room = UI.getTabRooms().getRoomCoordinator().getRoomOrDefault(roomId, roomFlags, playFormat, startingPlayer, Player.getUsername());
                OpenRoomEntry entry = new OpenRoomEntry(room, description);
                UI.getTabRooms().getRoomListOpen().addEntry(entry);
                entry.select();
                UI.getTabRooms().getControls().toggleRoomControls(true);
                UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(true);
                UI.getTabRooms().getControls().getControlsOpen().startTextAnimation();

                // Defaults are saved only after a successful reply, so a rejected or timed-out
                // attempt leaves the previous LAST_ROOM_* values untouched.
                updateDefaultRoomSettings(description, roomFlags, playFormat.getId(), startingPlayer.getId());
            }
        );
        // The request runs off the calling thread so the UI is not blocked while waiting for the
        // server.
        new Thread(connection).start();
    }

    private void updateDefaultRoomSettings(String description, int roomFlags, int idPlayFormat, int idStartingPlayer) {
        Main.getSettings().getParser().updateValue("LAST_ROOM_DESC", description);
        Main.getSettings().getParser().updateValue("LAST_ROOM_FORMAT", String.valueOf(idPlayFormat));
        Main.getSettings().getParser().updateValue("LAST_ROOM_START_PLAYER", String.valueOf(idStartingPlayer));
        Main.getSettings().getParser().updateValue("LAST_ROOM_FLAGS", String.valueOf(roomFlags));
        Main.getSettings().getParser().writeSettings();
    }

    public void setRoomCreationEnabled(boolean isEnabled) {
        buttonCreate.setDisable(!isEnabled);
    }

    public String getDescriptionText() {
        // Keeps at most the first 32 characters, then strips every '|' and '~'; stripping happens
        // after truncation, so for example 32 characters containing two '|' come out as 30
        // characters.
        return fieldDescription.getText().substring(0, Math.min(fieldDescription.getText().length(),32))
            .replaceAll("\\|", "")
            .replaceAll("~", "");
    }

    private int getRoomFlags() {
        // Each ticked checkbox ORs in its bit; spectators plus unreleased gives 1|2 = 3, all three
        // give 7, none gives 0.
        int roomFlags = 0;
        if(checkAllowSpectators.isSelected()) {
            roomFlags |= 1;
        }
        if(checkAllowUnreleased.isSelected()) {
            roomFlags |= 2;
        }
        if(checkAllowUnrestricted.isSelected()) {
            roomFlags |= 4;
        }
        return roomFlags;
    }
}
