/*
 * Starts the grow phase. When the turn player is the choosing player, it searches the bottom
 * field's LRIG deck for a hint card to grow into and queues a manual grow. Otherwise it queues an
 * automatic grow. Idle queues the advance to the next phase.
 */
package open.batoru.core.gameplay.phases;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionGrow;
import open.batoru.core.gameplay.actions.ActionManualGrow;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.data.CardConst;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

public class GrowPhase extends Phase {

    /**
     * Kept as a field because a local reassigned in the search loop would not be effectively
     * final, and so the runLater lambda below could not read it.
     */
    private Card3D card3DNextLRIG;  //hint

    public GrowPhase(GameConst.GamePhase id) {
        super(id);
    }

    @Override
    void onStart() {
        Log.printMessage("start: grow");

        if (PlayerControl.isChoosingPlayer(Game.getCurrentGame().getGameRules().getTurnPlayer())) {
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
            Card3D card3DCurrentLRIG = field.getLRIGZone().getTopCard();
            card3DNextLRIG = null;

            int currentLRIGLevel = card3DCurrentLRIG.getCardIndex().getIndexedInstance().getLevel().getValue();
            // define hint:
            for (Card3D card3D : field.getDeckZone(Deck.DeckType.LRIG).getZoneCardList()) {
                if (card3D.getCardIndex().getCardReference().getType().getPrimaryValue() == CardConst.CardType.LRIG &&
                        card3D.getCardIndex().getIndexedInstance().getLevel().getValue() == (currentLRIGLevel + 1) &&
                        card3D.getCardIndex().getIndexedInstance().getLRIGType().
                                matches(card3DCurrentLRIG.getCardIndex().getIndexedInstance().getLRIGType()))
                    card3DNextLRIG = card3D;
            }

            if (currentLRIGLevel != 0) {
                // The hint may be null. The preview update runs on the JavaFX thread only when a
                // hint exists, while ActionManualGrow receives the hint either way.
                if (card3DNextLRIG != null)
                    Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().
                            update(card3DNextLRIG.getCardIndex()));

                Game.getCurrentGame().getActionQueue().addAction(
                        new ActionManualGrow(card3DCurrentLRIG.getCardIndex(), card3DNextLRIG));
            } //else fix level 0
            else
                Game.getCurrentGame().getActionQueue().addAction(new ActionGrow());
        }
        else
            Game.getCurrentGame().getActionQueue().addAction(new ActionGrow());
    }

    @Override
    public void onIdle() {
        Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceEnd());
    }
}
