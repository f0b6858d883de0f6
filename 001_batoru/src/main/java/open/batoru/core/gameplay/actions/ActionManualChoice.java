/*
 * Shows the player a window of option buttons, sends the chosen option number to the server as a
 * PLCH action attempt, and waits for a PLCHX reply before it stores that number and completes.
 * dispatch builds the window and passes it to addWindowActions, which wires the buttons and then
 * shows the window. Subclasses call addWindowActions with their own window, so this file's button
 * handling is shared with them.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoice;
import open.batoru.networking.connection.GameSendActionAttempt;

public class ActionManualChoice extends GameAction<Integer>
{
    /**
     * Stays null unless the title constructor is used; the varargs constructor sets no title.
     */
    private String titleWindow;
    private final Ability sourceAbility;
    private final List<String> listOptions = new ArrayList<>();
    private boolean isLocked;

    public ActionManualChoice(Ability sourceAbility) {
        this.sourceAbility = sourceAbility;
    }

    public ActionManualChoice(Ability sourceAbility, String titleWindow) {
        this(sourceAbility);
        this.titleWindow = titleWindow;
    }

    public ActionManualChoice(Ability sourceAbility, String... options) {
        this(sourceAbility);
        // List.of throws NullPointerException if any option is null.
        this.listOptions.addAll(List.of(options));
    }

    /**
     * Only takes effect if called before dispatch, since dispatch reads the flag when it builds
     * the window.
     */
    public void setLocked(boolean set) {
        isLocked = set;
    }

    @Override
    protected void dispatch()
    {
        OverlayWindowChoice window = new OverlayWindowChoice(titleWindow, sourceAbility, listOptions);

        if (isLocked) {
            // Disables every button except the last one. With three buttons, indexes 0 and 1 are
            // disabled and index 2 stays enabled.
            for (int i = 0; i < window.getButtonsList().size() - 1; i++) {
                window.getButtonsList().get(i).setDisable(true);
            }
        }

        addWindowActions(window);
    }

    // Separated so we can reuse the code with variant choice (ref)
    final void addWindowActions(OverlayWindowChoice window) {
        int i = 0;
        for (Button button : window.getButtonsList()) {
            // Choice numbers start at 1, not 0, so the second button sends "2".
            i++;
            // A fresh copy is made on each pass so the lambda captures an effectively final value.
            int choiceNumber = i;
            button.setOnAction(e -> {
                // 1. Lock player input (don't allow another choice to be made until this one is validated)
                Game.getCurrentGame().getPlayerControl().setPlayerLock(true);
                // 2. Disable all buttons
                for (Button buttonToDisable : window.getButtonsList()) {
                    buttonToDisable.setDisable(true);
                }
                // 3. Attempt to send choice to server
                try {
                    GameSendActionAttempt attempt = new GameSendActionAttempt(
                            "PLCH", this, String.valueOf(choiceNumber));
                    // Set redirect so we intercept the server message. Once the server confirms, we unlock player
                    Player.getNetworkFrame().getGameReceiver()
                            .setPacketRedirectByToken("PLCHX", packetInput -> {
                                // A reply is accepted only if it has at least two arguments, the
                                // first equals this action's order id and the second is "!1". Any
                                // other PLCHX packet is ignored and the redirect stays in place.
                                if (packetInput.getDataArgsNum() >= 2 && packetInput.getDataArgument(0).equals(String.valueOf(getOrderId())) && packetInput.getDataArgument(1).equals("!1")) {
                                    Player.getNetworkFrame().getGameReceiver()
                                            .stopPacketRedirectByToken("PLCHX");
                                    attempt.setReceivedPacketAsSatisfying();
                                    Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
                                    OverlayWindow.removeFromFieldOverlay(window);

                                    // Add value to data table, then set as completed
                                    getDataTable().add(choiceNumber);
                                    // Completion comes last, after the choice is added to the data
                                    // table, so the stored value is present when the action
                                    // finishes.
                                    setAsCompleted();
                                }
                            });
                    // Send the select choice to the server
                    attempt.send();
                }
                catch (UnknownHostException ex) {
                    // If the attempt cannot be built or sent, the exception is logged and nothing
                    // is sent.
                    Log.printMessage(ex);
                }
            });
        }
        // The window is added only after every button has its handler.
        OverlayWindow.addToFieldOverlay(window);
    }

    /**
     * Returns the list itself, so ByRef passes the same options on to its own window.
     */
    final List<String> getListOptions() {
        return listOptions;
    }
}
