package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowEffectUseOverride;
import open.batoru.networking.connection.GameSendActionAttempt;

/**
 * Lets the player pick one of listAbilities. The index reported by the window is sent to the
 * server and, once confirmed, stored as the result.
 */
public class ActionManualChoiceAbility extends GameAction<Integer>
{
    /**
     * This value is reserved for a skipped choice. The code here stores whatever index the window
     * reports, unchanged.
     */
    public static final int ABILITY_CHOICE_SKIPPED = -1;
    private final List<Ability> listAbilities;
    private final boolean allowSkip;

    public ActionManualChoiceAbility(List<Ability> listAbilities, boolean allowSkip) {
        this.listAbilities = listAbilities;
        this.allowSkip=allowSkip;
    }

    @Override
    protected void dispatch()
    {
        OverlayWindowEffectUseOverride window = new OverlayWindowEffectUseOverride(listAbilities, allowSkip);
        window.setOnAbilityChosen(abilityIndex -> {
            // 1. Lock player input (don't allow another choice to be made until this one is validated)
            Game.getCurrentGame().getPlayerControl().setPlayerLock(true);
            // Locking the window as well stops a second ability from being chosen while the first
            // is pending.
            window.setLock(true);
            // 2. Attempt to send choice to server
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt(
                        "PLCH", this, String.valueOf(abilityIndex));
                // Set redirect so we intercept the server message. Once the server confirms, we unlock player
                Player.getNetworkFrame().getGameReceiver()
                        .setPacketRedirectByToken("PLCHX", packetInput -> {
                            // The reply must match this action's order id and carry "!1". Other
                            // replies are ignored and the redirect stays in place.
                            if (packetInput.getDataArgsNum() >= 2 && packetInput.getDataArgument(0).equals(String.valueOf(getOrderId())) && packetInput.getDataArgument(1).equals("!1")) {
                                Player.getNetworkFrame().getGameReceiver()
                                        .stopPacketRedirectByToken("PLCHX");
                                Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
                                OverlayWindow.removeFromFieldOverlay(window);

                                // Add value to data table, then set as completed
                                getDataTable().add(abilityIndex);
                                attempt.setReceivedPacketAsSatisfying();
                                setAsCompleted();
                            }
                        });
                // Send the select choice to the server
                attempt.send();
            }
            catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });
        OverlayWindow.addToFieldOverlay(window);
    }
}
