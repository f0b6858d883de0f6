/*
 * Keeps the LRIG stack and ties game state to whichever card is on top. The top card gets two
 * things: a listener on its state flags that adds or removes a frozen texture layer, and an
 * external value on its limit equal to the sum of the limits of the top cards in the two assist
 * zones. Adding to the top moves both from the old top to the new one, clears the old top's layers
 * and stats, and marks it as under. Removing the top moves them back to the card below. updateZone
 * flashes the background to the top card's primary colour and publishes its image set to the room
 * when a server port is set.
 */
package open.batoru.game;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.data.ModifiableVariable;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.ui.UI;

public class ZoneLRIG extends FieldStackZone {

    /**
     * Chosen only while the list is empty, so the current list state decides the rotation, not the
     * index argument.
     */
    private static final Vector3D CARD_ROTATION_FACEDOWN = new Vector3D(0, 180, 0);

    private final FieldBackground background;
    private final FieldZoneSpinner spinnerCoins;

    /**
     * Stays null until setNotificationCollaboLivers is called.
     */
    private FieldZoneNotificationCollaboLiver notificationCollaboLiver;

    /**
     * The same lambda instance is added to and removed from limits, so removeExternalValue can
     * match it by reference.
     */
    private final ModifiableVariable.ExternalValue<Double> modExternalValueAssistLimit;

    /**
     * Only the latest handler is held, so a card's listener must be removed before another card is
     * given one.
     */
    private ModifiableVariable.OnValueChangedHandler<Integer> handleListenerStateFlags;
    private CardIndex lastListenerOwner;

    public ZoneLRIG(double posX, double posY, FieldBackground background, FieldZoneSpinner spinnerCoins) {
        super(posX, posY, ZoneType.LRIG);
        this.background = background;
        this.spinnerCoins = spinnerCoins;

        // The player field is looked up again on every evaluation. An empty assist zone adds
        // nothing, so limits of 2 on the left and 1 on the right give 3.
        modExternalValueAssistLimit = () -> {
            double sum = 0;
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(this.isFlipped());
            if (isOccupied(field.getLRIGAssistZoneLeft())) {
                sum += field.getLRIGAssistZoneLeft().getTopCard().getCardIndex().getIndexedInstance().getLimit().getValue();
            }
            if (isOccupied(field.getLRIGAssistZoneRight())) {
                sum += field.getLRIGAssistZoneRight().getTopCard().getCardIndex().getIndexedInstance().getLimit().getValue();
            }
            return sum;
        };

    }

    @Override
    protected Vector3D getCardRotation(int cardIndex) {
        return getZoneCardList().isEmpty() ? CARD_ROTATION_FACEDOWN : Vector3D.ZERO;
    }

    @Override
    public void addCardToZoneList(Card3D card, ZonePosition addPosition) {
        // The base add runs first, so the checks below see a list that already holds the new card.
        super.addCardToZoneList(card, addPosition);
        // A card without an indexed instance gets no listeners, no limit bonus and no under type.
        if (card.getCardIndex().getIndexedInstance() != null) {
            if (addPosition == ZonePosition.TOP) {
                Card3D card3DTop = getTopCard(1);
                if (card3DTop != null) {
                    removeListeners(card3DTop.getCardIndex());
                    card3DTop.getCardMeshFace().clearTextureLayers();
                    card3DTop.getCardIndex().getIndexedInstance().resetStats();
                    card3DTop.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
                }
                // The limit bonus moves only when the incoming card reports the LRIG location.
                if (card.getCardIndex().getLocation() == GameConst.CardLocation.LRIG) {
                    if (card3DTop != null) {
                        card3DTop.getCardIndex().getIndexedInstance().getLimit().removeExternalValue(modExternalValueAssistLimit);
                    }
                    card.getCardIndex().getIndexedInstance().getLimit().addExternalValue(modExternalValueAssistLimit);
                }
                addListeners(card);
            } else {
                card.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
            }
        }
    }

    @Override
    public void removeCardFromZoneList(Card3D card) {
        // Only removing the top card moves the listener and bonus. This runs before the base
        // removal, while getTopCard(1) is still the card that is about to become top.
        if (card == getTopCard()) {
            removeListeners(card.getCardIndex());
            if (card.getCardIndex().getLocation() == GameConst.CardLocation.LRIG) {
                card.getCardIndex().getIndexedInstance().getLimit().removeExternalValue(modExternalValueAssistLimit);
                Card3D card3DTop = getTopCard(1);
                if (card3DTop != null) {
                    card3DTop.getCardIndex().getIndexedInstance().getLimit().addExternalValue(modExternalValueAssistLimit);
                }
            }
        }
        super.removeCardFromZoneList(card);
    }

    /**
     * Overwrites handleListenerStateFlags, so any previous handler has to be removed first or it
     * can no longer be detached.
     */
    private void addListeners(Card3D card) {
        // 0x10000 is the frozen state flag bit
        handleListenerStateFlags = (oldValue, newValue) -> {
            // Reacts only when that bit flips, adding the layer on 0 to 1 and removing it on 1 to
            // 0; changes to any other bit are ignored.
            if ((oldValue & 0x10000) == 0 && (newValue & 0x10000) != 0) {
                card.getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.FROZEN));
            } else if ((oldValue & 0x10000) != 0 && (newValue & 0x10000) == 0) {
                card.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.FROZEN.getAlias());
            }
        };
        card.getCardIndex().getIndexedInstance().getCardStateFlags()
            .addValueListener(handleListenerStateFlags);
        lastListenerOwner = card.getCardIndex();
    }

    /**
     * Detaches whichever handler was stored last, whether or not it was attached to this card.
     */
    private void removeListeners(CardIndex cardIndex) {
        cardIndex.getIndexedInstance().getCardStateFlags()
            .removeValueListener(handleListenerStateFlags);
        lastListenerOwner = null;
    }

    /**
     * Rebinds the frozen listener to the current top card, first detaching it from its last owner.
     */
    public void resetListeners() {
        if (lastListenerOwner != null) {
            removeListeners(lastListenerOwner);
        }
        if (getTopCard() != null){
            addListeners(getTopCard());
        }
    }

    @Override
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        Card3D card = getTopCard();
        // Nothing updates when the top card is absent or not face up.
        if (!Card3D.isFaceUpOnField(card)) {
            return;
        }
        if (isFlipped()) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card.getCardIndex());
        }
        Color color = CardConst.CardColor.utilCardColorToJavaFXColor(card.getCardIndex().getIndexedInstance().getColor().getPrimaryValue(), 1d, 0.5d);
        // Flashes only when the colour actually changes, so repeated updates with the same top
        // card play no animation.
        if (!color.equals(background.getMesh().getMaterial().getDiffuseColor())) {
            AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(background.getMesh(),
                background.getMesh().getMaterial().getDiffuseColor(), color, false);
            aniFlash.play();
        }
        // The image set is published to the room only when the game has a nonzero server port.
        if (Game.getCurrentGame().getGameServerPort() != 0) {
            Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(this)).getLRIGCenterImageProperty().set(card.getCardIndex().getImageSet());
        }
    }

    public FieldZoneSpinner getSpinnerCoins() {
        return spinnerCoins;
    }

    public void setNotificationCollaboLivers(FieldZoneNotificationCollaboLiver notificationCollaboLiver) {
        this.notificationCollaboLiver = notificationCollaboLiver;
    }

    public FieldZoneNotificationCollaboLiver getNotificationCollaboLiver() {
        return notificationCollaboLiver;
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.LRIG;
    }

}
