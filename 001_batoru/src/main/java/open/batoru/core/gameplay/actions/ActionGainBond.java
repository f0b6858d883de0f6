package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.Card;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

/**
 * The player gains a bond with the card: recorded in the field data and shown as an avatar.
 */
public class ActionGainBond extends GameAction<Boolean> {

    private final Game.GamePlayerRole rolePlayer;
    private final Card card;

    public ActionGainBond(Game.GamePlayerRole rolePlayer, Card card) {
        this.rolePlayer = rolePlayer;
        this.card = card;
    }

    @Override
    protected void dispatch() {
        String imageSet = card.getImageSets().getPrimaryImageSet();
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        field.getData().gainStudentBond(imageSet);
        field.addBondAvatar(imageSet);

        getDataTable().add(true);
        setAsCompleted();
    }
}
