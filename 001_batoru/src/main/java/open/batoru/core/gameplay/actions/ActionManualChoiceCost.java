package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoiceCost;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;

/**
 * Lets the player choose one cost list. The result is the chosen cost id, where payable entries
 * index dataCostLists, or -1 when none is taken.
 */
public class ActionManualChoiceCost extends GameAction<Integer>
{
    private final String title;
    protected final List<AbilityCostList> dataCostLists;
    private final boolean isMandatory;
    protected boolean shouldDisableSkip;

    public ActionManualChoiceCost(List<AbilityCostList> dataCostLists) {
        this(dataCostLists, false);
    }

    public ActionManualChoiceCost(List<AbilityCostList> dataCostLists, boolean isMandatory) {
        this(LanguageParser.getString("UI_GAME_WINDOW_COST_TITLE"), dataCostLists, isMandatory);
    }

    protected ActionManualChoiceCost(String title, List<AbilityCostList> dataCostLists, boolean isMandatory) {
        this.title = title;
        this.dataCostLists = dataCostLists;
        this.isMandatory = isMandatory;
    }

    // Call right after creating this action
    public final ActionManualChoiceCost forceDisableSkip(boolean shouldDisableSkip) {
        this.shouldDisableSkip = shouldDisableSkip;
        return this;
    }

    @Override
    protected void dispatch()
    {
        OverlayWindowChoiceCost window = new OverlayWindowChoiceCost(title, dataCostLists, isMandatory);
        // Skipping is disabled and a cost can be paid: hide the confirm (skip) button
        if (shouldDisableSkip&&!window.getDataPayableCostLists().isEmpty()) {
            window.hideConfirmButton();
        }
        // Special case: optional choice but no cost is payable. Immediately terminate the action!
        if (!isMandatory && window.getDataPayableCostLists().isEmpty()) {
            // Nothing is added to the data table on this path, so the result is empty rather than
            // -1.
            setAsCompleted();
            return;
        }
        window.setOnCostChosen(costId -> {
            // On this path no packet is sent and no value is stored.
            if (Game.getCurrentGame().getFakeReceiver()!=null && !isMandatory && costId == -1) {
                // If we're playing with a fake receiver, and the choice is not mandatory, auto decline it
                OverlayWindow.removeFromFieldOverlay(window);
                setAsCompleted();
                return;
            }

            // 1. Lock player input (don't allow another choice to be made until this one is validated)
            Game.getCurrentGame().getPlayerControl().setPlayerLock(true);
            window.setLock(true);
            // 2. Attempt to send choice to server
            try {
                // The id is sent as text, so a decline is sent as "-1".
                GameSendActionAttempt attempt = new GameSendActionAttempt(
                        "PLCH", this, String.valueOf(costId));
                // Set redirect so we intercept the server message. Once the server confirms, we unlock player
                Player.getNetworkFrame().getGameReceiver()
                        .setPacketRedirectByToken("PLCHX", packetInput -> {
                            if (packetInput.getDataArgsNum() >= 2 && packetInput.getDataArgument(0).equals(String.valueOf(getOrderId())) && packetInput.getDataArgument(1).equals("!1")) {
                                Player.getNetworkFrame().getGameReceiver()
                                        .stopPacketRedirectByToken("PLCHX");
                                Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
                                OverlayWindow.removeFromFieldOverlay(window);

                                // Add value to data table, then set as completed
                                getDataTable().add(costId);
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

        addWindow(window);
    }

    void addWindow(OverlayWindowChoiceCost window)
    {
        // Show the window if the choice is mandatory and a cost is payable, or if there are several payable costs
        // Otherwise the single payable cost is chosen automatically, or the choice is declined if none are payable
        if ((isMandatory && !window.getDataPayableCostLists().isEmpty()) || window.getDataPayableCostLists().size() >= 2 || Game.getCurrentGame().getFakeReceiver()!= null) {
            OverlayWindow.addToFieldOverlay(window);
        }
        else {
            // The handler runs without the window being shown and still sends to the server.
            // Payable [3] passes 3. Because an optional choice with nothing payable already
            // returned in dispatch, -1 here means mandatory with nothing payable.
            window.getOnCostChosenHandler().handle(window.getDataPayableCostLists().size() == 1 ? window.getDataPayableCostLists().getFirst() : -1);
        }
    }
}
