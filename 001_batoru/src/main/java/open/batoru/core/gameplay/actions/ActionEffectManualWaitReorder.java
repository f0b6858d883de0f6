/*
 * Lets the local player reorder pending abilities in a bucket and sends the result. dispatch
 * highlights the owner's field and opens a reorder window. On confirm it stores the position
 * offsets and a reorder-at-once flag, then sends a "SELA" attempt while redirecting "SELAX"
 * packets. A SELAX reply carrying this action's order id stops the redirect, closes the window,
 * satisfies the attempt, and dispatches ActionEffectWaitReorder as a child to apply the new order.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.GameField;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowEffectReorder;
import open.batoru.networking.connection.GameSendActionAttempt;

/**
 * Action which prompts local player to reorder abilities.
 */
public class ActionEffectManualWaitReorder extends GameAction<Integer> {

    private final EffectBucket sourceBucket;

    /**
     * Offsets read from the window on confirm; ActionEffectWaitReorder moves each ability to its
     * old index plus its offset.
     */
    private List<Integer> cacheOrderDiffData;

    private OverlayWindowEffectReorder window;

    public ActionEffectManualWaitReorder(EffectBucket sourceBucket) {
        this.sourceBucket = sourceBucket;
    }

    @Override
    protected void dispatch() {
        treatAsMidEffAction();
        GameField.highlightPlayerField(sourceBucket.getOwner());

        window = new OverlayWindowEffectReorder();
        window.getConfirmButton().setOnAction((e) -> {
            // Controls stay locked while the reply is awaited, including when sending throws.
            window.lockControls(true);

            StringBuilder packetData = new StringBuilder();
            cacheOrderDiffData = window.getAbilityOrderDiffData();
            for (Integer diff : cacheOrderDiffData) {
                getDataTable().add(diff);
                // Offsets [1, -1] with flag 1 give the packet text "1|-1|1".
                packetData.append(diff).append("|");
            }

            // The flag always goes into the packet, but into the data table only when there is no
            // fake receiver.
            int intShouldReorderAtOnce = Game.getCurrentGame().getPlayerGameData(Game.getCurrentGame().getPlayerRole()).shouldReorderAtOnce() ? 1 : 0;
            if (Game.getCurrentGame().getFakeReceiver() == null) {
                getDataTable().add(intShouldReorderAtOnce);
            }
            packetData.append(intShouldReorderAtOnce);

            GameSendActionAttempt attempt;
            try {
                attempt = new GameSendActionAttempt("SELA", this, packetData.toString());
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SELAX", (pp) -> {
                    // Replies with no arguments, or with a different order id, are ignored and the
                    // redirect stays active.
                    if (pp.getDataArgsNum() < 1 || !pp.getDataArgument(0).equals(String.valueOf(getOrderId()))) {
                        return;
                    }

                    Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELAX");
                    OverlayWindow.removeFromFieldOverlay(window);
                    attempt.setReceivedPacketAsSatisfying();

                    // As a child, the reorder action applies the order but does not store the
                    // reorder-at-once flag.
                    ActionEffectWaitReorder actionReorder = new ActionEffectWaitReorder(sourceBucket);
                    actionReorder.dispatchAsChild(this);
                });

                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });

        OverlayWindow.addToFieldOverlay(window);
    }
}
