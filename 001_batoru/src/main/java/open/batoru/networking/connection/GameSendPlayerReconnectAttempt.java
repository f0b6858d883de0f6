package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * Rejoins the current game; the data is the same as for a connect. The reply data is the checksum
 * of the game's replay so far.
 */
public class GameSendPlayerReconnectAttempt extends ConnectionAttempt {
    
    public GameSendPlayerReconnectAttempt(int portOffset) throws SocketException, UnknownHostException {
        super(NetConst.PACKET_TOKEN_GAME_RECONNECT, NetConst.SV_PORT_GAME_SEND + portOffset);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken(NetConst.PACKET_TOKEN_GAME_RECONNECT + "X");
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" + Game.getCurrentGame().getGameId());
    }
}
