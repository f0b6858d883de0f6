/*
 * Player ability bound to one player role and one field zone that fires at every phase start. It
 * acts only at the opponent's ATTACK_PRE phase. It then asks the zone's player to pay a discard
 * cost and one colorless ener, and banishes the zone's top card if paying fails.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.Cost;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.cost.DiscardCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldZone;
import open.batoru.parsers.LanguageParser;

public final class StockPlayerAbilityHastalyk extends StockAbility
{
    private final Game.GamePlayerRole rolePlayerZone;
    private final FieldZone fieldZone;

    public StockPlayerAbilityHastalyk(Game.GamePlayerRole rolePlayerZone, FieldZone fieldZone)
    {
        this.rolePlayerZone = rolePlayerZone;
        this.fieldZone = fieldZone;
        AutoAbility ability = new AutoAbility(GameConst.GameEventId.PHASE_START, this::onAutoEff);
        ability.setCondition(this::onAutoEffCond);
        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_HASTALYK"));
    }

    /**
     * Returns OK only when the turn player is the opponent of rolePlayerZone and the current phase
     * is ATTACK_PRE. Any other phase start gives BAD, so the effect is skipped.
     */
    private AbilityCondition.ConditionState onAutoEffCond()
    {
        return Game.getCurrentGame().getGameRules().getTurnPlayer() ==
                Game.GamePlayerRole.getOpponentRole(rolePlayerZone) &&
                Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId()
                        == GameConst.GamePhase.ATTACK_PRE ?
                AbilityCondition.ConditionState.OK : AbilityCondition.ConditionState.BAD;
    }

    private void onAutoEff(CardIndex cardIndex)
    {
        CardIndex cardIndexSource = getAbility().getSourceCardIndex();
        // The occupancy check comes first, so pay is never requested for an empty zone. Because &&
        // short-circuits, banish runs only when the zone is occupied and pay returns false.
        if (FieldZone.isOccupied(fieldZone) &&
                !cardIndexSource.getIndexedInstance().pay(rolePlayerZone, new DiscardCost(0, 1),
                        new EnerCost(Cost.colorless(1))))
        {
            cardIndexSource.getIndexedInstance().banish(fieldZone.getTopCard().getCardIndex());
        }
    }
}
