package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Main;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * Sent to the gateway port. The data is username|key hash|client version. Its socket becomes the
 * rooms receiver's socket.
 */
public class LoginAttempt extends ConnectionAttempt {
    
    public LoginAttempt() throws SocketException, UnknownHostException {
        super(NetConst.PACKET_TOKEN_LOGIN, NetConst.SV_PORT_GATEWAY_SEND);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken(NetConst.PACKET_TOKEN_LOGIN + "X");
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + Main.getSettings().getGameVersionClient());
    }
}
