/*
 * Rebuilds a game the user was still in when they reconnect. start finds the user's room, creates
 * the Game with the user's role and readies the game tab, then runs a reconnect attempt on its own
 * thread. On success the reply's packet data is a checksum; GameDataDownloadService fetches the
 * recorded game under that name and checks its hash. The lines after the first are then fed
 * through a FakeGameReceiver at a 0.01 speed multiplier behind a black screen, which fast-forwards
 * the game to its current state. The Game is set as current before connecting because the download
 * callback reads it back through Game.getCurrentGame().
 */
package open.batoru.networking.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Alert;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.connection.GameSendPlayerReconnectAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Attempts to reconnect to a game and fast forward it to recover the game state.
 * <br>After connecting, the game data is downloaded and replayed at high speed.
 */
public class GameReconnectService{

	private final int gameId;

	private final int portOffset;
	private Thread thread;

	public GameReconnectService(int portOffset, int gameId){
		this.portOffset = portOffset;
		this.gameId = gameId;
	}

	public void start(){
		// Only the first call does anything: thread is set below and never cleared, so each
		// instance reconnects at most once.
		if(thread != null){
			return;
		}
		Room room = UI.getTabRooms().getRoomCoordinator().getRoomByUsername(Player.getUsername());
		if(room == null || UI.getTabRooms().getRoomListLive().getEntry(room.getRoomId()) == null){
			// invalid room
			return;
		}
		UI.getTabRooms().getRoomListLive().getEntry(room.getRoomId()).select();
		// The role is HOST only when the room's host name equals this user's name; any other case,
		// including a second player, is treated as GUEST.
		Game.GamePlayerRole currentRole = (room.getPlayerData(Game.GamePlayerRole.HOST).getPlayerName().equals(Player.getUsername())) ? Game.GamePlayerRole.HOST : Game.GamePlayerRole.GUEST;
		Game game = new Game(portOffset, gameId, currentRole, room);
		Game.setCurrentGame(game);

		if(currentRole == Game.GamePlayerRole.HOST){
			UI.getTabRooms().getControls().toggleRoomControls(true);
			UI.getTabRooms().getControls().getControlsOpen().setListControlsEnabled(false);
			UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(true);
		}

		UI.getTabGame().prepareNewGame(Player.getUsername(), room.getPlayerData(Game.GamePlayerRole.getOpponentRole(currentRole)).getPlayerName());
		UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_RECONNECT_GAME"));
		UI.setTabInfo(UI.getTabGame(), UI.getTabInfo(UI.getTabGame()) + " [#" + gameId + "]");

		// The callback receives the game socket receiver, the reply packet and the connection
		// status.
		RunnableConnection connectionGame = new RunnableConnection(() -> new GameSendPlayerReconnectAttempt(portOffset), (socketReceiverGame, ppGame, statusGame) -> {

			// Any status other than SUCCESS undoes what start set up: the room entry is deselected
			// and removed, the game tab is closed and the room list controls are handed back.
			if(statusGame != RunnableConnection.ResponseStatus.SUCCESS){
				Alert alert = new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_RECONNECT"));
				alert.showAndWait();
				UI.getTabRooms().getRoomListLive().getEntry(room.getRoomId()).deselect();
				UI.getTabRooms().getRoomListLive().removeEntry(room.getRoomId());
				UI.getTabGame().closeGame();
				UI.getTabRooms().getControls().toggleRoomControls(false);
				UI.getTabRooms().getControls().getControlsOpen().setListControlsEnabled(true);
				return;
			}

			UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_RECONNECT_DOWNLOAD"));

			String checksum = ppGame.getPacketData();
			// The handler runs on the FX thread. If the download threw, the temp file was deleted
			// first, so readAllLines fails and the alert below is shown instead.
			GameDataDownloadService service = new GameDataDownloadService(checksum, pathTemp -> {
				List<String> cachedData;
				try{
					cachedData = Files.readAllLines(pathTemp);
				}catch(IOException ex){
					new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_RECONNECT_DOWNLOAD") + "\n" + ex.getMessage()).showAndWait();
					return;
				}

				// The state is set to GAME_SETUP before the tab is initialised and before any
				// replayed packet reaches the game.
				Game.getCurrentGame().setGameState(Game.GameState.GAME_SETUP);
				UI.getTabGame().initNewGame();

				// drop the first line of the downloaded data
				cachedData.removeFirst();

				// replay the downloaded data through a fake receiver
				FakeGameReceiver fakeReceiverGame = new FakeGameReceiver(cachedData, socketReceiverGame, portOffset);
				// The fake receiver gets both the cached lines and the live socket receiver, and
				// is also stored on the game, so the game can reach it later.
				Player.getNetworkFrame().startGameReceiver(fakeReceiverGame);
				Game.getCurrentGame().setFakeReceiver(fakeReceiverGame);

				UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_RECONNECT_FASTFORWARD"));
				UI.getTabGame().getFieldSceneOverlay().showBlackScreen(true);
				Game.getCurrentGame().getGameSpeedController().setMultiplier(0.01);
				Game.getCurrentGame().initStartActions();
			});
			service.start();
		});

		// Assigning thread here is what makes later start calls return early.
		thread = new Thread(connectionGame);
		thread.start();
	}
}
