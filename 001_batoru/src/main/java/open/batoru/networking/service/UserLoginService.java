/*
 * Logs the user in on a background thread through a RunnableConnection built with LoginAttempt. A
 * failed status is passed straight to the handler. On success a NetworkFrame is created if none
 * exists, a RoomsReceiver is started on the login socket and the handler is told SUCCESS. The
 * first argument of the reply then decides between opening the room list and reconnecting to a
 * running game.
 */
package open.batoru.networking.service;

import javafx.application.Platform;

import open.batoru.core.Player;
import open.batoru.networking.NetworkFrame;
import open.batoru.networking.RoomsReceiver;
import open.batoru.networking.UsernameData;
import open.batoru.networking.connection.LoginAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.ui.UI;

public class UserLoginService{

	@FunctionalInterface public interface LoginHandler{
		void handle(RunnableConnection.ResponseStatus status);
	}
	private final LoginHandler handler;
	private Thread thread;

	public UserLoginService(LoginHandler handler){
		this.handler = handler;
	}

	public void start(){
		if(thread != null){
			return;
		}

		RunnableConnection connection = new RunnableConnection(LoginAttempt::new, (socketReceiver, pp, status) -> {
			if(status != RunnableConnection.ResponseStatus.SUCCESS){
				handler.handle(status);
				return;
			}

			// An existing frame is reused, so a repeated login only starts a new rooms receiver on
			// it.
			if(Player.getNetworkFrame() == null){
				NetworkFrame networkFrame = new NetworkFrame();
				Player.setNetworkFrame(networkFrame);
			}
			Player.getNetworkFrame().startRoomsReceiver(new RoomsReceiver(socketReceiver));

			// successful login
			handler.handle(RunnableConnection.ResponseStatus.SUCCESS);
			// A first argument starting with "!" means no running game; a second argument, if
			// present, is appended to the username for UsernameData.
			if(pp.getDataArgument(0).startsWith("!")){
				// not in a game
				if(pp.getDataArgsNum() > 1){
					UsernameData.updateAndGet(Player.getUsername() + pp.getDataArgument(1));
				}
				UI.selectTab(UI.getTabRooms());
			}else{
				// edge case:
				// reconnect immediately to a game
				UI.setTabEnabled(UI.getTabRooms(), true);

				// An optional leading "@" argument is handled first, then come the port offset,
				// the game id and the room data, e.g. "@x", "3", "42", ... gives portOffset 3 and
				// gameId 42.
				int startArg = 0;
				if(pp.getDataArgument(0).startsWith("@")){
					UsernameData.updateAndGet(Player.getUsername() + pp.getDataArgument(startArg++));
				}
				int portOffset = Integer.parseInt(pp.getDataArgument(startArg));
				int gameId = Integer.parseInt(pp.getDataArgument(startArg + 1));

				// The room data is the packet text from the first place the third argument after
				// the start appears, up to the end.
				String exportedRecordData = pp.getPacketData().substring(pp.getPacketData().indexOf(pp.getDataArgument(startArg + 2)));
				Player.getNetworkFrame().getRoomsReceiver().parseRoomQueryData(exportedRecordData);

				// GameReconnectService builds UI and alerts, so it is started on the FX thread.
				Platform.runLater(() -> {
					GameReconnectService service = new GameReconnectService(portOffset, gameId);
					service.start();
				});
			}
		});

		thread = new Thread(connection);
		thread.start();
	}
}
