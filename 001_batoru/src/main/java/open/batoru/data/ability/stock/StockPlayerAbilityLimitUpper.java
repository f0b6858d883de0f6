/*
 * Player ability whose constant modifier uses value 2.0 on a double it fetches each time. That
 * double is the limit of its player's top LRIG when the LRIG is level 3 or more, and null
 * otherwise. At init it disables itself if the player's ability list already holds one of this
 * stock type or if either LRIG assist zone has a card. While enabled it keeps one under-zone
 * indicator on the LRIG location, stored in gfx.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.ModifiableValueModifier;
import open.batoru.game.PlayerField;
import open.batoru.game.gfx.GFXZoneUnderIndicator;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class StockPlayerAbilityLimitUpper extends StockAbility
{
    /**
     * Non-null exactly while the indicator is attached. The null checks keep enable from attaching
     * a second one and disable from detaching nothing.
     */
    private GFXZoneUnderIndicator gfx;

    public StockPlayerAbilityLimitUpper()
    {
        ConstantAbility ability = new ConstantAbility(new ModifiableValueModifier<>(
                this::onConstEffModGetSample, 2.0)
        );
        ability.setOnAbilityInit(() ->
        {
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                    getPlayerFieldByRole(ability.getSourceAttachPlayerRole());
            // Any one of these three tests is enough to disable the ability right after init.
            if (field.getPlayerAbilities().stream().anyMatch(playerAbility ->
                            playerAbility.getSourceStockAbility() instanceof StockPlayerAbilityLimitUpper) ||
                    !field.getLRIGAssistZoneLeft().getZoneCardList().isEmpty() ||
                    !field.getLRIGAssistZoneRight().getZoneCardList().isEmpty())
                ability.disable();
        });
        ability.setOnAbilityEnabled(cardIndex ->
        {
            if (gfx != null)
                return;
            gfx = new GFXZoneUnderIndicator(ability.getSourceAttachPlayerRole(),
                    GameConst.CardLocation.LRIG, "limit_up");
            gfx.onAttached();
        });
        ability.setOnAbilityDisabled(cardIndex ->
        {
            if (gfx == null)
                return;
            gfx.onDetached();
            gfx = null;
        });
        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_LIMIT_UPPER"));
    }

    /**
     * Reads the top card of the LRIG zone on every call, so the result follows the LRIG currently
     * there. The level is truncated to an int first. For example, level 2 gives null and level 3
     * gives that LRIG's limit.
     */
    private ModifiableDouble onConstEffModGetSample(CardIndex cardIndex)
    {
        Game.GamePlayerRole rolePlayer = getAbility().getSourceAttachPlayerRole();
        CardIndex cardIndexLRIG = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(rolePlayer).getLRIGZone().getTopCard().getCardIndex();
        return cardIndexLRIG.getIndexedInstance().getLevel().getValue().intValue() >= 3 ?
                cardIndexLRIG.getIndexedInstance().getLimit() :
                null;
    }
}
