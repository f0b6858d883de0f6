/*
 * Replays a recorded game by feeding stored server messages to the game, in place of a live server
 * connection. The constructor takes the "DC"/"RC" markers out of the recording and keeps the last
 * one's meaning as the disconnect state. It files each "orderId|payload" entry into a queue per
 * order. The game then calls processRequest, processIdle, processChoice or processPicker, and each
 * pulls the next queued payload for an order. That payload goes to the redirected receiver, to a
 * token processor of the wrapped real GameReceiver, to the stored choice list, or to a picker.
 * Asking for a missing order past finalOrder triggers processEnd, which detaches the replay and
 * starts the real receiver.
 */
package open.batoru.networking;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.ui.UI;

public class FakeGameReceiver extends GameReceiver {
    /**
     * Payloads per order id, kept in recorded order; getNextData takes them from the front.
     */
    protected final Map<Integer, List<String>> actionData = new HashMap<>();

    /**
     * Order after which a missing entry ends the replay: the surrender order if one was recorded,
     * otherwise the order of the last entry.
     */
    private int finalOrder;
    /**
     * Order whose payload starts with "GG", or 0 when none was recorded; the process methods send
     * this order through processIdle.
     */
    private int surrenderOrder;

    /**
     * Reflects whichever of "DC" or "RC" came last in the recording, and stays false when neither
     * occurs.
     */
    private boolean isPlayerDisconnected;

    // Redirecting
    private final GameReceiver gameReceiver;
    /**
     * Only one target is kept, whatever the token, so each new redirect replaces the previous one.
     */
    private RedirectedReceiver lastRedirectedReceiver;
    /**
     * Arguments of the choice payloads read so far; forceConfirmWindow hands them to a window and
     * then clears them.
     */
    private final List<String> lastManualChoice = new ArrayList<>();

    private String sourceReplayChecksum;

    @FunctionalInterface
    public interface RemoveOrderCondition {
        /**
         * Returning false leaves the head payload queued and only peeks at it; returning true
         * consumes it.
         */
        boolean shouldRemove(String rawData);
    }

    public FakeGameReceiver(List<String> cachedData, DatagramSocket socket, int portOffset) {
        // The fake itself owns no socket; network work is left to the wrapped gameReceiver.
        super(null, 0);

        // Check if the replay has the opponent being disconnected
        cachedData.removeIf(rawData -> {
            if (rawData.equals("DC")) {
                isPlayerDisconnected = true;
                return true;
            }
            else if (rawData.equals("RC")) {
                isPlayerDisconnected = false;
                return true;
            }
            return false;
        });

        for (int i = 0; i < cachedData.size(); i++) {
            int orderId = addData(cachedData.get(i));
            // A surrender found by addData has already set finalOrder, so this only applies when
            // none was found. A malformed last entry makes addData return 0 and leaves finalOrder
            // at 0.
            if (finalOrder == 0 && i == cachedData.size() - 1) {
                // No surrender order was found, so the last order ends the replay
                finalOrder = orderId;
            }
        }

        this.gameReceiver = new GameReceiver(socket, portOffset);
    }

    /**
     * Splits at the first bar: "12|PASS$x" stores "PASS$x" under order 12. Empty or bar-less input
     * stores nothing and returns 0, and a non-numeric prefix throws NumberFormatException. If
     * several payloads start with "GG", the last one read wins.
     */
    protected final int addData(String rawData) {
        if (rawData.isEmpty()) {
            return 0;
        }
        int token = rawData.indexOf("|");
        if (token == -1) {
            return 0;
        }
        int orderId = Integer.parseInt(rawData.substring(0, token));
        String data = rawData.substring(token+1);
        actionData.computeIfAbsent(orderId, k -> new ArrayList<>()).add(data);
        // Get surrender order so we can process the winner message later
        if (data.startsWith("GG")) {
            surrenderOrder = orderId;
            finalOrder = surrenderOrder;
        }
        return orderId;
    }

    public String getNextData(int orderId) {
        return getNextData(orderId, null);
    }

    /**
     * When no list exists for the order, the replay ends only if the order lies past finalOrder.
     * An existing but emptied list just returns null. Every null result makes the calling process
     * method do nothing.
     */
    public String getNextData(int orderId, RemoveOrderCondition removeCondition) {
        List<String> list = actionData.get(orderId);
        if (list == null) {
            Log.printMessage("!fake: No data list found for order: " + orderId);
            if (orderId > finalOrder) {
                processEnd();
            }
            return null;
        }
        else if (list.isEmpty()) {
            Log.printMessage("!fake: Empty data list found for order: " + orderId);
            return null;
        }
        // Without a condition the head is consumed. With a condition that rejects it, the head is
        // returned but stays queued, so a later call for the same order sees it again.
        return removeCondition != null && !removeCondition.shouldRemove(list.getFirst()) ? list.getFirst() : list.removeFirst();
    }

    @Override
    public void start() {
    }

    public void processRequest(int orderId) {
        // The surrender payload is routed through processIdle so that the "GG" token processor
        // shows the end screen.
        if (orderId == surrenderOrder) {
            processIdle(surrenderOrder);
            return;
        }

        String data = getNextData(orderId);
        if (data == null) {
            return;
        }
        PacketParser pp = new PacketParser(data);
        Log.printMessage(">>> FAKE: (PRE) RQ: " + data);
        // With no active redirect, the payload has already been consumed and is dropped.
        if (lastRedirectedReceiver != null) {
            Log.printMessage(">>> FAKE: RQ: " + data);
            lastRedirectedReceiver.receiveRedirected(pp);
        }
    }

    public void processIdle(int nextOrderId) {
        // Only payloads whose token, the text before the first '$', has a processor are consumed.
        // Others stay queued for the request, choice or picker paths. Each payload is expected to
        // contain a '$'.
        String data = getNextData(nextOrderId, d -> gameReceiver.getTokenProcessors().containsKey(d.substring(0, d.indexOf('$'))));
        if (data == null) {
            return;
        }
        PacketParser pp = new PacketParser(data);

        System.out.println(">>> FAKE: (PRE) ON IDLE: " + data);
        GamePacketProcessor processor = gameReceiver.getTokenProcessors().get(pp.getPacketDataToken());
        if (processor != null) {
            Log.printMessage(">>> FAKE: ON IDLE: " + data);
            // The processor's result is ignored, so no receipt confirmation is sent during a
            // replay.
            processor.process(nextOrderId, pp);
        }
    }

    public void processChoice(int orderId) {
        if (orderId == surrenderOrder) {
            processIdle(surrenderOrder);
            return;
        }

        // Payloads containing "X$" are left in the queue. Arguments are appended to any choice not
        // yet forced.
        String data = getNextData(orderId, d -> !d.contains("X$"));
        if (data == null) {
            return;
        }
        PacketParser pp = new PacketParser(data);
        Log.printMessage(">>> FAKE: CHOICE: " + data);
        for (int i = 0; i < pp.getDataArgsNum(); i++) {
            lastManualChoice.add(pp.getDataArgument(i));
        }
    }

    public void processPicker(Picker<?> picker) {
        // A picker carries no order id, so the queue's latest order is used.
        int orderId = Game.getCurrentGame().getActionQueue().getLastOrder();

        if (orderId == surrenderOrder) {
            processIdle(surrenderOrder);
            return;
        }

        String data = getNextData(orderId);
        if (data == null) {
            return;
        }
        PacketParser pp = new PacketParser(data);
        Log.printMessage(">>> FAKE: PICK: " + data);
        picker.forceFakePick(pp);
    }

    public void processEnd() {
        // Guards against running twice: the fake receiver is cleared before the real one starts,
        // so a second call returns here.
        if (Game.getCurrentGame().getFakeReceiver() == null) {
            return;
        }
        Game.getCurrentGame().setFakeReceiver(null);
        Player.getNetworkFrame().startGameReceiver(gameReceiver);

        Platform.runLater(() -> {
            UI.getTabGame().getFieldSceneOverlay().showGameMessage(null);
            UI.getTabGame().getFieldSceneOverlay().showBlackScreen(false);
            // Opponent is still disconnected when the replay ends
            if (Game.getCurrentGame().getRoom().getRoomId() != 0 && isPlayerDisconnected()) {
                UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen();
            }
        });

        Game.getCurrentGame().getGameSpeedController().setMultiplier(-1);

        Log.printMessage(">>>>>>>>> FAKE END?");
    }

    public void forceConfirmWindow(OverlayWindow window) {
        // If no choice is stored yet, one is read for the latest order; if that also yields
        // nothing, the window is left untouched.
        if (lastManualChoice.isEmpty()) {
            processChoice(Game.getCurrentGame().getActionQueue().getLastOrder());
            if (lastManualChoice.isEmpty()) {
                return;
            }
        }
        Log.printMessage(">>> FAKE: (FORCED) CHOICE: " + lastManualChoice);

        window.forceFakeChoice(lastManualChoice);

        lastManualChoice.clear();
    }

    /**
     * The token is ignored; the redirect is kept only in lastRedirectedReceiver so that
     * processRequest can feed it.
     */
    @Override
    public void setPacketRedirectByToken(String token, RedirectedReceiver redirectedReceiver) {
        lastRedirectedReceiver = redirectedReceiver;
    }

    @Override
    public void stopPacketRedirectByToken(String token) {
        lastRedirectedReceiver = null;
    }

    public int getFinalOrder() {
        return finalOrder;
    }

    public boolean isPlayerDisconnected() {
        return isPlayerDisconnected;
    }

    public void setSourceReplayChecksum(String checksum) {
        sourceReplayChecksum = checksum;
    }

    public String getSourceReplayChecksum() {
        return sourceReplayChecksum;
    }
}
