package open.batoru.core.gameplay.rulechecks.player;

import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

/**
 * Whether a selection of cards may pay an ener cost. Data slot 0 holds the cost string and slot 1
 * the list of card indexes selected so far. The default allows it.
 */
public final class RuleCheckCanPayEner extends StateRuleCheck
{
}
