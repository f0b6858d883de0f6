/*
 * Pays a colour cost by selecting single colours from ener groups, where costString holds the
 * short labels still owed. Picking a colour removes one matching label, and unpicking appends it
 * again. After each toggle the other colours are locked or unlocked, so that each group offers at
 * most one selected colour and colours already fully paid cannot be chosen. Remote picks are
 * stored by forceFakePick and applied later by confirmForcedFakePick.
 */
package open.batoru.core.gameplay.pickers;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.EnerColor;
import open.batoru.networking.PacketParser;

public class EnerColorPicker extends Picker<EnerColor>
{
    private PickHandler handler;

    /**
     * This shrinks and grows as colours are picked and unpicked; setCostString replaces it, but
     * the pick bounds stay fixed at the constructor's length.
     */
    private String costString;
    private final List<FieldZoneEnerGroup> listEnerGroups;
    private ConditionHandler<CardIndex> condition;

    private PacketParser lastFakePickData;

    public EnerColorPicker(String costString, List<FieldZoneEnerGroup> listEnerGroups)
    {
        // The minimum and the maximum are both the label count, so a three-label cost reaches MAX
        // at exactly three picks and never reports MIN.
        super(costString.length(), costString.length());

        this.costString = costString;
        this.listEnerGroups = listEnerGroups;
    }

    public void setCostString(String costString)
    {
        this.costString = costString;
    }

    public void setValidateCondition(ConditionHandler<CardIndex> condition) {this.condition = condition;}

    public ConditionHandler<CardIndex> getCondition() {return this.condition;}

    public void setOnPickHandled(PickHandler handler)
    {
        this.handler = handler;
    }

    public List<CardIndex> getPickedCardIndexList()
    {
        // Maps each picked colour to the index of the card behind its ener group.
        return this.getPickedList().stream().map(enerColor -> enerColor.getSourceEnerGroup().getSourceCard3D().getCardIndex()).toList();
    }

    public void resetPicks()
    {
        // The list is copied because each pick call removes the colour from the live list, so
        // every picked colour is unpicked and its label returned.
        List<EnerColor> cachedPickedList = new ArrayList<>(this.getPickedList());
        for (EnerColor enerColor : cachedPickedList)
        {
            this.pick(enerColor);
        }
    }

    @Override
    public void pick(Object pickedObject)
    {
        if (!(pickedObject instanceof EnerColor enerColor)) return;

        if (this.isLocked()) return;

        // The group's own selection is toggled before the picker list changes.
        enerColor.getSourceEnerGroup().toggleSelect(enerColor);

        if (!this.getPickedList().contains(enerColor))
        {
            // Only the first occurrence is removed; a cost of "XXY" becomes "XY" after one X is
            // picked.
            this.costString = this.costString.replaceFirst(String.valueOf(CardConst.CardColor.getShortLabelByColor(enerColor.getColor())), "");
            this.getPickedList().add(enerColor);
        }
        else
        {
            // The label goes back at the end, which is harmless because only the presence of a
            // label is tested.
            this.costString += CardConst.CardColor.getShortLabelByColor(enerColor.getColor());
            this.getPickedList().remove(enerColor);
        }

        this.updateEnerGroupLockStatus(enerColor);

        this.updatePickerStatus();

        if (this.handler != null)
        {
            this.handler.onPicked(enerColor, this.getPickedList().contains(enerColor));
        }
    }

    /**
     * Recomputes the lock of every colour except the one just toggled, grouping them as siblings
     * in its group, colours of the same colour elsewhere, and other colours elsewhere.
     */
    private void updateEnerGroupLockStatus(EnerColor source)
    {
        for (FieldZoneEnerGroup enerGroup : this.listEnerGroups)
        {
            for (EnerColor enerColor : enerGroup.getEnerColorsList())
            {
                if (enerColor == source) continue;

                if (enerColor.getSourceEnerGroup() == source.getSourceEnerGroup())
                {
                    // Picking locks the siblings, and unpicking unlocks only the siblings whose
                    // colour is still owed.
                    if (this.getPickedList().contains(source))
                    {
                        enerColor.setLock(true); // pick
                    }
                    else // unpick
                    {
                        if (!this.isFullyPaid(enerColor.getColor()))
                        {
                            enerColor.setLock(false);
                        }
                    }
                }
                else
                {
                    if (enerColor.getColor() == source.getColor())
                    {
                        // Once the colour is paid, every colour of it not selected in its own
                        // group is locked; while it is owed, it is unlocked only if unpicked and
                        // its group has no selection.
                        if (this.isFullyPaid(source.getColor()))
                        {
                            if (enerGroup.getSelectedEnerColor() != enerColor)
                            {
                                enerColor.setLock(true);
                            }
                        }
                        else
                        {
                            if (!this.getPickedList().contains(enerColor) && enerGroup.getSelectedEnerColor() == null)
                            {
                                enerColor.setLock(false);
                            }
                        }
                    }
                    else
                    {
                        // Other colours follow the same rule as the branch above, tested against
                        // their own colour.
                        if (this.isFullyPaid(enerColor.getColor()))
                        {
                            if (enerGroup.getSelectedEnerColor() != enerColor)
                            {
                                enerColor.setLock(true);
                            }
                        }
                        else
                        {
                            if (!this.getPickedList().contains(enerColor) && enerGroup.getSelectedEnerColor() == null)
                            {
                                enerColor.setLock(false);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isFullyPaid(CardConst.CardColor color)
    {
        // A colour is paid when its label no longer appears; with cost "XY" and Y picked, Y is
        // paid and X is not.
        return !this.costString.contains(String.valueOf(CardConst.CardColor.getShortLabelByColor(color)));
    }

    @Override
    public void forceFakePick(PacketParser pp)
    {
        // Nothing is picked here; the data waits for confirmForcedFakePick.
        this.lastFakePickData = pp;
    }

    public PacketParser getLastFakePickData()
    {
        return this.lastFakePickData;
    }

    public void confirmForcedFakePick()
    {
        // Nothing is applied when no data is stored, when the first argument is "0", or when the
        // data is a response code.
        if (this.lastFakePickData == null ||
            this.lastFakePickData.getDataArgument(0).equals(String.valueOf(0)) ||
            this.lastFakePickData.isDataResponseCode()) return;

        // Arguments come in pairs: a card index id, then a color short label, of which only the
        // first character is read. The PAY packet's trailing separator leaves a last empty
        // argument that is no pair.
        for (int i = 0; i + 1 < this.lastFakePickData.getDataArgsNum(); i += 2)
        {
            // The card is found by its index id, and its ener group is matched directly or through
            // a Card3DSubstitute wrapping that card.
            Card3D card3D = Game.getCurrentGame().getIndexRegistry().getIndex(Integer.parseInt(this.lastFakePickData.getDataArgument(i)))
                                                                    .getSourceCard3D();
            CardConst.CardColor cardColor = CardConst.CardColor.getColorByShortLabel(this.lastFakePickData.getDataArgument(i + 1).charAt(0));
            EnerColor color = this.listEnerGroups.stream().filter(enerGroup -> {
                if (enerGroup.getSourceCard3D() == card3D) return true;

                Card3D sourceCard = enerGroup.getSourceCard3D();
                return sourceCard instanceof Card3DSubstitute card3DSubstitute && card3DSubstitute.getSource() == card3D;
            }).findFirst()
                                                 .flatMap(enerGroup -> enerGroup.getEnerColorsList().stream()
                                                                                                    .filter(enerColor -> enerColor.getColor() == cardColor)
                                                                                                    .findFirst()).orElse(null);
            // When no group or colour matches, the value is null, which pick rejects at its type
            // test, so that pair is skipped.
            this.pick(color);
        }
    }

    /**
     * The callback receives the toggled colour and whether it is picked after the toggle.
     */
    @FunctionalInterface
    public interface PickHandler
    {
        void onPicked(EnerColor enerColor, boolean picked);
    }
}
