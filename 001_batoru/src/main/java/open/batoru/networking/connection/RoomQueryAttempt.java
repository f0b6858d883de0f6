package open.batoru.networking.connection;

import java.net.DatagramSocket;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * Asks for the room records after lastUpdate on the rooms receiver's socket, every 2000 ms. The
 * "QX" replies go to the rooms receiver.
 */
public class RoomQueryAttempt extends ConnectionAttempt {
    
    public RoomQueryAttempt(DatagramSocket socket, long lastUpdate) throws UnknownHostException {
        super(socket, "Q", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE_REQUEST);
        setReceiveRequestPeriod(NetConst.REQUEST_ROOM_PERIOD);
        // The data stays empty, so nothing is sent until the pre-send hook calls updateData once
        // the public address is known.
    }
    
    /**
     * The spectated room id is 0 unless the user is spectating a game.
     */
    public void updateData(long lastUpdate, int spectatedRoomId) {
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + lastUpdate + "|" + spectatedRoomId);
    }
}
