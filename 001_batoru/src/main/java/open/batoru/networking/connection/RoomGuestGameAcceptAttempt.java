package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;

public class RoomGuestGameAcceptAttempt extends ConnectionAttempt{
    
    public RoomGuestGameAcceptAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GRS", 42005);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("GRSX");
        // The data is username|key hash|room id. The reply expected is "GRSX".
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + roomId);
    }
}
