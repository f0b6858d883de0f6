/*
 * Lets the player toggle Card3D selections up to a maximum count. Each selection is marked with
 * the SELECTED texture layer and, when border icons are supplied, a grey border icon, and
 * unpicking restores white. An optional validator can veto a pick, and the handler hears every
 * accepted pick attempt. forceFakePick replays picks received as packet arguments through the same
 * pick path.
 */
package open.batoru.core.gameplay.pickers;

import java.util.List;
import java.util.Optional;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.networking.PacketParser;

public class CardPicker extends Picker<Card3D>
{
    private PickValidator<Card3D> validator;
    private PickHandler<Card3D> handler;
    /**
     * pick never consults this condition; it is only stored here for callers to read back through
     * getCondition.
     */
    private ConditionHandler<CardIndex> condition;

    /**
     * This is null when the two-argument constructor is used, and then border icons are not
     * coloured.
     */
    private final List<AnimationBorderIcon> listAniBorder;

    public CardPicker(int minPicks, int maxPicks)
    {
        this(minPicks, maxPicks, null);
    }

    public CardPicker(int minPicks, int maxPicks, List<AnimationBorderIcon> listAniBorder)
    {
        super(minPicks, maxPicks);

        this.listAniBorder = listAniBorder;
    }

    public void setValidateCondition(ConditionHandler<CardIndex> condition)
    {
        this.condition = condition;
    }

    public void setOnPickValidate(PickValidator<Card3D> validator)
    {
        this.validator = validator;
    }

    public void setOnPickHandled(PickHandler<Card3D> handler)
    {
        this.handler = handler;
    }

    public PickValidator<Card3D> getValidator()
    {
        return this.validator;
    }

    public ConditionHandler<CardIndex> getCondition()
    {
        return this.condition;
    }

    public List<CardIndex> getPickedCardIndexList()
    {
        // Converts the picked cards to card indexes, keeping the pick order.
        return this.getPickedList().stream().map(Card3D::getCardIndex).toList();
    }

    @Override
    public void pick(Object pickedObject)
    {
        // Wrong types, a locked picker or a vetoed card all return before any status update or
        // handler call.
        if (!(pickedObject instanceof Card3D card3D)) return;

        if (this.isLocked()) return;
        if (this.validator != null && !this.validator.isPickValid(card3D)) return;

        if (!this.getPickedList().contains(card3D))
        {
            // When the maximum is already reached, a new card is ignored, yet the status update
            // and the handler still run, with picked reported as false.
            if (this.getPickedList().size() < this.getMaxPicks())
            {
                card3D.getVisibleMesh().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SELECTED));

                if (this.listAniBorder != null)
                {
                    AnimationBorderIcon aniBorder = AnimationBorderIcon.findBorderByCard3D(this.listAniBorder, card3D);
                    if (aniBorder != null)
                    {
                        aniBorder.colorize(Color.GREY);
                    }
                }

                this.getPickedList().add(card3D);
            }
        }
        else
        {
            if (this.listAniBorder != null)
            {
                AnimationBorderIcon aniBorder = AnimationBorderIcon.findBorderByCard3D(this.listAniBorder, card3D);
                if (aniBorder != null)
                {
                    aniBorder.colorize(Color.WHITE);
                }
            }

            card3D.getVisibleMesh().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());

            this.getPickedList().remove(card3D);
        }

        this.updatePickerStatus();

        if (this.handler != null)
        {
            // The second argument reports whether the card is selected after this toggle.
            this.handler.onPicked(card3D, this.getPickedList().contains(card3D));
        }
    }

    @Override
    public void forceFakePick(PacketParser pp)
    {
        // An empty first argument means no picks were sent; otherwise each argument is resolved to
        // a card, unresolvable ones are skipped, and each resolved card toggles through pick.
        if (pp.getDataArgument(0).isEmpty()) return;

        for (int i = 0; i < pp.getDataArgsNum(); i++)
        {
            Optional<Card3D> card3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));
            card3D.ifPresent(this::pick);
        }
    }
}
