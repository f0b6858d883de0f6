package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionGainCoins;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.ui.UI;

/**
 * Pay coins. The count is read through getCostMinCount, which may be raised by grouped costs.
 */
public class CoinCost extends AbilityCost{

    public CoinCost(int count){
        super(count, count, null, null);
    }

    @Override
    public boolean canBePaid(){
        return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole()).getData().getCoins() >= getCostMinCount() &&
               Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getPayerRole())
                   .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_SPEND_COINS)
                   .check(getPayerRole(), getSourceCardIndex(), getSourceAbility()) != RuleCheck.RuleCheckState.BLOCK;
    }

    @Override
    protected void pay(){
        // ActionGainCoins marks this cost paid when the coins go down.
        addAction(new ActionGainCoins(getPayerRole(), -getCostMinCount()));
    }
}
