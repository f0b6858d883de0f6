/*
 * Finishes a zone choice. processReceivedData turns packet arguments into FieldZone entries on one
 * player's field, and dispatchOnSuccess flashes each chosen zone. The action completes when the
 * tracker reports all flashes done, or at once when none was queued.
 */
package open.batoru.core.gameplay.actions;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.networking.PacketParser;

public class ActionPlayerChoiceZone extends ActionPlayerChoice<FieldZone>
{
    public ActionPlayerChoiceZone(final TargetFilter filter)
    {
        super(filter);
        
        // When a filter is given, it is switched to the zone target context before any picking
        // uses it.
        if (filter != null)
        {
            getFilter().setTargetContext(TargetFilter.TargetContext.ZONE);
        }
    }
    
    @Override
    protected void dispatchOnSuccess()
    {
        final AnimationTracker tracker = new AnimationTracker(getDataTable().size());
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        final TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        
        for (int i = 0; i < getDataTable().size(); i++)
        {
            final FieldZone zone = getDataTable().get(i);
            if (zone != null)
            {
                // Flipped zones flash green and all others flash red; null entries are skipped.
                final AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(zone.getZoneMesh(), zone.getDefaultColor(), (zone.isFlipped() ? Color.GREEN : Color.RED), true);
                aniFlash.setAnimationTracker(tracker);
                
                seqAni.getAnimationList().add(aniFlash);
            }
        }
        
        if (!seqAni.getAnimationList().isEmpty())
        {
            seqAni.play();
        }
        else
        {
            setAsCompleted();
        }
    }
    
    @Override
    protected void processReceivedData(final PacketParser pp)
    {
        // An argument 1 of "!1" leaves the table empty, so dispatchOnSuccess completes at once.
        if (!pp.getDataArgument(1).equals("!1"))
        {
            Game.GamePlayerRole rolePlayer;
            int i = 1;
            
            // Without a fixed owner hint, the player role is sent as the first argument
            if (getFilter() == null || getFilter().getHintOwnerFlags() == 3)
            {
                rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(pp.getDataArgument(i++)));
            }
            else
            {
                // Any flag value other than 3 takes the filter's source target role, and flag 2
                // swaps it to the opponent; for example, a HOST source with flags 2 resolves zones
                // on the GUEST field.
                rolePlayer = getFilter().getSourceTargetRole();
                if (getFilter().getHintOwnerFlags() == 2)
                {
                    rolePlayer = Game.GamePlayerRole.getOpponentRole(rolePlayer);
                }
            }
            
            // The remaining arguments are short location labels, each resolved to that player's
            // zone and added in packet order.
            for (; i < pp.getDataArgsNum(); i++)
            {
                getDataTable().add((FieldZone)FieldData.getZoneByLocation(rolePlayer, GameConst.CardLocation.getLocationByShortLabel(pp.getDataArgument(i))));
            }
        }
    }
}
