/*
 * Leaves the given room as guest, sending username, key hash and room id. It waits reliably for a
 * GLX reply.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class RoomGuestLeaveAttempt extends ConnectionAttempt {
    
    public RoomGuestLeaveAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GL", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("GLX");
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + roomId);
    }
}
