/*
 * Keeps the player registered by resending the key hash, a timestamp and the public address every
 * second on the receiver's shared socket until a 0X reply is marked satisfying.
 */
package open.batoru.networking.connection;

import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetworkReceiver;

public class HeartbeatAttempt extends ConnectionAttempt {
    
    /**
     * Starts at 0, so the first pre-send query happens at once. After that a STUN query goes out
     * every 10 sends.
     */
    private int ticksToNextSTUNQuery;
    
    public HeartbeatAttempt(NetworkReceiver receiver) throws UnknownHostException {
        super(receiver.getSocket(), "0", receiver.getSendPort());
        setReceive(ReceiveType.RELIABLE_REQUEST);
        setReceiveRequestPeriod(1000);
        setReceiveExpectedToken("0X");
        setOnRequestPreSend(() -> {
            if (receiver.getStunResolver() != null && --ticksToNextSTUNQuery <= 0) {
                // re-query STUN every 10 ticks
                ticksToNextSTUNQuery = 10;
                receiver.getStunResolver().query(getHostAddress());
            }
            // Until the public address and port are known, the data stays unset and that tick
            // sends nothing.
            if (receiver.getPublicAddress() == null || receiver.getPublicPort() == 0) {
                return;
            }
            setData(Player.getKeyHash() + "|" + System.currentTimeMillis() + "|" + receiver.getPublicAddress() + "|" + receiver.getPublicPort());
        });
    }
}
