package open.batoru.networking;

/**
 * This interface is used to create objects that are passed to {@link open.batoru.networking.NetworkReceiver} for processing incoming packet data asynchronously,
 * instead of in the NetworkReceiver's thread itself.
 */
@FunctionalInterface
public interface RedirectedReceiver {
    /**
     * Called on the JavaFX application thread through Platform.runLater, not on the receiver
     * thread.
     */
    public abstract void receiveRedirected(PacketParser packet);
}
