/*
 * Marks every place where the viewed player can activate an action ability in the main phase,
 * including while answering a cut-in, using ACTIVATE border icons kept in one list. Each idle
 * moment hides the old icons and rebuilds them. It checks the LRIG, assist and key zones, the
 * SIGNI zones, the hand, the LRIG deck, both trash zones and the ener zone, with a use-timing flag
 * chosen by whether a cut-in is pending. When the player answers an opponent's cut-in with nothing
 * to activate, onIdle advances on its own.
 */
package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.UtilAbilityAvailableControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game.ZoneDeck;
import open.batoru.game.ZoneEner;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.ui.UI;

public class MainPhase extends Phase {

    /**
     * Border animations on show. addIconBorder fills it, hideAvailableActionAbilities empties it,
     * and onIdle checks whether it is empty.
     */
    private final List<AnimationBorderIcon> listAniBorder;

    public MainPhase(GameConst.GamePhase id) {
        super(id);

        this.listAniBorder = new ArrayList<>();
    }

    @Override
    void onStart ()
    {
        Log.printMessage("start: main");
    }

    @Override
    void onEnd() {
        // Only own-turn icons are hidden here, through runLater on the JavaFX thread. onBusy hides
        // them regardless of turn.
        if (Game.getCurrentGame().getGameRules().isOwnTurn())
            Platform.runLater(this::hideAvailableActionAbilities);
    }

    @Override
    public void onIdle() {

        // Icons are built in two cases: own turn with no cut-in pending, or a pending cut-in whose
        // source card is not the player's own, which the second clause allows on either turn. In
        // all other cases icons are still rebuilt, but only in neutral-perspective games.
        if ((Game.getCurrentGame().getGameRules().isOwnTurn() &&
                Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() == null) ||
                (Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() != null &&
                        !CardIndex.isOwnCard(Game.
                                getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().
                                getSourceCardIndex()))) {

            // use timing flag: 1 without a pending cut-in, 4 while responding to one
            resetAvailableActionAbilities(Game.
                    getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() == null ?
                    1 :
                    4);

            // The phase is advanced automatically or the button highlighted only when answering
            // the opponent's cut-in. An ordinary own-turn idle does neither.
            if (Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() != null &&
                    !CardIndex.isOwnCard(Game.
                            getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().
                            getSourceCardIndex())) {

                // The list was just rebuilt, so an empty list means nothing can be activated in
                // response.
                if (listAniBorder.isEmpty() && (
                        //effect was resolved without player making any movements or chain is complete:
                        Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete() ||
                                // waiting on opponent's response to the cut-in, and the player, like it at the start,
                                // doesn't have anything to cut-in with.
                                Game.
                                        getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().
                                        isWaitingForOpponentResponse())) {

                    // don't need to wait:
                    Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
                } else if (!Game.getCurrentGame().isNeutralPerspectiveGame())
                    UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);
            }
        } else  //animations can appear only if it wasn't "hidden" on the player's action.
            if (Game.getCurrentGame().isNeutralPerspectiveGame())
                resetAvailableActionAbilities(Game.
                        getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() == null ?
                        1 :
                        4);
    }

    @Override
    public void onBusy() {
        hideAvailableActionAbilities();
    }

    private void resetAvailableActionAbilities(int flagUseTiming) {

        // Old icons and the button highlight are cleared first, so a rebuild never stacks new
        // icons on ones already shown.
        hideAvailableActionAbilities();

        // Neutral-perspective games scan the turn player's field; other games scan the local
        // player's field.
        processPlayerField(flagUseTiming,
                UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
                        !Game.getCurrentGame().isNeutralPerspectiveGame() ?
                                Game.getCurrentGame().getPlayerRole() :
                                Game.getCurrentGame().getGameRules().getTurnPlayer()));
    }

    private void hideAvailableActionAbilities() {
        AnimationBorderIcon.stopAll(listAniBorder);
        listAniBorder.clear();
        UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(false);
    }

    private void processPlayerField(int flagUseTiming, PlayerField field) {
        // Unlike the zones below, the LRIG zone's top card is read without an occupancy check, so
        // an LRIG must be present.
        CardIndex cardIndex = field.getLRIGZone().getTopCard().getCardIndex();
        if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()) {
            addIconBorder(field.getLRIGZone());
        }

        if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft())) {
            cardIndex = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();
            if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()) {
                addIconBorder(field.getLRIGAssistZoneLeft());
            }
        }

        if (FieldZone.isOccupied(field.getLRIGAssistZoneRight())) {
            cardIndex = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();
            if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()) {
                addIconBorder(field.getLRIGAssistZoneRight());
            }
        }

        // For the key zone, the top card is tested for null before the occupancy check, and both
        // tests must pass.
        Card3D card3DKey = field.getLRIGKeyZone().getTopCard();
        if (card3DKey != null) {
            cardIndex = card3DKey.getCardIndex();
            if (FieldZone.isOccupied(field.getLRIGKeyZone()) &&
                    !UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()) {
                addIconBorder(field.getLRIGKeyZone());
            }
        }

        ZoneSIGNI zoneSIGNI;
        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
            zoneSIGNI = field.getSIGNIZone(zonePosition);
            if (FieldZone.isOccupied(zoneSIGNI)) {
                cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()) {
                    addIconBorder(zoneSIGNI);
                }
            }
        }

        // Hand cards and the LRIG deck are skipped in neutral-perspective games. The LRIG deck is
        // tested as a whole through getAvailableLRIGDeckAbilities rather than card by card.
        if (!Game.getCurrentGame().isNeutralPerspectiveGame()) {
            for (Card3D card3D : field.getHand().getZoneCardList()) {
                if (!UtilAbilityAvailableControl.
                        getAvailableActionAbilities(flagUseTiming, card3D.getCardIndex()).isEmpty()) {
                    addIconBorder(card3D);
                }
            }

            ZoneDeck zoneLRIGDeck = field.getDeckZone(Deck.DeckType.LRIG);
            if (!UtilAbilityAvailableControl.
                    getAvailableLRIGDeckAbilities(flagUseTiming).isEmpty()) {
                addIconBorder(zoneLRIGDeck);
            }
        }

        // The main and LRIG trash zones and the ener zone are tested as whole zones through the
        // zone overload, giving at most one icon per zone.
        ZoneDeck zoneTrash = field.getTrashZone(Deck.DeckType.MAIN);
        if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneTrash).isEmpty()) {
            addIconBorder(zoneTrash);
        }

        zoneTrash = field.getTrashZone(Deck.DeckType.LRIG);
        if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneTrash).isEmpty()) {
            addIconBorder(zoneTrash);
        }

        ZoneEner zoneEner = field.getEnerZone();
        if (!UtilAbilityAvailableControl.
                getAvailableActionAbilities(flagUseTiming, zoneEner).isEmpty()) {
            addIconBorder(zoneEner);
        }
    }

    /**
     * Both overloads use the ACTIVATE hint. They differ only in whether the icon wraps a zone or a
     * single card, as used for hand cards.
     */
    private void addIconBorder(Zone zone) {

        AnimationBorderIcon aniBorder =
                new AnimationBorderIcon(zone, TargetFilter.TargetHint.ACTIVATE);
        aniBorder.play();
        listAniBorder.add(aniBorder);
    }

    private void addIconBorder(Card3D card3D) {

        AnimationBorderIcon aniBorder =
                new AnimationBorderIcon(card3D, TargetFilter.TargetHint.ACTIVATE);
        aniBorder.play();
        listAniBorder.add(aniBorder);
    }
}
