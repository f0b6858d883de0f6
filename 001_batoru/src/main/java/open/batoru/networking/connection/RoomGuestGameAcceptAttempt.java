/*
 * Accepts a game as guest in the given room, sending username, key hash and room id. It waits
 * reliably for a GRSX reply.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class RoomGuestGameAcceptAttempt extends ConnectionAttempt{
    
    public RoomGuestGameAcceptAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GRS", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("GRSX");
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + roomId);
    }
}
