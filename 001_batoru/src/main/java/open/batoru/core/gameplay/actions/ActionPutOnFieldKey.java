/*
 * Puts a key card on its owner's LRIG key zone in two stages. dispatch queues a mid-effect choice
 * of which cost option to pay and completes at once. When that choice succeeds, a payment action
 * is queued for the chosen cost list. Only after every cost is handled does dispatchActivate
 * animate the card into the key zone and raise the enter event.
 */
package open.batoru.core.gameplay.actions;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.events.EventEnter;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

public class ActionPutOnFieldKey extends GameAction<CardIndex>
{
    private final CardIndex cardIndex;

    public ActionPutOnFieldKey(CardIndex ci)
    {
        this.cardIndex = ci;
    }

    @Override
    protected void dispatch()
    {
        GameAction<Integer> action;
        
        // The choosing player picks among the card's cost options by hand; otherwise an integer
        // choice action supplies the selection.
        if(PlayerControl.isChoosingPlayer(cardIndex.getCurrentOwnerSafe())) {
            action = new ActionManualChoiceCost(this.cardIndex.getIndexedInstance().getCost());
        } else {
            action = new ActionPlayerChoiceInteger();
        }
        
        action.setOnActionCompleted(() -> {
            // An unsuccessful choice queues nothing, so the card is never moved.
            if(action.isSuccessful()) {
                // The chosen integer selects which of the card's cost options is paid.
                AbilityCostList costListChosen = this.cardIndex.getIndexedInstance().getCost().get(action.getDataTable().get());
                
                // Activation is pushed onto the JavaFX application thread because it drives the UI
                // and animation.
                costListChosen.setOnCostHandledAll(() -> Platform.runLater(this::dispatchActivate));
                
                Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen));
            }
        });
        
        action.treatAsMidEffAction();
        
        Game.getCurrentGame().getActionQueue().addAction(action);
        
        // This action completes before the cost is paid or the card moves, and dispatchActivate
        // never calls setAsCompleted.
        this.setAsCompleted();
    }

    private void dispatchActivate()
    {
        PlayerField field = UI.getTabGame()
                .getFieldScene()
                .getGameField()
                .getPlayerFieldByRole(this.cardIndex.getIndexedInstance().getCurrentOwner());


        if(!CardIndex.isOwnCard(this.cardIndex)) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(this.cardIndex);
        }


        AnimationTracker tracker = new AnimationTracker(1);
        tracker.setOnTrackerAllFinished(() ->
        {
            // The enter event is raised only after the animation reaches the key zone.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
                    new EventEnter(this.cardIndex, this.getSourceCardIndex(), this.getSourceAbility()));
        });
        AnimationCardMove aniMove = new AnimationCardMove(this.cardIndex.getSourceCard3D(), field.getLRIGKeyZone());
        aniMove.setAnimationTracker(tracker);
        aniMove.play();
    }
}
