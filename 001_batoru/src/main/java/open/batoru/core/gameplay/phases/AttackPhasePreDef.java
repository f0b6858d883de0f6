package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Deck.DeckType;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst.GamePhase;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.control.UtilAbilityAvailableControl;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.game.FieldZone;
import open.batoru.game.GameField;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game.ZoneDeck;
import open.batoru.game.ZoneEner;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.ui.UI;

/**
 * Pre-attack/defense phase in which action abilities can be used.
 * 
 */
public class AttackPhasePreDef extends Phase {

    /**
     * An empty list means nothing usable is shown. onIdle relies on this for highlighting and
     * auto-passing.
     */
    private final List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
    /**
     * True when the phase belongs to the turn player, false when it belongs to the turn player's
     * opponent.
     */
    private final boolean turnPlayer;

    public AttackPhasePreDef(GamePhase id, boolean turnPlayer) {
        super(id, turnPlayer);
        
        this.turnPlayer = turnPlayer;
    }

    /**
     * Retrieves the proper player depending on the game rules.
     * 
     * @return The player as according to the turn with respect to the game
     * rules.
     */
    public GamePlayerRole getRoleUser() {
        return turnPlayer ? Game.getCurrentGame().getGameRules().getTurnPlayer() : Game.getCurrentGame().getGameRules().getTurnPlayerOpponent();
    }

    @Override
    void onStart() {
        Log.printMessage("start: pre-atk/def");

        Platform.runLater(() -> {
            if (getRoleUser() == Game.getCurrentGame().getPlayerRole() || Game.getCurrentGame().isNeutralPerspectiveGame()) {
                // The timing flag is 2 when no cut-in is pending and 4 while one is, as in onIdle.
                resetAvailableActionAbilities(2);
            }
            // In the opponent's phase the opponent is set as the default highlighted player. onEnd
            // resets this to null.
            if (!turnPlayer) {
                GameField.setHighlightDefaultPlayer(Game.getCurrentGame().getGameRules().getTurnPlayerOpponent());
            }
        });
    }

    @Override
    void onEnd() {
        Platform.runLater(() -> {
            if (getRoleUser() == Game.getCurrentGame().getPlayerRole() || Game.getCurrentGame().isNeutralPerspectiveGame()) {
                hideAvailableActionAbilities();
            }
            if (!turnPlayer) {
                GameField.setHighlightDefaultPlayer(null);
            }
        });
    }

    @Override
    public void onIdle() {
        // && binds tighter than ||. The branch runs either when it is the local player's phase
        // with no cut-in pending, or when a cut-in from a card that is not one's own is pending.
        if (getRoleUser() == Game.getCurrentGame().getPlayerRole() && Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() == null
                || (Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() != null 
                && !CardIndex.isOwnCard(Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().getSourceCardIndex()))) {
            
            resetAvailableActionAbilities(Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse()
                    == null ? 2 : 4);

            // On an opponent's cut-in, pass right away if nothing can be used:
            if (Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() != null && !CardIndex.isOwnCard(Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().getSourceCardIndex())) {
                // The phase is passed automatically only when no border is shown and the effect
                // processor is complete or the cut-in waits for the opponent. The return stops the
                // LRIG deck check below from passing a second time.
                if (listAniBorder.isEmpty() && (Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete() || Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().isWaitingForOpponentResponse())) {
                    Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
                    return;
                } else if (!Game.getCurrentGame().isNeutralPerspectiveGame()) {
                    UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);
                }
            } else if (listAniBorder.isEmpty() && !Game.getCurrentGame().isNeutralPerspectiveGame()) {
                
                // Highlight the 'Next Phase' button:
                UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);
            }
        } else if (Game.getCurrentGame().isNeutralPerspectiveGame()) {
            // A neutral perspective still shows the borders when the branch above does not apply,
            // but never passes or highlights.
            resetAvailableActionAbilities(Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() == null ? 2 : 4);
        }
        
        // Nothing can be used and the LRIG deck is empty, so move on to the
        // next phase:
        if (listAniBorder.isEmpty() && getRoleUser() == Game.getCurrentGame().getPlayerRole() && UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getRoleUser()).getDeckZone(DeckType.LRIG).getTotalCards() == 0) {
            Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
        }
    }

    @Override
    public void onBusy() {
        
        // Hide border icons while busy:
        hideAvailableActionAbilities();
    }

    /**
     * Shows any available action abilities on the field if there are any.
     * 
     * @param flagUseTiming The UseTiming flag for determining available
     * abilities.
     */
    private void resetAvailableActionAbilities(int flagUseTiming) {
        // Clearing first keeps listAniBorder limited to the borders from this pass.
        hideAvailableActionAbilities();
        // In a neutral perspective the phase user's field is shown. Otherwise the local player's
        // field is shown.
        processPlayerField(flagUseTiming, UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(!Game.getCurrentGame().isNeutralPerspectiveGame() ? Game.getCurrentGame().getPlayerRole() : getRoleUser()));
    }

    /**
     * Hides any border icons on the frame of a card if any.
     */
    private void hideAvailableActionAbilities() {
        AnimationBorderIcon.stopAll(listAniBorder);
        listAniBorder.clear();
        UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(false);
    }

    /**
     * Adds border icons to the cards of the specified field, and to the LRIG
     * deck, trash and Ener zones of the bottom player, that have available
     * action abilities.
     * 
     * @param field The field of the player with its own cards.
     * @param flagUseTiming The UseTiming flag from in which when an ability of
     * a card can be activated.
     */
    private void processPlayerField(int flagUseTiming, PlayerField field) {
        // The LRIG zone is expected to always hold a top card, unlike the assist zones and the key
        // zone, which are checked first.
        CardIndex cardIndex = field.getLRIGZone().getTopCard().getCardIndex();
        if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()) {
            addIconBorder(field.getLRIGZone());
        }

        // Check the assist LRIGs:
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

        // Check the Key card of the LRIG:
        final Card3D card3DKey = field.getLRIGKeyZone().getTopCard();
        // The key zone's top card is null-checked, and occupancy is checked as well before the
        // abilities are looked up.
        if (card3DKey != null) {
            cardIndex = card3DKey.getCardIndex();
            if (FieldZone.isOccupied(field.getLRIGKeyZone()) && !UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()) {
                addIconBorder(field.getLRIGKeyZone());
            }
        }

        // Check the SIGNI:
        for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values()) {
            ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if (FieldZone.isOccupied(zoneSIGNI)) {
                cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()) {
                    addIconBorder(zoneSIGNI);
                }
            }
        }
        
        // The hand and the LRIG Deck are only checked outside of a neutral
        // perspective:
        if (!Game.getCurrentGame().isNeutralPerspectiveGame()) {
            for (Card3D card3D : field.getHand().getZoneCardList()) {
                if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, card3D.getCardIndex()).isEmpty()) {
                    addIconBorder(card3D);
                }
            }
            // The LRIG deck, both trash zones and the Ener zone always come from the bottom
            // player's field, whichever field was passed in.
            ZoneDeck zoneLRIGDeck = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getDeckZone(DeckType.LRIG);
            
            // LRIG Deck:
            if (!UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(flagUseTiming).isEmpty()) {
                addIconBorder(zoneLRIGDeck);
            }
        }
        

        // Trash zone of the Deck:
        ZoneDeck zoneTrash = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getTrashZone(DeckType.MAIN);
        if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneTrash).isEmpty()) {
            addIconBorder(zoneTrash);
        }

        // Trash zone of the LRIG Deck:
        ZoneDeck zoneTrashLRIG = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getTrashZone(DeckType.LRIG);
        if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneTrashLRIG).isEmpty()) {
            addIconBorder(zoneTrashLRIG);
        }

        // Energy Zone:
        ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone();
        if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneEner).isEmpty()) {
            addIconBorder(zoneEner);
        }

    }

    /**
     * Adds an AnimationBorderIcon for the target Zone instance.
     * 
     * @param zone The target Zone.
     */
    private void addIconBorder(Zone zone) {
        final AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, TargetHint.ACTIVATE);
        aniBorder.play();
        // Every border is recorded so that hideAvailableActionAbilities can stop it. An unrecorded
        // border would keep playing.
        listAniBorder.add(aniBorder);
    }

    /**
     * Adds an AnimationBorderIcon for the target Card3D instance.
     * 
     * @param card3D The target Card3D.
     */
    private void addIconBorder(Card3D card3D) {
        final AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, TargetHint.ACTIVATE);
        aniBorder.play();
        listAniBorder.add(aniBorder);
    }
}
