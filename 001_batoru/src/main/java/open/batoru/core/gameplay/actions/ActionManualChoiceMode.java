/*
 * Shows a mode-choice window for a modal ability, sends the local player's picked modes to the
 * server and completes with them once the server confirms. Nothing happens until the confirm
 * button fires. It then locks player control and the window and sends a PLCH packet. A PLCHX
 * redirect waits for a reply carrying this action's order id and "!1". Only then does it unlock,
 * close the window and store the picked modes as the result.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;

import javafx.event.ActionEvent;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ModalAbility;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoiceMode;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.GameSendActionAttempt;

/**
 *  Manual mode choice from an ability for the local player.
 *
 */
public class ActionManualChoiceMode extends GameAction<Integer>
{
    private final int minPicks;
    private final int maxPicks;
    private int bitsDisabled;
    private final Ability sourceAbility;
    private final ModalChoiceRepeatTracker repeatChoiceTracker;

    public ActionManualChoiceMode(int minPicks, int maxPicks, Ability sourceAbility, int bitsDisabled,
            ModalChoiceRepeatTracker repeatChoiceTracker) {
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.bitsDisabled = bitsDisabled;
        this.sourceAbility = sourceAbility;
        this.repeatChoiceTracker = repeatChoiceTracker;
    }

    /**
     * Reads the pick limits and the repeat tracker from the ability; bitsDisabled is not assigned
     * here, so it keeps the int default of 0.
     */
    public ActionManualChoiceMode(ModalAbility sourceAbility) {
        this.minPicks = sourceAbility.getModeChoiceMinPicks().getValue();
        this.maxPicks = sourceAbility.getModeChoiceMaxPicks().getValue();
        this.sourceAbility = sourceAbility;
        this.repeatChoiceTracker = sourceAbility.getModalChoiceRepeatTracker();
    }

    @Override
    protected void dispatch()
    {
        OverlayWindowChoiceMode window = new OverlayWindowChoiceMode(minPicks, maxPicks, sourceAbility, bitsDisabled,
                repeatChoiceTracker);
        window.getConfirmButton().setOnAction((ActionEvent event) -> {
            Game.getCurrentGame().getPlayerControl().setPlayerLock(true);
            window.setLock(true);
            // The picked modes go first, and the tracker's repeat data, when there is a tracker,
            // is appended directly with no separator.
            String packetData = String.valueOf(window.getPickedModes());

            if(repeatChoiceTracker != null)
            {
                packetData += repeatChoiceTracker.exportChoiceRepeatsData();
            }

            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("PLCH", this, packetData);

                // The redirect is registered before the attempt is sent, so a reply that arrives
                // right after the send already finds its handler; replies with another order id or
                // without "!1" are ignored and leave the redirect in place.
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("PLCHX", (PacketParser parser) -> {
                    if(parser.getDataArgsNum() >= 2 && parser.getDataArgument(0).equals(String.valueOf(getOrderId()))
                            && parser.getDataArgument(1).equals("!1"))
                    {
                        Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("PLCHX");
                        Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
                        OverlayWindow.removeFromFieldOverlay(window);
                        getDataTable().add(window.getPickedModes());
                        attempt.setReceivedPacketAsSatisfying();
                        setAsCompleted();
                    }
                });

                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }

        });

        // The window is put on the overlay only after its confirm handler has been set.
        OverlayWindow.addToFieldOverlay(window);
    }
}
