/*
 * Asks the rooms server to create a room, sending username, key hash, client version, description,
 * flags, format id and starting-player id, separated by '|'. It waits reliably for an RCX reply.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Main;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.NetConst;

public class RoomCreateAttempt extends ConnectionAttempt {
    
    public RoomCreateAttempt(String description, int flags, CardConst.PlayFormat playFormat, Room.StartingPlayer startingPlayer) throws SocketException, UnknownHostException {
        super("RC", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("RCX");
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + Main.getSettings().getGameVersionClient() + "|" + description + "|" + flags + "|" + playFormat.getId() + "|" + startingPlayer.getId());
    }
}
