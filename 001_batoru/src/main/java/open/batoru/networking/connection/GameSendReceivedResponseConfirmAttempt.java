package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * Confirms a processed server-ordered action, sent once on its own socket. The data is key
 * hash|order id.
 */
public class GameSendReceivedResponseConfirmAttempt extends ConnectionAttempt {
    
    public GameSendReceivedResponseConfirmAttempt(int orderId) throws SocketException, UnknownHostException {
        super(NetConst.PACKET_TOKEN_GAME_CONFIRM, Game.getCurrentGame().getGameServerPort());
        setData(Player.getKeyHash() + "|" + orderId);
    }
}
