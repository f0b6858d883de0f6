/*
 * Asks the rooms server to abandon the player's room, sending username and key hash. It waits
 * reliably for an RAX reply.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class RoomAbandonAttempt extends ConnectionAttempt {
    
    public RoomAbandonAttempt() throws SocketException, UnknownHostException {
        super("RA", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("RAX");
        setData(Player.getUsername() + "|" + Player.getKeyHash());
    }
}
