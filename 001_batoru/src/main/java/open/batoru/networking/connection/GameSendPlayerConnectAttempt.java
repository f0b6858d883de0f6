package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * Joins the current game on its game port. The data is username|key hash|game id. Its socket
 * becomes the game receiver's socket.
 */
public class GameSendPlayerConnectAttempt extends ConnectionAttempt {
    
    public GameSendPlayerConnectAttempt(int portOffset) throws SocketException, UnknownHostException {
        super(NetConst.PACKET_TOKEN_GAME_CONNECT, NetConst.SV_PORT_GAME_SEND + portOffset);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken(NetConst.PACKET_TOKEN_GAME_CONNECT + "X");
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + Game.getCurrentGame().getGameId());
    }
}
