package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

/**
 * Puts a Resona on the field: its materials go to the trash at once, then the Resona is placed in
 * the SIGNI zone of the first material that was on the field. Without materials given (the other
 * player's Resona), they are requested from the server.
 */
public class ActionPutOnFieldResona extends GameAction<CardIndex> {

    private final CardIndex cardIndex;
    private Card3D[] materials;

    public ActionPutOnFieldResona(CardIndex cardIndex) {
        this(cardIndex, null);
    }

    public ActionPutOnFieldResona(CardIndex cardIndex, Card3D[] materials) {
        this.cardIndex = cardIndex;
        this.materials = materials;
    }

    @Override
    protected void dispatch() {
        if (materials == null) {
            requestData();
            return;
        }

        GameConst.CardLocation location = null;
        ActionTrash prevAction = null;
        for (int i = 0; i < materials.length; i++) {
            CardIndex cardIndexMaterial = materials[i].getCardIndex();
            if (location == null && GameConst.CardLocation.isSIGNI(cardIndexMaterial.getLocation())) {
                location = cardIndexMaterial.getLocation();
            }
            ActionTrash action = new ActionTrash(cardIndexMaterial);
            action.setAtOnce(prevAction, i, materials.length);
            prevAction = action;
            Game.getCurrentGame().getActionQueue().addAction(action);
        }
        Game.getCurrentGame().getActionQueue().addAction(new ActionPutOnFieldSIGNI(cardIndex, location, 0));

        getDataTable().add(cardIndex);
        setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 0 is the order id, the rest are the materials.
        List<Card3D> listMaterials = new ArrayList<>();
        for (int i = 1; i < pp.getDataArgsNum(); i++) {
            CardIndex.getCardFromPacketData(pp.getDataArgument(i)).ifPresent(listMaterials::add);
        }
        materials = listMaterials.toArray(new Card3D[0]);
    }
}
