package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.ZoneDeck;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

/**
 * Shuffles the main deck, or offsetRange cards of it counted from position (-1: whole deck). The
 * order lives on the server, so locally the shuffled cards only forget who they are.
 */
public class ActionShuffleDeck extends GameAction<Boolean> {

    private final Game.GamePlayerRole rolePlayer;
    private final int offsetRange;
    private final Deck.DeckPosition position;

    public ActionShuffleDeck(Game.GamePlayerRole rolePlayer, int offsetRange, Deck.DeckPosition position) {
        this.rolePlayer = rolePlayer;
        this.offsetRange = offsetRange;
        this.position = position;
    }

    @Override
    protected void dispatch() {
        ZoneDeck zoneDeck = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getDeckZone(Deck.DeckType.MAIN);
        int num = offsetRange < 0 ? zoneDeck.getTotalCards() : Math.min(offsetRange, zoneDeck.getTotalCards());
        for (int i = 0; i < num; i++) {
            Card3D card3D = position == Deck.DeckPosition.BOTTOM ? zoneDeck.getBottomCard(i) : zoneDeck.getTopCard(i);
            card3D.clearCardIndex();
        }

        getDataTable().add(true);
        setAsCompleted();
    }
}
