/*
 * Ends the user's session step by step, and each step is guarded so that it runs only when its
 * state exists. A logged-in user gets a logout sent to the gateway and then to the current game
 * server. A running game has its overlay timers and screens cleared and its action queue stopped.
 * Afterwards the network frame stops all its receivers and any pending ability cost and effect
 * callback threads are interrupted. disconnectGame can also be called alone, and it sends nothing
 * for replays.
 */
package open.batoru.networking;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.networking.connection.LogoutAttempt;
import open.batoru.ui.UI;

public class LogoutProcedure {
    public static void execute() {
        // Only a user with both a username and a key hash gets logout messages sent.
        if (Player.getUsername() != null && Player.getKeyHash() != null) {
            try {
                LogoutAttempt attempt = new LogoutAttempt(NetConst.SV_PORT_GATEWAY_SEND);
                attempt.send();
            } catch (SocketException | UnknownHostException ex) {
                // Send failures are printed and do not interrupt the rest of the shutdown.
                System.err.println(ex.getMessage());
            }
            disconnectGame();
        }

        if (Game.getCurrentGame() != null) {
            UI.getTabGame().getFieldSceneOverlay().getGameControls().stopGameDurationTimer();
            UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
            // Its action thread would otherwise keep the process alive after the window closes.
            Game.getCurrentGame().getActionQueue().stop();
        }

        if (Player.getNetworkFrame() != null) {
            Player.getNetworkFrame().stopAll();
        }

        // Pending cost and effect callbacks are only interrupted when one is registered, so
        // execute works without them.
        if (AbilityCost.getCallbackAction() != null) {
            AbilityCost.getCallbackAction().getCallbackThread().interrupt();
        }
        if (CardAbilities.getEffectCallbackAction() != null) {
            CardAbilities.getEffectCallbackAction().getCallbackThread().interrupt();
        }
    }

    public static void disconnectGame() {
        // Replays have no game server to log out from
        if (Game.getCurrentGame() != null && Game.getCurrentGame().getFakeReceiver() == null) {
            try {
                // The logout goes to the game's own server port rather than to the gateway port.
                LogoutAttempt attempt = new LogoutAttempt(Game.getCurrentGame().getGameServerPort());
                attempt.send();
            } catch (SocketException | UnknownHostException ex) {
                System.err.println(ex.getMessage());
            }
        }
    }
}
