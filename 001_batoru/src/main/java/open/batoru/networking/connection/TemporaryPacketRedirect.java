package open.batoru.networking.connection;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import open.batoru.networking.NetworkReceiver;
import open.batoru.networking.PacketParser;

/**
 * Used to handle network packets that are expected to be received at some point (with a timeout).
 * <br>This will setup a redirect for received packets matching the given token and wait until a timeout of about 20 seconds.
 */
public class TemporaryPacketRedirect {


	@FunctionalInterface public interface ResponseHandler{
		void handle(PacketParser packetData, RedirectResponseStatus status);
	}
	public enum RedirectResponseStatus{

		/**
		 * The requested redirect timed out.
		 */
		TIMEOUT,

		/**
		 * The redirected packet was an error response.
		 */
		INVALID,

		/**
		 * The original redirected packet succeeded.
		 */
		SUCCESS
	}


	private final NetworkReceiver receiver;
	private final String token;
	private final ResponseHandler handlerOnReceived;

	/**
	 * Daemon timer, so a pending timeout never keeps the JVM alive on exit.
	 */
	private final Timer timer = new Timer(true);

	public TemporaryPacketRedirect(NetworkReceiver receiver, String token, ResponseHandler handlerResponse){
		this.receiver = receiver;
		this.token = token;
		this.handlerOnReceived = handlerResponse;
	}

	/**
	 * Quickly setups the redirect, being created to receive the expected target packet.
	 */
	public void activate(){

		// sets up the redirect
		receiver.setPacketRedirectByToken(token, pp -> {
			// Removing the redirect first stops later packets with this token from reaching this
			// handler, and cancelling the timer keeps the timeout from firing after a response.
			receiver.stopPacketRedirectByToken(token);
			timer.cancel();

			// SUCCESS when the data is exactly "!1" or is not a response code; any other response
			// code is reported as INVALID.
			handlerOnReceived.handle(pp, (pp.getPacketData().equals("!1") || !pp.isDataResponseCode() ? RedirectResponseStatus.SUCCESS : RedirectResponseStatus.INVALID));
		});

		// create a timer to stop the redirect after some additional time
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				receiver.stopPacketRedirectByToken(token);
				// The timeout is delivered on the JavaFX thread with null packet data.
				Platform.runLater(() -> handlerOnReceived.handle(null, RedirectResponseStatus.TIMEOUT));
			}
		}, 20000);
	}
}
