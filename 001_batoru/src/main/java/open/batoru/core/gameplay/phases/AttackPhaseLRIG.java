package open.batoru.core.gameplay.phases;

import java.util.List;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst.GamePhase;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneLRIG;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.ui.UI;

/**
 * Attack phase in which the LRIG gets to execute its attack.
 * 
 */
public class AttackPhaseLRIG extends Phase {

    /**
     * A null value means the LRIG is not currently marked as able to attack. onIdle reads this to
     * decide whether to highlight or skip the phase.
     */
    private AnimationBorderIcon aniBorder;

    public AttackPhaseLRIG(GamePhase id) {
        super(id);
    }

    @Override
    void onStart() {
        Log.printMessage("start: atk/lrig");

        // The borders are only shown for the turn player's own view, or for the turn player in a
        // neutral perspective. The work is posted to the JavaFX application thread.
        if (Game.getCurrentGame().getGameRules().isOwnTurn() || Game.getCurrentGame().isNeutralPerspectiveGame()) {
            Platform.runLater(this::resetAvailableAttackers);
        }
    }

    @Override
    void onEnd() {
        if (Game.getCurrentGame().getGameRules().isOwnTurn() || Game.getCurrentGame().isNeutralPerspectiveGame()) {
            Platform.runLater(this::hideAvailableAttackers);
        }
    }

    @Override
    public void onIdle() {
        // The reset must come first, so that aniBorder reflects the current state before it is
        // tested below.
        resetAvailableAttackers();

        // Allow the player to press the 'Next Phase' button right away if the
        // LRIG cannot attack.
        if (Game.getCurrentGame().getGameRules().isOwnTurn() && aniBorder == null && !Game.getCurrentGame().isNeutralPerspectiveGame()) {
            
            // Highlight the 'Next Phase' button:
            UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);

            // Skip the phase automatically if enabled in the settings, unless
            // in the guard step:
            if (Main.getSettings().shouldAutoSkipLRIGAttackPhase() && !Game.getCurrentGame().getGameRules().isGuardStep()) {
                // The guard step is excluded from auto-skipping.
                Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
            }
        }
    }

    @Override
    public void onBusy() {
        if (Game.getCurrentGame().getGameRules().isOwnTurn() || Game.getCurrentGame().isNeutralPerspectiveGame()) {
            hideAvailableAttackers();
        }
    }

    /**
     * Shows any available attackers on the field.
     */
    private void resetAvailableAttackers() {
        // Outside the turn player's view this returns without hiding anything, so aniBorder is
        // left unchanged.
        if (!Game.getCurrentGame().getGameRules().isOwnTurn() && !Game.getCurrentGame().isNeutralPerspectiveGame()) {
            return;
        }

        // Stopping the old border first matters. Otherwise a new border would replace the
        // reference while the old animation keeps playing with nothing left to stop it.
        hideAvailableAttackers();
        // In a neutral perspective the turn player's field is used instead of the local player's.
        processPlayerField(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(!Game.getCurrentGame().isNeutralPerspectiveGame() ? Game.getCurrentGame().getPlayerRole() : Game.getCurrentGame().getGameRules().getTurnPlayer()));
    }

    /**
     * Shows a border icon on the LRIG of the specified field if it can attack.
     * @param field The field of the player of whom the LRIG will be checked.
     */
    private void processPlayerField(PlayerField field) {
        ZoneLRIG zoneLRIG = field.getLRIGZone();
        Card3D card3D = zoneLRIG.getTopCard();

        // The LRIG is allowed to attack:
        if (card3D.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_ATTACK).check(card3D.getCardIndex()) == RuleCheckState.OK) {
            // The attack cost is only looked up once CAN_ATTACK returns OK. A border needs both
            // the permission and a payable cost.
            List<AbilityCostList> dataCostListsAttack = ((AbilityCost) card3D.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.COST_TO_ATTACK).check(card3D.getCardIndex())).getSourceCostList().getSourceDataCostLists();

            // Check if any of the attack's cost can be paid at all to attack:
            if (AbilityCostList.canPayDataCostLists(dataCostListsAttack)) {
                aniBorder = new AnimationBorderIcon(zoneLRIG, TargetFilter.TargetHint.GENERIC);
                aniBorder.play();
            }
        }
    }

    /**
     * Hides any border icons on the frame of a card if any.
     */
    private void hideAvailableAttackers() {
        if (aniBorder != null) {
            aniBorder.stop();
        }
        aniBorder = null;
        // Hiding also clears the 'Next Phase' highlight, so every reset starts with the button
        // unlit.
        UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(false);
    }
}
