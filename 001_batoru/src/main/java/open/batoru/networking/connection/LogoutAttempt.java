package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * Sent once without waiting for a reply. The data is username|key hash.
 */
public class LogoutAttempt extends ConnectionAttempt {
    
    public LogoutAttempt(int sendPort) throws SocketException, UnknownHostException {
        super(NetConst.PACKET_TOKEN_LOGOUT, sendPort);
        setData(Player.getUsername() + "|" + Player.getKeyHash());
    }
}
