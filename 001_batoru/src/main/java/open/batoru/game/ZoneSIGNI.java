/*
 * Shows one SIGNI zone on the 3D field: a stack of cards, an attack arrow, a power number and
 * attack-target tracers. Only the top card's power, attack-modifier flags and state flags drive
 * the display. Three listeners are attached to that card when it becomes the top and detached when
 * it leaves. The handler fields and lastListenerOwner keep track of which card currently holds the
 * listeners. transferCardListData swaps two zones' stacks, then reattaches listeners and redraws
 * both zones.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ModifiableVariable;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationAttackTracer;
import open.batoru.ui.UI;

public class ZoneSIGNI extends FieldStackZone
{
    private final GameConst.CardLocation zoneLocation;
    /**
     * The arrow is a child of this zone's node, but zoneNumbers is only placed on the field by
     * installZoneNumbers.
     */
    private final FieldZoneArrow zoneArrow = new FieldZoneArrow();
    private final FieldZoneNumbers zoneNumbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.GRADIENT);
    /**
     * While true, updateZone hides the arrow, number and under-card indicators instead of showing
     * the top card's values.
     */
    private boolean isUpdateLocked;

    /**
     * The handler fields hold the lambdas last passed to addListeners, so removeListeners can
     * remove those exact instances; adding again without removing first would overwrite them and
     * leave the older listeners attached.
     */
    private ModifiableVariable.OnValueChangedHandler<Double> handleListenerPower;
    private ModifiableVariable.OnValueChangedHandler<Integer> handleListenerAttackModifierFlags;
    private ModifiableVariable.OnValueChangedHandler<Integer> handleListenerStateFlags;
    private CardIndex lastListenerOwner;
    private List<AnimationAttackTracer> aniAttackTrackers;

    public ZoneSIGNI(double x, double y, GameConst.CardLocation zoneLocation)
    {
        super(x, y, FieldZone.ZoneType.SIGNI);
        this.zoneLocation = zoneLocation;

        zoneArrow.setTransY(-235f);
        getNode().getChildren().add(zoneArrow);

        // zoneNumbers is rotated separately here because it is not part of this node.
        if (getShouldFlip())
        {
            zoneNumbers.setRotateZ(180f);
        }

        getNode().setOnMouseEntered((MouseEvent e) -> onMouseEntered());
        getNode().setOnMouseExited((MouseEvent e) -> onMouseExited());
    }

    @Override
    protected Vector3D getCardOriginOffset(int stackIndex)
    {
        // Each deeper stack index moves the card 4 units along negative Z at a fixed y of -24:
        // index 0 gives z 0, index 3 gives z -12.
        return new Vector3D(0, -24f, -stackIndex * 4f);
    }
    
    @Override
    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition)
    {
        // The stack is updated first, so getTopCard(1) below reads the list after the add.
        super.addCardToZoneList(card3D, addPosition);

        if (addPosition == ZonePosition.TOP)
        {
            // After a TOP add, offset 1 is the card that was the top until now; its listeners and
            // overlay textures move to the new top.
            Card3D card3DTop = getTopCard(1);

            if (card3DTop != null)
            {
                removeListeners(card3DTop.getCardIndex());
                card3DTop.getCardMeshFace().clearTextureLayers();

                // Cards with under-category 4 keep their under type; other covered cards are set
                // to UNDER_GENERIC, and their stats are reset unless state 256 is already set.
                if (card3DTop.getCardIndex().getUnderType().getFlagsUnderCategory() != 4)
                {
                    if (card3DTop.getCardIndex().getIndexedInstance() != null && !card3DTop.getCardIndex().getIndexedInstance().isState(256))
                    {
                        card3DTop.getCardIndex().getIndexedInstance().resetStats();
                    }

                    card3DTop.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
                }
            }

            addListeners(card3D);
        }
        else
        {
            // Cards inserted below the top never get listeners; they only receive the generic
            // under type unless they are category 4.
            if (card3D.getCardIndex().getUnderType().getFlagsUnderCategory() != 4)
            {
                card3D.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
            }
        }
    }

    @Override
    public void removeCardFromZoneList(Card3D card3D)
    {
        // Listeners must be taken off before the super call, while this card is still the top.
        if (card3D == getTopCard())
        {
            removeListeners(card3D.getCardIndex());
        }

        super.removeCardFromZoneList(card3D);

        // Example: with 3 cards, removing index 2 leaves 2 cards and a last modified index of 2,
        // so the match means the old top was removed.
        if (getLastModifiedIndex() == getTotalCards()) // If card was removed from top of stack
        {
            // Go down the card list and add state flag 256 to the
            // cards under the new top card.
            Card3D card3DUnder;

            for (int i = getTotalCards() - 1; i >= 0; i--)
            {
                card3DUnder = getZoneCardList().get(i);
                int flagsUnderCategory = card3DUnder.getCardIndex().getUnderType().getFlagsUnderCategory();

                // The walk stops at the first category-4 card, so cards below it are left
                // unchanged.
                if (flagsUnderCategory == 4)
                {
                    break;
                }
                else if (flagsUnderCategory != GameConst.CardUnderType.NONE.getFlagsUnderCategory() && card3DUnder.getCardIndex().getIndexedInstance() != null)
                {
                    card3DUnder.getCardIndex().getIndexedInstance().getCardStateFlags().addValue(256);
                }
            }
        }
    }

    private void addListeners(Card3D card3D)
    {
        // With no instance there is nothing to listen to; lastListenerOwner keeps its previous
        // value in that case.
        if (card3D.getCardIndex().getIndexedInstance() == null)
        {
            return; // Don't add listeners if instance is null.
        }

        // The power handler gives zoneNumbers the base value together with the old and new values,
        // so the display can change relative to the base.
        handleListenerPower = (oldValue, newValue) -> zoneNumbers.adjustValue(card3D.getCardIndex().getIndexedInstance().getPower().getBaseValue(), oldValue, newValue);
        // Only the arrow update is queued onto the JavaFX application thread; the power and
        // state-flag handlers run on whichever thread changes the value.
        handleListenerAttackModifierFlags = (oldValue, newValue) -> Platform.runLater(() -> zoneArrow.updateAttackModifierFlags(newValue));
        handleListenerStateFlags = (oldValue, newValue) ->
        {
            // Each state-flag change is checked against two separate bits, so FROZEN and AWAKENED
            // overlays are added or removed independently of each other.
            updateStateFlagTexture(card3D, oldValue, newValue, 65536, UtilTextureLayer.TextureType.FROZEN);
            updateStateFlagTexture(card3D, oldValue, newValue, 1048576, UtilTextureLayer.TextureType.AWAKENED);
        };
           
        card3D.getCardIndex().getIndexedInstance().getPower().addValueListener(handleListenerPower);
        card3D.getCardIndex().getIndexedInstance().getAttackModifierFlags().addValueListener(handleListenerAttackModifierFlags);
        card3D.getCardIndex().getIndexedInstance().getCardStateFlags().addValueListener(handleListenerStateFlags);

        // Remembered so resetListeners can detach from this card even after it is no longer the
        // top.
        lastListenerOwner = card3D.getCardIndex();
    }

    /**
     * Removes the three handlers currently stored, so it only works for the card those handlers
     * were added to.
     */
    public void removeListeners(CardIndex cardIndex)
    {
        if (cardIndex.getIndexedInstance() == null)
        {
            return;
        }
        
        cardIndex.getIndexedInstance().getPower().removeValueListener(handleListenerPower);
        cardIndex.getIndexedInstance().getAttackModifierFlags().removeValueListener(handleListenerAttackModifierFlags);
        cardIndex.getIndexedInstance().getCardStateFlags().removeValueListener(handleListenerStateFlags);

        lastListenerOwner = null;
    }

    /**
     * Used after the stack is replaced wholesale; it detaches from the previous owner, then
     * attaches to whatever card is now on top.
     */
    public void resetListeners()
    {
        if (lastListenerOwner != null)
        {
            removeListeners(lastListenerOwner);
        }

        if (getTopCard() != null)
        {
            addListeners(getTopCard());
        }
    }

    /**
     * Acts only on edges of one bit. Example for flag 65536: old 0 and new 65536 adds FROZEN; old
     * 65536|1048576 and new 1048576 removes FROZEN and leaves AWAKENED unchanged.
     */
    private void updateStateFlagTexture(Card3D card3D, int oldValue, int newValue, int flag, UtilTextureLayer.TextureType textureType)
    {
        if (((oldValue & flag) == 0) && ((newValue & flag) != 0))
        {
            card3D.getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(textureType));
        }
        else if (((oldValue & flag) != 0) && ((newValue & flag) == 0))
        {
            card3D.getCardMeshFace().removeTextureLayer(textureType.getAlias());
        }
    }

    @Override
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType)
    {
        // Running exit then enter rebuilds the attack tracers for the current top card, since
        // onMouseEntered reads getTopCard each time.
        if (getNode().isHover()) // Force recheck mouse hover position in case zone is updated.
        {
            onMouseExited();
            onMouseEntered();
        }

        Card3D card3D = getTopCard();

        // isFaceUpOnField is checked before the instance is read, so the state check runs only
        // when that first test passes.
        if (isUpdateLocked || !Card3D.isFaceUpOnField(card3D) || card3D.getCardIndex().getIndexedInstance().isState(256))
        {
            zoneArrow.updateAttackModifierFlags(0);
            zoneNumbers.setVisible(false);
            getZoneUnderCardsIndicators().clearAllCardIndicators();
            return;
        }

        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex());
        zoneArrow.updateAttackModifierFlags(card3D.getCardIndex().getIndexedInstance().getAttackModifierFlags().getValue());

        ModifiableDouble power = card3D.getCardIndex().getIndexedInstance().getPower();
        zoneNumbers.setVisible(true);
        // The number shows the current value, and its colour compares that value with the base
        // value.
        zoneNumbers.setValue(power.getValue());
        zoneNumbers.setColorByValue(power.getBaseValue(), power.getValue());
    }

    public void installZoneNumbers(PlayerField field)
    {
        // The current node translation is copied once, so this must run after the zone has been
        // positioned; the number sits 185 units lower in y and 2 units further along negative Z.
        zoneNumbers.setTranslate(getNode().getTransX(), getNode().getTransY() + 185f, getNode().getTransZ() - 2);
        field.getChildren().add(zoneNumbers);
    }
    
    @Override
    public void installZoneAttachedAbilitiesIndicator(PlayerField field)
    {
        super.installZoneAttachedAbilitiesIndicator(field);
        // Replaces the X position that the super call set, placing the indicator 206.5 units to
        // the right of the zone.
        getZoneAttachedAbilitiesIndicator().setTransX(getNode().getTransX() + 174.5 + 32f);
    }

    /**
     * Prevents this card zone's index indicators
     * from being updated if enabled. Upon being unlocked,
     * the indicators are automatically updated.
     * @param lock whether updates are locked
     */
    public void setZoneUpdateLock(boolean lock)
    {
        isUpdateLocked = lock;

        if (!lock)
        {
            // Passes a null rearrange type; updateZone above does not read that argument.
            updateZone(null);
        }
    }

    private void onMouseEntered()
    {
        // Only run during the SIGNI attack phase if the stack is NOT empty and the top card has an instance.
        if (getTopCard() == null || getTopCard().getCardIndex().getIndexedInstance() == null || Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() != GameConst.GamePhase.ATTACK_SIGNI)
        {
            return;
        }

        CardIndex cardIndex = getTopCard().getCardIndex();
        SIGNIZoneRuleCheck ruleCheck = (SIGNIZoneRuleCheck) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_ATTACK_SIGNI_ZONE);

        // Tracers are drawn only when the rule check reports more than one entry.
        if (ruleCheck.getRuleChecksNum() > 1) // More than 1 rule check exists
        {
            if (aniAttackTrackers == null)
            {
                aniAttackTrackers = new ArrayList<>();
            }

            SIGNIZoneRuleCheck.SIGNIZonePositionGroup group = ruleCheck.check(cardIndex);
            AnimationAttackTracer aniAtkTracker;

            for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
            {
                if (group.getState(zonePosition) == SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW)
                {
                    // One tracer is made for each opponent SIGNI zone the check marks ALLOW; it is
                    // red when the hovered card is the viewer's own and green otherwise.
                    aniAtkTracker = new AnimationAttackTracer(this, (ZoneSIGNI) FieldData.getZoneByLocation(Game.GamePlayerRole.getOpponentRole(getZoneOwner(this)), zonePosition.getLocation()), CardIndex.isOwnCard(cardIndex) ? Color.RED : Color.GREEN);
                    aniAttackTrackers.add(aniAtkTracker);
                }
            }
            
            aniAttackTrackers.forEach(AnimationAttackTracer::play);
        }
    }

    private void onMouseExited()
    {
        // The list is created on the first hover that draws tracers, so it may still be null here.
        if (aniAttackTrackers == null)
        {
            return;
        }
        
        aniAttackTrackers.forEach(AnimationAttackTracer::stop);
        // Clearing the list lets the next hover build a new set instead of replaying the stopped
        // tracers.
        aniAttackTrackers.clear();
    }

    public FieldZoneArrow getZoneArrow()
    {
        return zoneArrow;
    }

    public FieldZoneNumbers getZoneNumbers()
    {
        return zoneNumbers;
    }

    @Override
    public GameConst.CardLocation getZoneLocation()
    {
        return zoneLocation;
    }

    /**
     * Swaps the stacks of two zones, then updates the owner zone and location of every card,
     * rebuilds the under-card indicators, and reattaches listeners.
     */
    public static void transferCardListData(ZoneSIGNI zone1, ZoneSIGNI zone2)
    {
        List<Card3D> listCards1 = zone1.getZoneCardList();
        List<Card3D> listCards2 = zone2.getZoneCardList();

        Card3D card3D;
        int skipped = 0;

        // Cards of under category 4 at the start of each list stay with their zone; the rest are swapped.
        for (int i = 0; i < listCards1.size(); i++)
        {
            card3D = listCards1.get(i);

            if (card3D.getCardIndex().getUnderType().getFlagsUnderCategory() != 4)
            {
                break;
            }

            // The index is decremented after removal so the next card, now shifted into slot i, is
            // checked next.
            listCards1.remove(i--);
            // The moved cards go in front of list2 in their original order, and skipped marks
            // where list2's own cards start.
            listCards2.add(skipped++, card3D);
        }

        int inserted = 0;

        // Starts after the cards just inserted, so only list2's own leading category-4 cards are
        // moved back to list1.
        for (int i = skipped; i < listCards2.size(); i++)
        {
            card3D = listCards2.get(i);

            if (card3D.getCardIndex().getUnderType().getFlagsUnderCategory() != 4)
            {
                break;
            }

            listCards2.remove(i--);
            listCards1.add(inserted++, card3D);
        }

        // The lists are crossed: zone1 receives list2 and zone2 receives list1, each still holding
        // its own zone's leading category-4 cards.
        zone1.setZoneListData(listCards2);
        zone2.setZoneListData(listCards1);
        zone1.getZoneUnderCardsIndicators().clearAllCardIndicators();
        zone2.getZoneUnderCardsIndicators().clearAllCardIndicators();

        for (Card3D card3Dz1 : zone1.getZoneCardList())
        {
            card3Dz1.setOwnerZone(zone1);
            card3Dz1.getCardIndex().setLocation(zone1.getZoneLocation());

            // Category-4 cards and cards without an instance get no under-type indicator.
            if (card3Dz1.getCardIndex().getIndexedInstance() != null && card3Dz1.getCardIndex().getUnderType().getFlagsUnderCategory() != 4)
            {
                zone1.getZoneUnderCardsIndicators().addUnderType(card3Dz1.getCardIndex().getUnderType());
            }
        }

        for (Card3D card3Dz2 : zone2.getZoneCardList())
        {
            card3Dz2.setOwnerZone(zone2);
            card3Dz2.getCardIndex().setLocation(zone2.getZoneLocation());

            if (card3Dz2.getCardIndex().getIndexedInstance() != null && card3Dz2.getCardIndex().getUnderType().getFlagsUnderCategory() != 4)
            {
                zone2.getZoneUnderCardsIndicators().addUnderType(card3Dz2.getCardIndex().getUnderType());
            }
        }

        // Listeners are reset before updateZone, so the redraw reads the new top cards.
        zone1.resetListeners();
        zone2.resetListeners();
        zone1.updateZone(null);
        zone2.updateZone(null);
    }
}
