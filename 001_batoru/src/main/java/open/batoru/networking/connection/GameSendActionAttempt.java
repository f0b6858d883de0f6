package open.batoru.networking.connection;

import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.NetConst;

/**
 * Sends a game request on the game receiver's socket, every 1000 ms until a reply is marked
 * satisfying. The data is key hash|order id|data.
 */
public class GameSendActionAttempt extends ConnectionAttempt {
    
    private final int orderId;
    
    /**
     * A child action has no order id of its own, so it uses the order last recorded by the queue.
     */
    public GameSendActionAttempt(String token, GameAction<?> action, String data) throws UnknownHostException {
        this(token, action.isChildAction() ? Game.getCurrentGame().getActionQueue().getLastOrder() : action.getOrderId(), data);
    }
    
    public GameSendActionAttempt(String token, int orderId, String data) throws UnknownHostException {
        super(Player.getNetworkFrame().getGameReceiver().getSocket(), token, Game.getCurrentGame().getGameServerPort());
        this.orderId = orderId;
        setReceive(ReceiveType.RELIABLE_REQUEST);
        setReceiveRequestPeriod(NetConst.REQUEST_TIMEOUT_TIME);
        setData(Player.getKeyHash() + "|" + orderId + "|" + data);
    }
    
    /**
     * In a replay, spectated game or reconnect fast-forward nothing is sent: the fake receiver
     * answers the request from the recorded data.
     */
    @Override
    public void send() {
        FakeGameReceiver fakeReceiver = Game.getCurrentGame().getFakeReceiver();
        if (fakeReceiver != null) {
            fakeReceiver.processRequest(orderId);
            return;
        }
        super.send();
    }
}
