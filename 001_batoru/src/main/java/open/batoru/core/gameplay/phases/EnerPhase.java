/*
 * Starts the ener phase by queuing one ener-charge action for the turn player: manual when that
 * player is the choosing player, automatic otherwise. Idle queues the advance to the next phase.
 */
package open.batoru.core.gameplay.phases;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionEnerCharge;
import open.batoru.core.gameplay.actions.ActionManualEnerCharge;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

public class EnerPhase extends Phase {

    public EnerPhase(GameConst.GamePhase id) {
        super(id);
    }

    @Override
    void onStart() {
        Log.printMessage("start: ener");
        PlayerField field =
                UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
                        Game.getCurrentGame().getGameRules().getTurnPlayer());
        // Nothing is queued when the hand is empty and getSIGNICount(true) returns zero.
        if (field.getHand().getTotalCards() > 0 || field.getSIGNICount(true) > 0) {
            // Typed as GameAction<CardIndex> so that either the manual or the automatic charge can
            // be queued through one variable.
            GameAction<CardIndex> actionEnerCharge;
            if (PlayerControl.isChoosingPlayer(Game.getCurrentGame().getGameRules().getTurnPlayer()))
                actionEnerCharge = new ActionManualEnerCharge();
            else
                actionEnerCharge = new ActionEnerCharge();
            Game.getCurrentGame().getActionQueue().addAction(actionEnerCharge);
        }
    }

    @Override
    public void onIdle() {
        Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceEnd());
    }
}
