package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.DataTable;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoiceDistribute;
import open.batoru.networking.connection.GameSendActionAttempt;

/**
 * Lets the player split total across the cards in data in steps of interval. The window builds
 * both the packet and the final data table.
 */
public class ActionManualChoiceDistribute extends GameAction<Integer>
{
    private final DataTable<CardIndex> data;
    private final int total, interval;

    public ActionManualChoiceDistribute(DataTable<CardIndex> data, int total, int interval)
    {
        this.data = data;
        this.total = total;
        this.interval = interval;
    }

    @Override
    protected void dispatch()
    {
        OverlayWindowChoiceDistribute window = new OverlayWindowChoiceDistribute(
                this.data, this.total, this.interval);

        // The handler is registered before the automatic fire() below, which depends on it.
        window.getConfirmButton().setOnAction(e -> {
            // 1. Disable confirm button (so it can't be triggered again)
            window.getConfirmButton().setDisable(true);
            // 2. Lock player input (don't allow another choice to be made until this one is validated)
            Game.getCurrentGame().getPlayerControl().setPlayerLock(true);
            window.setLock(true);
            // 3. Attempt to send choice to server
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt(
                        "PLCH", this, window.exportChoicesAsPacketData());
                // Set redirect so we intercept the server message. Once the server confirms, we unlock player
                Player.getNetworkFrame().getGameReceiver()
                        .setPacketRedirectByToken("PLCHX", packetInput -> {
                            if (packetInput.getDataArgsNum() >= 2 && packetInput.getDataArgument(0).equals(String.valueOf(getOrderId())) && packetInput.getDataArgument(1).equals("!1")) {
                                Player.getNetworkFrame().getGameReceiver()
                                        .stopPacketRedirectByToken("PLCHX");
                                // The data table is filled only once the server confirms, and
                                // before completion so the next action can read it.
                                window.applyChoicesToDataTable(getDataTable());
                                Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
                                OverlayWindow.removeFromFieldOverlay(window);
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


        // fire() runs the handler immediately, so the single option is sent without the window
        // ever being added. With a fake receiver the window is always shown.
        if (Game.getCurrentGame().getFakeReceiver()==null && data.size() == 1) {
            // There's only 1 option, let's automatically select it!
            window.getConfirmButton().fire();
        }
        else {
            OverlayWindow.addToFieldOverlay(window);
        }
    }
}
