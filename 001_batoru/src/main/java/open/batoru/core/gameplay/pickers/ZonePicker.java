/*
 * Picks field zones up to a maximum count, taking either a zone or a card, in which case the
 * card's owning zone is used. Picking a zone tints its mesh grey, and unpicking restores white. An
 * optional validator can veto picks, and the handler is told after each accepted attempt.
 * forceFakePick rebuilds the picks from a player role and zone location labels carried in a
 * packet.
 */
package open.batoru.core.gameplay.pickers;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

public class ZonePicker extends Picker<FieldZone>
{
    private PickValidator<FieldZone> validator;
    private PickHandler<FieldZone> handler;
    /**
     * The condition can only be set through the constructor, and pick never reads it.
     */
    private final ConditionHandler<FieldZone> condition;

    public ZonePicker(int minPicks, int maxPicks)
    {
        this(minPicks, maxPicks, null);
    }

    public ZonePicker(int minPicks, int maxPicks, ConditionHandler<FieldZone> condition)
    {
        super(minPicks, maxPicks);

        this.condition = condition;
    }

    public void setOnPickValidate(PickValidator<FieldZone> validator)
    {
        this.validator = validator;
    }

    public void setOnPickHandled(PickHandler<FieldZone> handler)
    {
        this.handler = handler;
    }

    public ConditionHandler<FieldZone> getCondition()
    {
        return this.condition;
    }

    @Override
    public void pick(Object pickedObject)
    {
        FieldZone fieldZone;

        if (pickedObject instanceof FieldZone fieldZonePicked)
        {
            fieldZone = fieldZonePicked;
        }
        else if (pickedObject instanceof Card3D card3D)
        {
            Zone zone = card3D.getOwnerZone();
            if (zone instanceof FieldZone fieldZonePicked1)
            {
                fieldZone = fieldZonePicked1;
            }
            else
            {
                return;
            }
        }
        else
        {
            return;
        }

        if (this.isLocked()) return;
        if (this.validator != null && !this.validator.isPickValid(fieldZone)) return;

        if (!this.getPickedList().contains(fieldZone))
        {
            // At the maximum, a new zone is ignored, yet the handler still runs with picked
            // reported as false.
            if (this.getPickedList().size() < this.getMaxPicks())
            {
                fieldZone.getZoneMesh().getMaterial().setDiffuseColor(Color.GREY);
                this.getPickedList().add(fieldZone);
            }
        }
        else
        {
            fieldZone.getZoneMesh().getMaterial().setDiffuseColor(Color.WHITE);
            this.getPickedList().remove(fieldZone);
        }

        this.updatePickerStatus();

        if (this.handler != null)
        {
            this.handler.onPicked(fieldZone, this.getPickedList().contains(fieldZone));
        }
    }

    @Override
    public void forceFakePick(PacketParser pp)
    {
        // The first argument is the role id, and a second argument of "!1" means no zones were
        // picked.
        Game.GamePlayerRole rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(pp.getDataArgument(0)));
        if (!pp.getDataArgument(1).equals("!1"))
        {
            // Each following argument is a location label resolved to that player's zone and
            // passed to pick, so a repeated label toggles the zone back off.
            for (int i = 1; i < pp.getDataArgsNum(); i++)
            {
                GameConst.CardLocation location = GameConst.CardLocation.getLocationByShortLabel(pp.getDataArgument(i));
                this.pick(FieldData.getZoneByLocation(rolePlayer, location));
            }
        }
    }
}
