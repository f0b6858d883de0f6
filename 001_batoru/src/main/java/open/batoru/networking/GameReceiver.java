/*
 * Receives game packets through NetworkReceiver and dispatches them by their first token to
 * processor methods. These methods queue server actions on the current game's action queue or
 * update the field overlay. The token map is built once in the constructor, and FakeGameReceiver
 * reuses it during replays through getTokenProcessors. When a processor returns true, a receipt
 * confirmation carrying the packet's order id is sent back. A processor returns false when the
 * packet has too few arguments, and then no confirmation is sent. Heartbeat packets skip the map
 * and only update the displayed ping, and redirect changes toggle the waiting indicator.
 */
package open.batoru.networking;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionAttackPre;
import open.batoru.core.gameplay.actions.ActionEffectActivateAction;
import open.batoru.core.gameplay.actions.ActionEffectEndCutInResponse;
import open.batoru.core.gameplay.actions.ActionGameEnd;
import open.batoru.core.gameplay.actions.ActionGrow;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSIGNIPre;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSpell;
import open.batoru.core.gameplay.actions.ActionRetire;
import open.batoru.core.gameplay.actions.ActionUseCardFromLRIGDeck;
import open.batoru.networking.connection.GameSendReceivedResponseConfirmAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class GameReceiver extends NetworkReceiver {
    @FunctionalInterface
    public interface GamePacketProcessor {
        boolean process(int orderId, PacketParser pp);
    }
    /**
     * Keyed by packet token, such as "PASS" or "GG". It is filled only by initTokenProcessors and
     * shared with the replay receiver.
     */
    private final Map<String, GamePacketProcessor> tokenProcessors;

    public GameReceiver(DatagramSocket socket, int portOffset) {
        super(socket, NetConst.SV_PORT_GAME_SEND + portOffset);
        tokenProcessors = new HashMap<>();
        initTokenProcessors();
    }

    @Override
    public void setPacketRedirectByToken(String token, RedirectedReceiver redirectedReceiver) {
        super.setPacketRedirectByToken(token, redirectedReceiver);
        // UI changes are posted to the JavaFX application thread with runLater rather than made
        // directly on the calling thread.
        Platform.runLater(() -> {
            UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(true);
        });
    }

    @Override
    public void stopPacketRedirectByToken(String token) {
        super.stopPacketRedirectByToken(token);
        Platform.runLater(() -> {
            UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(false);
        });
    }

    private void initTokenProcessors() {
        this.tokenProcessors.put("PASS", this::processPhaseAdvance);
        this.tokenProcessors.put("ENDCUT", this::processEndCutInResponse);

        this.tokenProcessors.put("GROW", this::processGrow);
        this.tokenProcessors.put("RET", this::processRetire);
        this.tokenProcessors.put("SIGNI", this::processSIGNI);
        this.tokenProcessors.put("SPELL", this::processSpell);
        this.tokenProcessors.put("ACTLRIG", this::processActionFromLRIGDeck);
        this.tokenProcessors.put("ACT", this::processActionAbility);
        this.tokenProcessors.put("ATK", this::processAttack);

        this.tokenProcessors.put("DC", this::processOPDisconnect);
        this.tokenProcessors.put("RC", this::processOPReconnect);
        this.tokenProcessors.put("GG", this::processOPSurrender);
    }

    /**
     * Package-private so that FakeGameReceiver can look up and call the same processors.
     */
    final Map<String, GamePacketProcessor> getTokenProcessors() {
        return tokenProcessors;
    }

    @Override
    protected void processPacket(PacketParser pp) {
        // Without at least one argument there is no order id to dispatch or confirm.
        if (pp.getDataArgsNum() < 1) {
            return;
        }
        // Heartbeats are neither logged nor confirmed.
        if (pp.getPacketDataToken().equals("0X")) {
            onProcessHeartbeat(pp);
            return;
        }
        Log.printMessage(">>> RECEIVED: " + pp.getPacketDataToken());
        GamePacketProcessor processor = tokenProcessors.get(pp.getPacketDataToken());
        if (processor != null) {
            // Argument 0 is always read as the order id; a non-numeric value throws
            // NumberFormatException. Packets with unknown tokens are ignored and get no
            // confirmation.
            int orderId = Integer.parseInt(pp.getDataArgument(0));
            if (processor.process(orderId, pp)) {
                sendReceivedResponseConfirmation(orderId);
            }
        }
    }

    /**
     * A send failure is only logged and not retried.
     */
    private void sendReceivedResponseConfirmation(int orderId) {
        try {
            GameSendReceivedResponseConfirmAttempt attempt = new GameSendReceivedResponseConfirmAttempt(orderId);
            attempt.send();
        } catch (SocketException | UnknownHostException ex) {
            Log.printMessage(ex);
        }
    }

    private boolean processPhaseAdvance(int orderId, PacketParser pp) {
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionPhaseAdvanceEnd());
        return true;
    }

    private boolean processEndCutInResponse(int orderId, PacketParser pp) {
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionEffectEndCutInResponse());
        return true;
    }

    /**
     * When argument 1 is missing, a replay records an empty grow and moves straight on to the idle
     * payload of the next order. A live game simply declines the packet. When argument 1 is "" or
     * "0", an empty grow action is queued and confirmed.
     */
    private boolean processGrow(int orderId, PacketParser pp) {
        if (pp.getDataArgsNum() < 2) {
            if (Game.getCurrentGame().getFakeReceiver() != null) {
                Game.getCurrentGame().getActionQueue().addEmptyServerAction(orderId, "ActionGrow");
                Game.getCurrentGame().getFakeReceiver().processIdle(orderId+1);
            }
            return false;
        }
        if (pp.getDataArgument(1).isEmpty() || pp.getDataArgument(1).equals(String.valueOf(0))) {
            Game.getCurrentGame().getActionQueue().addEmptyServerAction(orderId, "ActionGrow");
            return true;
        }

        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionGrow(pp));
        return true;
    }

    private boolean processRetire(int orderId, PacketParser pp) {
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionRetire(pp));
        return true;
    }

    /**
     * Each action processor below declines a packet with fewer arguments than its action needs: 3
     * for SIGNI and ACT, 2 for SPELL, ACTLRIG and ATK.
     */
    private boolean processSIGNI(int orderId, PacketParser pp) {
        if (pp.getDataArgsNum() < 3) {
            return false;
        }
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionPutOnFieldSIGNIPre(pp));
        return true;
    }

    private boolean processSpell(int orderId, PacketParser pp) {
        if (pp.getDataArgsNum() < 2) {
            return false;
        }
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionPutOnFieldSpell(pp));
        return true;
    }

    private boolean processActionFromLRIGDeck(int orderId, PacketParser pp) {
        if (pp.getDataArgsNum() < 2) {
            return false;
        }
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionUseCardFromLRIGDeck(pp));
        return true;
    }

    private boolean processActionAbility(int orderId, PacketParser pp) {
        if (pp.getDataArgsNum() < 3) {
            return false;
        }
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionEffectActivateAction(pp));
        return true;
    }

    private boolean processAttack(int orderId, PacketParser pp) {
        if (pp.getDataArgsNum() < 2) {
            return false;
        }
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionAttackPre(pp));
        return true;
    }

    /**
     * The disconnect screen is not shown over a win screen that is already displayed. The packet
     * is always confirmed.
     */
    private boolean processOPDisconnect(int orderId, PacketParser pp) {
        Platform.runLater(() -> {
            if (UI.getTabGame().getFieldSceneOverlay().getWinScreen() == null) {
                UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen();
            }
        });
        return true;
    }

    private boolean processOPReconnect(int orderId, PacketParser pp) {
        Platform.runLater(() -> {
            UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
        });
        return true;
    }

    /**
     * Argument 1 is the replay checksum and optional argument 2 the result. With only two
     * arguments the result counts as "1" (win); "0" means lose, and any other value neither.
     * Inside runLater, a game no longer IN_PROGRESS is left alone, so a second surrender packet
     * does not end it again.
     */
    private boolean processOPSurrender(int orderId, PacketParser pp) {
        if (pp.getDataArgsNum() < 2) {
            return false;
        }
        Platform.runLater(() -> {
            if (Game.getCurrentGame().getGameState() != Game.GameState.IN_PROGRESS) {
                return;
            }
            UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
            UI.getTabGame().getFieldSceneOverlay().showBlackScreen(false);
            UI.getTabGame().getFieldSceneOverlay().showGameMessage(null);

            String message = switch (pp.getDataArgsNum() == 2 ? "1" : pp.getDataArgument(2)) {
                case "1" -> LanguageParser.getString("UI_GAME_WINSCREEN_WIN");
                case "0" -> LanguageParser.getString("UI_GAME_WINSCREEN_LOSE");
                default -> LanguageParser.getString("UI_GAME_WINSCREEN_NONE");
            };

            ActionGameEnd.executeGameEnd(message);
            // During a replay, the checksum comes from the replay source rather than from the
            // packet.
            String checksum = Game.getCurrentGame().getFakeReceiver() == null ? pp.getDataArgument(1) : Game.getCurrentGame().getFakeReceiver().getSourceReplayChecksum();
            UI.getTabGame().getFieldSceneOverlay().getWinScreen().receiveReplayData(checksum);
        });
        return true;
    }

    /**
     * Argument 0 is a timestamp in milliseconds: a value sent at 1000 and read at 1042 shows
     * "~42ms".
     */
    private void onProcessHeartbeat(PacketParser pp) {
        long ping = System.currentTimeMillis() - Long.parseLong(pp.getDataArgument(0));
        Platform.runLater(() -> Main.updateWindowTitle("~" + ping + "ms"));
    }
}
