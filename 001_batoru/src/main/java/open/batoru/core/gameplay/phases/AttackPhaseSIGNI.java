/*
 * Marks which SIGNI of the viewed player can attack in the SIGNI attack phase by playing a border
 * icon on each eligible SIGNI zone and keeping those animations in a list. Each idle moment
 * rebuilds the markers from scratch: resetAvailableAttackers hides the old ones and scans the
 * field again. Busy moments and the end of the phase hide them. If the list is empty after a
 * rebuild, no SIGNI can attack, and onIdle then highlights the phase button or, with the auto-skip
 * setting on, advances at once.
 */
package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.ui.UI;

public class AttackPhaseSIGNI extends Phase {

    /**
     * Border animations currently shown. processPlayerField fills it, hideAvailableAttackers
     * empties it, and onIdle reads it to tell whether any attacker exists.
     */
    private final List<AnimationBorderIcon> listAniBorder;

    public AttackPhaseSIGNI(GameConst.GamePhase id) {
        super(id);

        this.listAniBorder = new ArrayList<>();
    }

    @Override
    void onStart ()
    {
        Log.printMessage("start: atk/signi");
    }

    @Override
    void onEnd () {
        // Markers are only drawn on own turn or in a neutral-perspective game, so only then is
        // there anything to hide. runLater moves the UI work onto the JavaFX thread.
        if (Game.getCurrentGame().getGameRules().isOwnTurn() || Game.getCurrentGame().isNeutralPerspectiveGame())
            Platform.runLater(this::hideAvailableAttackers);
    }

    @Override
    public void onIdle() {
        resetAvailableAttackers();

        // This runs after the rebuild, so an empty list means no SIGNI passed the checks. The
        // button is then highlighted to suggest advancing, and the auto-skip setting advances
        // immediately. Neutral-perspective games do neither.
        if (Game.getCurrentGame().getGameRules().isOwnTurn() && listAniBorder.isEmpty()) {
            if (!Game.getCurrentGame().isNeutralPerspectiveGame()) {
                UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);
                if (Main.getSettings().shouldAutoSkipSIGNIAttackPhase())
                    Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
            }
        }
    }

    @Override
    public void onBusy() {
        if (Game.getCurrentGame().getGameRules().isOwnTurn() || Game.getCurrentGame().isNeutralPerspectiveGame())
            hideAvailableAttackers();
    }

    private void resetAvailableAttackers() {
        if (!Game.getCurrentGame().getGameRules().isOwnTurn() && !Game.getCurrentGame().isNeutralPerspectiveGame())
            return;

        hideAvailableAttackers();

        // A neutral-perspective game scans the turn player's field; otherwise the local player's
        // own field is scanned.
        processPlayerField(
                UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
                        !Game.getCurrentGame().isNeutralPerspectiveGame() ?
                                Game.getCurrentGame().getPlayerRole() :
                                Game.getCurrentGame().getGameRules().getTurnPlayer()));
    }

    private void processPlayerField(PlayerField field) {

        Card3D card3D;
        ZoneSIGNI zoneSIGNI;
        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {

            zoneSIGNI = field.getSIGNIZone(zonePosition);

            if (FieldZone.isOccupied(zoneSIGNI)) {

                card3D = zoneSIGNI.getTopCard();

                // A BLOCK from the card's own CAN_ATTACK rule check excludes it; any other state
                // lets the next check run.
                if (card3D.getCardIndex().getIndexedInstance().getRCRegistry().
                        getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK).
                        check(card3D.getCardIndex()) == RuleCheck.RuleCheckState.BLOCK)
                    continue;

                // The owning player's CAN_ATTACK check is then consulted with the card, so either
                // the card or its owner can forbid the attack.
                if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(card3D.getCardIndex().getIndexedInstance().
                            getCurrentOwner()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_ATTACK).
                            check(card3D.getCardIndex().getIndexedInstance().getCurrentOwner(),
                                    card3D.getCardIndex()) == RuleCheck.RuleCheckState.BLOCK)
                    continue;

                // The COST_TO_ATTACK check's result is read as an AbilityCost whose source cost
                // lists are checked below. An empty list leaves the SIGNI marked without any
                // payment test.
                List<AbilityCostList> dataCostListsAttack =
                        ((AbilityCost)card3D.getCardIndex().getIndexedInstance().getRCRegistry().
                                getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).
                                check(card3D.getCardIndex())).getSourceCostList().getSourceDataCostLists();
                if (!dataCostListsAttack.isEmpty()) {
                    boolean canBePaid = false;
                    // One payable list is enough. For example, with two lists where only the
                    // second can be paid, the SIGNI is still marked.
                    for (AbilityCostList costList : dataCostListsAttack) {
                        if (costList.canBePaid()) {
                            canBePaid = true;
                            break;
                        }
                    }

                    if (canBePaid) {
                        AnimationBorderIcon aniBorder =
                                new AnimationBorderIcon(zoneSIGNI, TargetFilter.TargetHint.GENERIC);
                        aniBorder.play();
                        listAniBorder.add(aniBorder);
                    }
                } else {
                    AnimationBorderIcon aniBorder =
                            new AnimationBorderIcon(zoneSIGNI, TargetFilter.TargetHint.GENERIC);
                    aniBorder.play();
                    listAniBorder.add(aniBorder);
                }
            }
        }
    }

    private void hideAvailableAttackers () {

        // This also clears the phase button highlight, so every rebuild starts with the button off
        // until onIdle decides again.
        AnimationBorderIcon.stopAll(listAniBorder);
        listAniBorder.clear();
        UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(false);
    }
}
