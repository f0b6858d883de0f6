/*
 * Tells the game server on the game's own port that the player surrenders, sending the key hash.
 * It waits reliably for a GGX reply.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;

public class GameSendPlayerSurrenderAttempt extends ConnectionAttempt {
    
    public GameSendPlayerSurrenderAttempt(Game game) throws SocketException, UnknownHostException {
        super("GG", game.getGameServerPort());
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("GGX");
        setData(Player.getKeyHash());
    }
}
