package open.batoru.core.gameplay.rulechecks.player;

import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

/**
 * Whether a player may newly put a SIGNI on the field. The source is the SIGNI and data slot 0
 * holds its SIGNIZonePosition, which may be null. The default allows it.
 */
public final class RuleCheckCanNewlyPutSIGNIOnField extends StateRuleCheck
{
}
