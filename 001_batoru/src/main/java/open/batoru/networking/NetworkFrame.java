package open.batoru.networking;

/**
 * Holds the rooms and game receivers of a session. Starting a receiver ends the one it replaces.
 */
public class NetworkFrame {
    private RoomsReceiver roomsReceiver;
    private GameReceiver gameReceiver;

    public void startRoomsReceiver(RoomsReceiver receiver) {
        roomsReceiver = replace(roomsReceiver, receiver);
    }

    public void startGameReceiver(GameReceiver receiver) {
        gameReceiver = replace(gameReceiver, receiver);
    }

    /**
     * A thread can start only once, so a receiver given again is kept running as it is.
     */
    private static <T extends NetworkReceiver> T replace(T current, T receiver) {
        if (current != null && current != receiver) {
            current.end();
        }
        if (receiver.getState() == Thread.State.NEW) {
            receiver.start();
        }
        return receiver;
    }

    public void stopAll() {
        if (roomsReceiver != null) {
            roomsReceiver.end();
        }
        if (gameReceiver != null) {
            gameReceiver.end();
        }
        roomsReceiver = null;
        gameReceiver = null;
    }

    public RoomsReceiver getRoomsReceiver() {
        return roomsReceiver;
    }

    public GameReceiver getGameReceiver() {
        return gameReceiver;
    }
}
