/*
 * Animates a card into its owner's check zone. Once it lands, the action refreshes the dynamic
 * cost of the card's ARTS ability and raises an enter event. The action completes only inside the
 * animation tracker's callback, after the card has arrived.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.ARTSAbility;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.events.EventEnter;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

public class ActionPutOnFieldARTS extends GameAction<CardIndex>
{
    private final CardIndex cardIndex;

    public ActionPutOnFieldARTS(CardIndex ci)
    {
        this.cardIndex = ci;
    }

    @Override
    protected void dispatch()
    {
        // The field is chosen by the instance's current owner, so the card's indexed instance must
        // already be set.
        PlayerField field = UI.getTabGame()
                .getFieldScene()
                .getGameField()
                .getPlayerFieldByRole(cardIndex.getIndexedInstance().getCurrentOwner());

        // A card the local player does not own is shown in the card preview.
        if(!CardIndex.isOwnCard(cardIndex)) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
        }

        AnimationTracker tracker = new AnimationTracker(1);

        tracker.setOnTrackerAllFinished(() -> {
            // If the card has no ARTS ability, the cost update is skipped, but the enter event is
            // still raised.
            Optional<ARTSAbility> found = ARTSAbility.findARTSAbility(cardIndex);

            found.ifPresent(CheckZoneAbility::updateDynamicCost);
            
            // Abilities are processed without waiting, and the action completes right after.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventEnter(cardIndex,
                this.getSourceCardIndex(), this.getSourceAbility()));
            this.setAsCompleted();
        });

        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), field.getCheckZone());
        aniMove.setAnimationTracker(tracker);
        aniMove.play();
    }
}
