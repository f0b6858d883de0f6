/*
 * Changes a player's collabo liver count by a signed amount and keeps the counter badge on their
 * top LRIG card in step with it. The whole action runs at once. It updates the field data and
 * adds, updates or removes the badge. It then records a result, adds an empty payable entry to the
 * source cost if there is one, and plays an emoji spray when the count went down.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZoneNotificationCollaboLiver;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardEmojiSpray;
import open.batoru.ui.UI;

public class ActionInviteCollaboLivers extends GameAction<Boolean>
{
    private final Game.GamePlayerRole rolePlayer;
    private final int count;

    public ActionInviteCollaboLivers(Game.GamePlayerRole rolePlayer, int count)
    {
        this.rolePlayer = rolePlayer;
        this.count = count;
    }

    @Override
    protected void dispatch()
    {
        // A zero change completes at once without recording any data or touching the badge.
        if (count == 0)
        {
            setAsCompleted();
            return;
        }

        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);

        Card3D card3DLRIG = field.getLRIGZone().getTopCard();

        int oldValue = field.getData().getCollaboLivers();
        // E.g. 0 plus 2 creates a badge showing 2, 2 plus 1 updates it to 3, and 2 plus -2 reaches
        // 0 and removes it.
        field.getData().setCollaboLivers(oldValue + count);

        // Going above zero creates the notification, flipped to match the zone. A total of zero
        // or below removes it.
        if (oldValue <= 0 && field.getData().getCollaboLivers() > 0)
        {
            FieldZoneNotificationCollaboLiver zoneNotification = new FieldZoneNotificationCollaboLiver();
            field.getLRIGZone().setNotificationCollaboLivers(zoneNotification);
            if (field.getLRIGZone().isFlipped()) zoneNotification.setAsFlipped();
            zoneNotification.setValue(field.getData().getCollaboLivers());

            card3DLRIG.getChildren().add(zoneNotification);
        }
        else if (field.getData().getCollaboLivers() > 0)
            field.getLRIGZone().getNotificationCollaboLiver().setValue(field.getData().getCollaboLivers());
        else
        {
            card3DLRIG.getChildren().remove(field.getLRIGZone().getNotificationCollaboLiver());
            field.getLRIGZone().setNotificationCollaboLivers(null);
        }

        getDataTable().add(true);

        // The cost, when present, gets an empty payable entry as its paid data.
        if (getSourceCost() != null) getSourceCost().addPaidData(new AbilityCost.EmptyPayable());

        // Only a negative count lowers the total, e.g. 3 with count -1 gives 2 and plays the
        // spray.
        if (field.getData().getCollaboLivers() < oldValue)
        {
            AnimationCardEmojiSpray aniSpray = new AnimationCardEmojiSpray(card3DLRIG, 6, 9, 289, 409,
                    360, 720, 0, 0);
            aniSpray.play();
        }

        setAsCompleted();
    }
}
