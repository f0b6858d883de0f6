/*
 * Moves the cards of a player's main trash back into the main deck one after another in a
 * sequential transition. The action completes when the tracker has counted a finished move for
 * each trash card.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneDeck;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.CardViewUnderCardsButton;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.ui.UI;

public class ActionRefresh extends GameAction<Object> {
    private final Game.GamePlayerRole rolePlayer;

    public ActionRefresh(Game.GamePlayerRole rolePlayer) {
        this.rolePlayer = rolePlayer;
    }

    @Override
    protected void dispatch() {
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        // The trash view window opens unless the game speed multiplier is exactly 0.01.
        if (Game.getCurrentGame().getGameSpeedController().getMultiplier() != 0.01) {
            CardViewUnderCardsButton.showViewDeckWindow(field.getTrashZone(Deck.DeckType.MAIN));
        }
        ZoneDeck zoneDeck = field.getDeckZone(Deck.DeckType.MAIN);
        ZoneDeck zoneTrash = field.getTrashZone(Deck.DeckType.MAIN);
        // The tracker expects one finish per trash card, counted before any card leaves the trash.
        AnimationTracker tracker = new AnimationTracker(zoneTrash.getTotalCards());
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        // Runs from the last index down to 0, so the trash's last card moves first.
        for (int i = zoneTrash.getTotalCards()-1; i >= 0; i--) {
            Card3D card3D = zoneTrash.getZoneCardList().get(i);
            AnimationCardMove aniMove = new AnimationCardMove(card3D, zoneDeck);
            aniMove.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniMove);
        }
        seqAni.play();
    }
}
