/*
 * Check data for a player: it stores that player's game role next to the source card, source
 * ability and positional extra values that RuleCheckData holds.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;

public class PlayerRuleCheckData extends RuleCheckData
{
    private final Game.GamePlayerRole rolePlayer;

    public PlayerRuleCheckData(Game.GamePlayerRole rolePlayer, CardIndex source, Ability sourceAbility, Object... data) {
        super(source, sourceAbility, data);

        this.rolePlayer = rolePlayer;
    }

    public Game.GamePlayerRole getPlayerRole() {
        return rolePlayer;
    }
}
