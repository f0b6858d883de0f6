package open.batoru.game;

import open.batoru.core.gameplay.GameConst;

/**
 * Cheer zone. CHEER counts as a SIGNI location, so actions treat it as a SIGNI zone.
 */
public class ZoneCheer extends ZoneSIGNI
{
    public ZoneCheer(double x, double y)
    {
        super(x, y, GameConst.CardLocation.CHEER);
    }
}
