/*
 * Asks the rooms server to start the game against the named opponent, sending username, key hash,
 * client version and that opponent's name. It waits reliably for an RSX reply.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Main;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class RoomGameStartAttempt extends ConnectionAttempt {
    
    public RoomGameStartAttempt(String usernameOP) throws SocketException, UnknownHostException {
        super("RS", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("RSX");
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + Main.getSettings().getGameVersionClient() + "|" + usernameOP);
    }
}
