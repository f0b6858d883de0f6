/*
 * Changes a player's spirit coin count by count and mirrors the change on the LRIG zone's coin
 * spinner. The value returned by setCoins, not the requested sum, drives the data entry, the
 * event, the log and the number of Coin3D nodes added or removed.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventCoin;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Coin3D;
import open.batoru.game.overlay.log.LogEntryCoin;
import open.batoru.ui.UI;

/**
 * Action that allows player to gain or lose spirit coins.
 * Negative value de facto means losing coins.
 */
public class ActionGainCoins extends GameAction<Boolean> {
    private final Game.GamePlayerRole rolePlayer;
    private final int count;

    public ActionGainCoins (Game.GamePlayerRole rolePlayer, int count) {
        this.rolePlayer = rolePlayer;
        this.count = count;
    }

    @Override
    protected void dispatch () {
        // A zero count does nothing; a negative count bypasses the CAN_GAIN_COINS check, so only
        // gains can be blocked.
        if (count != 0 &&
            (count <= 0 || Game.getCurrentGame().
                    getGameRules().getPlayerRuleChecks(rolePlayer).
                    getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_GAIN_COINS).
                    check(rolePlayer, this) != RuleCheck.RuleCheckState.BLOCK)) {
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                    getPlayerFieldByRole(rolePlayer);
            int oldValue = field.getData().getCoins();
            // Deltas use the stored result: with old 3 and count 2 storing 5, the event reports +2
            // and two coins are added.
            int newValue = field.getData().setCoins(oldValue + count);
            // If the stored value didn't change, no data, event, log or animation follows, though
            // the action still completes.
            if (newValue != oldValue) {
                getDataTable().add(true);
                if (getSourceCost() != null) {
                    getSourceCost().addPaidData(new AbilityCost.EmptyPayable());
                }
                EventCoin eventCoin = new EventCoin(newValue - oldValue,
                        rolePlayer, getSourceCardIndex(), getSourceAbility(), getSourceCost());
                setLogEntry(new LogEntryCoin(eventCoin), getSourceCardIndex() == null);
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventCoin);

                if (newValue > oldValue) {
                    for (int i = oldValue; i < newValue; i++) {
                        Coin3D coin = new Coin3D();
                        field.getLRIGZone().getSpinnerCoins().addSpinNode(coin);
                    }
                } else {
                    // Losing coins removes one spinner node per coin lost, e.g. going from 5 to 2
                    // removes three.
                    for (int i = newValue; i < oldValue; i++) {
                        field.getLRIGZone().getSpinnerCoins().removeSpinNode();
                    }
                }

                field.getLRIGZone().getSpinnerCoins().playRearrangeAnimation();
            }

            setAsCompleted();
        } else {
            setAsCompleted();
        }
    }
}
