/*
 * Runs the end phase. At its start the turn player discards down to six cards in hand. At its end,
 * every card left in both players' check zones is queued for trashing before the separator is
 * logged. Idle queues the advance to the next phase.
 */
package open.batoru.core.gameplay.phases;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionDiscard;
import open.batoru.core.gameplay.actions.ActionManualDiscard;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.data.ability.AbilityConst;
import open.batoru.game.ZoneCheck;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

public class EndPhase extends Phase {

    public EndPhase(GameConst.GamePhase id) {
        super(id);
    }

    @Override
    void onStart() {
        Log.printMessage("start: end");
        Game.GamePlayerRole roleTurnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();

        // discard down to the limit
        int numToDiscard = -(6 - UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(roleTurnPlayer).getHand().getTotalCards());
        if (numToDiscard > 0) {
            // The choosing player picks exactly numToDiscard cards, passed as both minimum and
            // maximum. Otherwise the discard is left to ActionDiscard.
            if (PlayerControl.isChoosingPlayer(Game.getCurrentGame().getGameRules().getTurnPlayer()))
                Game.getCurrentGame().getActionQueue().addAction(new ActionManualDiscard(
                        numToDiscard, numToDiscard, AbilityConst.ChoiceLogic.DEFAULT, null, null));
            else
                Game.getCurrentGame().getActionQueue().addAction(new ActionDiscard());
        }
    }

    private void trashCheckZoneCards(Game.GamePlayerRole rolePlayer) {

        ZoneCheck zoneCheck = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getCheckZone();

        ActionTrash prevAction = null;
        ActionTrash action;
        // The count is taken once before the loop. Each ActionTrash is given the previous action,
        // its index i and the total through setAtOnce before being queued.
        int numToTrash = zoneCheck.getTotalCards();
        for (int i = 0; i < numToTrash; ++i) {
            action = new ActionTrash(zoneCheck.getZoneCardList().get(i).getCardIndex());
            action.setAtOnce(prevAction, i, numToTrash);
            prevAction = action;
            Game.getCurrentGame().getActionQueue().addAction(action);
        }
    }

    @Override
    void onEnd() {
        Game.GamePlayerRole roleTurnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();

        // move all check zone cards to trash
        trashCheckZoneCards(roleTurnPlayer);
        // The turn player's check zone is queued first, then the opponent's.
        trashCheckZoneCards(Game.GamePlayerRole.getOpponentRole(roleTurnPlayer));

        Log.printMessage("-----");
    }

    @Override
    public void onIdle() {
        Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceEnd());
    }
}
