package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Main;
import open.batoru.core.Player;

public class RoomGameStartAttempt extends ConnectionAttempt {
    
    public RoomGameStartAttempt(String usernameOP) throws SocketException, UnknownHostException {
        super("RS", 42005);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("RSX");
        // The opponent's username is the last field. The reply expected is "RSX".
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + Main.getSettings().getGameVersionClient() + "|" + usernameOP);
    }
}
