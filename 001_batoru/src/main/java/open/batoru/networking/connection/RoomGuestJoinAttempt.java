/*
 * Joins the given room as guest, sending username, key hash, client version and room id. It waits
 * reliably for a GJX reply.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Main;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class RoomGuestJoinAttempt extends ConnectionAttempt {
    
    public RoomGuestJoinAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GJ", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("GJX");
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + Main.getSettings().getGameVersionClient() + "|" + roomId);
    }
}
