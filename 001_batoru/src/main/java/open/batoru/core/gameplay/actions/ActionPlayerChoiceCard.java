/*
 * Finishes a card choice whose CardIndex results are filled from a received packet.
 * processReceivedData turns each packet argument after the first into a CardIndex.
 * dispatchOnSuccess then updates the sidebar and the log for each choice, flashes the zone of
 * every chosen card that is on the field, and raises target events when the filter is targeted. It
 * completes once every flash has finished, or at once when there was none.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.game.FieldZone;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryTarget;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionPlayerChoiceCard extends ActionPlayerChoice<CardIndex>
{
    /**
     * Without a filter, the source target role falls back to the current owner of the source card.
     */
    public ActionPlayerChoiceCard()
    {
        super(null);
    }
    
    public ActionPlayerChoiceCard(final TargetFilter filter)
    {
        super(filter);
    }
    
    @Override
    protected void dispatchOnSuccess()
    {
        // The count uses the same tests as the flash loop (non-null, indexed, on the field), so
        // the tracker expects exactly as many finishes as flashes queued; for example, two field
        // cards and one hand card give a count of 2.
        int fieldCardCount = 0;
        for (int i = 0; i < getDataTable().size(); i++)
        {
            final CardIndex cardIndex = getDataTable().get(i);
            if (cardIndex != null && cardIndex.getIndexedInstance() != null && GameConst.CardLocation.isOnField(cardIndex.getLocation())) fieldCardCount++;
        }
        final AnimationTracker tracker = new AnimationTracker(fieldCardCount);
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        final TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        final Game.GamePlayerRole sourceTargetRole = getFilter() != null ? getFilter().getSourceTargetRole() : getSourceCardIndex().getIndexedInstance().getCurrentOwner();
        
        for (int i = 0; i < getDataTable().size(); i++)
        {
            final CardIndex cardIndex = getDataTable().get(i);
            if (cardIndex == null || cardIndex.getIndexedInstance() == null) continue;
            
            if (getFilter() != null)
            {
                if (getFilter().isTargeted())
                {
                    UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenTarget(getSourceAbility(), sourceTargetRole, cardIndex);
                }
                
                // A log entry is set only when the choice is not paying a cost.
                if (getSourceCost() == null)
                {
                    setLogEntry(new LogEntryTarget(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost(), sourceTargetRole));
                }
            }
            
            if (GameConst.CardLocation.isOnField(cardIndex.getLocation()))
            {
                final FieldZone zone = (FieldZone)cardIndex.getZoneByLocation();
                
                // Flipped zones flash green and all others flash red.
                final AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(zone.getZoneMesh(), zone.getDefaultColor(), (zone.isFlipped() ? Color.GREEN : Color.RED), true);
                aniFlash.setAnimationTracker(tracker);
                
                seqAni.getAnimationList().add(aniFlash);
            }
        }
        
        if (!seqAni.getAnimationList().isEmpty())
        {
            // Target events are raised only here, when at least one chosen card is on the field.
            // Each event gets its position and the total through setAtOnce, and waiting effects
            // are resolved once after all of them, before the flash plays.
            if (getFilter() != null && getFilter().isTargeted())
            {
                for (int i = 0; i < getDataTable().size(); i++)
                {
                    final EventTarget event = new EventTarget(getDataTable().get(i), getSourceCardIndex(), getSourceAbility(), getSourceCost(), sourceTargetRole);
                    event.setAtOnce(i, getDataTable().size());
                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
                }
                
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            }
            
            seqAni.play();
        }
        else
        {
            setAsCompleted();
        }
    }
    
    @Override
    protected void processReceivedData(PacketParser pp)
    {
        // Argument 0 is not read; each later argument is short card data, and any that resolves to
        // no Card3D is skipped without adding an entry.
        for (int i = 1; i < pp.getDataArgsNum(); i++)
        {
            final Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));
            receivedCard3D.ifPresent((card3D) -> getDataTable().add(card3D.getCardIndex()));
        }
    }
}
