/*
 * Runs a ConnectionAttempt, usually on a worker thread, and reports its outcome to a handler on
 * the JavaFX thread. The attempt comes from a factory so its construction errors can be caught
 * here. Timeouts, replies and construction failures each become one ResponseStatus, delivered with
 * the attempt's socket and the parsed packet when they exist.
 */
package open.batoru.networking.connection;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javafx.application.Platform;

import open.batoru.networking.PacketParser;

public record RunnableConnection(SampleConnectionHandler handlerSample, OnResponseReceivedHandler handlerOnReceived) implements Runnable {
    
    @FunctionalInterface
    public interface SampleConnectionHandler {
        
        ConnectionAttempt getConnection() throws SocketException, UnknownHostException;
    }
    
    @FunctionalInterface
    public interface OnResponseReceivedHandler {

        void handle(DatagramSocket socketReceiver, PacketParser pp, ResponseStatus status);
    }
    
    public static enum ResponseStatus {
        
        ERROR, TIMEOUT, INVALID, SUCCESS;
    }

    @Override
    public void run() {
        try {
            ConnectionAttempt attempt = handlerSample.getConnection();
            attempt.setOnConnectionTimedOut(() -> this.callHandler(attempt.getSocket(), null, ResponseStatus.TIMEOUT));
            attempt.setOnConnectionReceived(pp -> {
                // A reply is INVALID only if it is a response code and neither the whole payload
                // nor its first argument is "!1". Every other reply is SUCCESS.
                this.callHandler(attempt.getSocket(), pp, !pp.getPacketData().equals("!1")
                                                          && !pp.getDataArgument(0).equals("!1")
                                                          && pp.isDataResponseCode()
                                                          ? ResponseStatus.INVALID : ResponseStatus.SUCCESS);
            });
            attempt.send();
        } catch (SocketException | UnknownHostException ex) {
            System.err.println(ex.getMessage()); // just log
            // A failed construction has no socket or packet, so the handler gets nulls with ERROR.
            Platform.runLater(() -> this.callHandler(null, null, ResponseStatus.ERROR));
        }
    }
    
    private void callHandler(DatagramSocket socketReceiver, PacketParser pp, ResponseStatus status) {
        // Every outcome reaches the handler through Platform.runLater, so it may update the UI
        // directly.
        Platform.runLater(() -> handlerOnReceived.handle(socketReceiver, pp, status));
    }
}
