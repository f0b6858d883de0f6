/*
 * Builds a SIGNI placement from a received packet and runs it as a child ActionPutOnFieldSIGNI.
 * onDataReceived reads the card, the zone position and any Rise picks. dispatch then picks the
 * constructor that matches the card's use condition, always with enter flags 0.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.DataTable;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

public class ActionPutOnFieldSIGNIPre extends GameAction<CardIndex>
{
    private CardIndex cardIndex;
    private GameConst.CardLocation newLocation;
    private DataTable<CardIndex> dataRisePickedCards;
    
    public ActionPutOnFieldSIGNIPre(PacketParser pp)
    {
        setReceivedPacketData(pp);
    }
    
    @Override
    protected void dispatch()
    {
        GameAction<CardIndex> actionPutOnFieldSIGNI;
        
        // A missing or unresolved card is requested once; if the received data still yields none,
        // the action completes with nothing placed.
        if(cardIndex == null || cardIndex.getIndexedInstance() == null) {
            if(!isDataReceived())
                requestData();
            else
                setAsCompleted();
            
            return;
        }
        
        // Non-Rise cards use the packet's zone. A field Rise ignores that zone and targets the
        // last pick's location, while a trash Rise uses both the zone and the picks.
        if(cardIndex.getIndexedInstance().getUseCondition() != GameConst.UseCondition.RISE) {
            actionPutOnFieldSIGNI = new ActionPutOnFieldSIGNI(cardIndex, newLocation, 0);
        } else if(!cardIndex.getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData()
                            .contains(GameConst.CardLocation.TRASH)) {
            actionPutOnFieldSIGNI = new ActionPutOnFieldSIGNI(cardIndex, dataRisePickedCards, 0);
        } else {
            actionPutOnFieldSIGNI = new ActionPutOnFieldSIGNI(cardIndex, dataRisePickedCards, newLocation, 0);
        }
        
        actionPutOnFieldSIGNI.dispatchAsChild(this);       
    }
    
    @Override
    protected void onDataReceived(PacketParser pp)
    {
        Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
        
        receivedCard3D.ifPresent(card3D -> cardIndex = card3D.getCardIndex());
        
        // Argument 2 is parsed as a zone position id; Integer.parseInt throws
        // NumberFormatException on a non-numeric value.
        newLocation = GameConst.SIGNIZonePosition.getSIGNIPositionById(Integer.parseInt(pp.getDataArgument(2)))
                                                 .getLocation();
        
        // Arguments from index 3 on are Rise picks. Any that resolve to no card are skipped, so
        // the table may hold fewer entries than were sent, or none.
        if(pp.getDataArgsNum() > 3) {
            dataRisePickedCards = new DataTable<>();
            
            for(int i = 3; i < pp.getDataArgsNum(); i++) {
                Optional<Card3D> pickedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));
                
                pickedCard3D.ifPresent(card3D -> dataRisePickedCards.add(card3D.getCardIndex()));
            }
        }
    }
}
