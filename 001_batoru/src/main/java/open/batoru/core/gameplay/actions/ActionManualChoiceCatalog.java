package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.StringJoiner;

import open.batoru.Log;
import open.batoru.catalog.SearchFilter;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCardCatalog;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;

/**
 * Lets the player pick cards from the catalog, with at least minPicks picks. Each picked string
 * becomes one entry in the data table after the server confirms.
 */
public class ActionManualChoiceCatalog extends GameAction<String>
{
    private final int minPicks;
    private final SearchFilter.LockedFiltersAction handlerFilters;

    public ActionManualChoiceCatalog(int minPicks, SearchFilter.LockedFiltersAction handlerFilters)
    {
        this.minPicks = minPicks;
        this.handlerFilters = handlerFilters;
    }
    @Override
    protected void dispatch()
    {
        OverlayWindowCardCatalog window = new OverlayWindowCardCatalog(
                null, LanguageParser.getString("UI_GAME_WINDOW_CATALOG_DESC"), minPicks);
        // The filter must be attached before getSearchFilter() is used below.
        window.setSearchFilter(new SearchFilter(window));
        if (handlerFilters != null) {
            window.getSearchFilter().applyFiltersInLockedState(handlerFilters);
        }
        else {
            // The sorting list is reset only when there are no locked filters to apply.
            window.resetSortingList();
        }
        addWindowActions(window);
    }

    // Separated so subclasses can reuse the code with their own catalog window
    final void addWindowActions(OverlayWindowCardCatalog window)
    {
        window.getConfirmButton().setOnAction(e -> {
            // 1. Disable confirm button (so it can't be triggered again)
            window.getConfirmButton().setDisable(true);
            // 2. Lock player input (don't allow another choice to be made until this one is validated)
            Game.getCurrentGame().getPlayerControl().setPlayerLock(true);
            window.setLock(true);
            // 3. Formulate packet data
            StringJoiner packetData = new StringJoiner("|");
            for (String pick : window.getPickedList()) {
                packetData.add(pick);
            }
            // 4. Attempt to send choice to server
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt(
                        "PLCH", this, packetData.toString());
                // Set redirect so we intercept the server message. Once the server confirms, we unlock player
                Player.getNetworkFrame().getGameReceiver()
                        .setPacketRedirectByToken("PLCHX", packetInput -> {
                            if (packetInput.getDataArgsNum() >= 2 && packetInput.getDataArgument(0).equals(String.valueOf(getOrderId())) && packetInput.getDataArgument(1).equals("!1")) {
                                Player.getNetworkFrame().getGameReceiver()
                                        .stopPacketRedirectByToken("PLCHX");
                                Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
                                OverlayWindow.removeFromFieldOverlay(window);

                                // Add value to data table, then set as completed
                                for (String pick : window.getPickedList()) {
                                    getDataTable().add(pick);
                                }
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
