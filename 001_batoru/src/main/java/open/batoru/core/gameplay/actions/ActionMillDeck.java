/*
 * Moves cards from the top or bottom of a player's main deck to that player's trash, recording
 * each moved CardIndex in the data table. The number of cards is the size of dataDeckInfo, which
 * can be supplied after construction through setDataDeckInfo but must be set before dispatch.
 * dispatch queues one move animation per card, fires one trash event per card, and then plays the
 * sequence. When the tracker reports that every animation has finished, it updates constant
 * abilities, records the cards as paid for any source cost, resolves waiting effects and
 * completes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventTrash;
import open.batoru.game.GameField;
import open.batoru.game.ZoneDeck;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.ui.UI;

public class ActionMillDeck extends GameAction<CardIndex>
{
    private final Game.GamePlayerRole rolePlayer;
    /**
     * Only its size is used, one entry per card to mill; a null table, an empty table or a null
     * first entry means nothing is milled.
     */
    private DataTable<CardIndex> dataDeckInfo;
    private final Deck.DeckPosition position;

    public ActionMillDeck(Game.GamePlayerRole rolePlayer, DataTable<CardIndex> dataDeckInfo, Deck.DeckPosition position)
    {
        this.rolePlayer = rolePlayer;
        this.dataDeckInfo = dataDeckInfo;
        this.position = position;
    }

    public ActionMillDeck(Game.GamePlayerRole rolePlayer, Deck.DeckPosition position)
    {
        this(rolePlayer, null, position);
    }

    public void setDataDeckInfo(DataTable<CardIndex> dataDeckInfo)
    {
        this.dataDeckInfo = dataDeckInfo;
    }

    @Override
    protected void dispatch()
    {
        // Nothing to mill, so the action completes at once with a single null result.
        if (dataDeckInfo == null || dataDeckInfo.isEmpty() || dataDeckInfo.get() == null)
        {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        // The tracker expects one finish per card, so the callback waits for the last card to
        // arrive.
        AnimationTracker tracker = new AnimationTracker(dataDeckInfo.size());
        tracker.setOnTrackerAllFinished(() -> {
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();

            // A null first entry marks that nothing moved, so no cards are added to the cost in
            // that case.
            if (getSourceCost() != null && getDataTable().get() != null)
            {
                for (int i=0;i < getDataTable().size();i++)
                {
                    getSourceCost().addPaidCardIndexData(getDataTable().get(i));
                }
            }

            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            setAsCompleted();
        });

        GameField field = UI.getTabGame().getFieldScene().getGameField();
        ZoneDeck zoneDeck = field.getPlayerFieldByRole(rolePlayer).getDeckZone(Deck.DeckType.MAIN);
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        for (int i=0;i < dataDeckInfo.size();i++)
        {
            // Index i counts from the chosen end; with TOP and three cards, the cards at 0, 1 and
            // 2 from the top move.
            Card3D card3D = position == Deck.DeckPosition.TOP ? zoneDeck.getTopCard(i) : zoneDeck.getBottomCard(i);
            if (card3D == null || card3D.getCardIndex().getIndexedInstance() == null)
            {
                // When the deck runs short or a card has no indexed instance, dispatch stops here:
                // no trash events fire and the sequence is never played; a null is recorded only
                // if no card was recorded before.
                if (getDataTable().isEmpty())
                    getDataTable().add(null);

                tracker.setMaxCount(0);
                return;
            }

            getDataTable().add(card3D.getCardIndex());

            // Prepare animation
            AnimationCardMove aniMove = new AnimationCardMove(card3D, field.getPlayerFieldByRole(rolePlayer).getTrashZone(Deck.DeckType.MAIN));
            aniMove.setOnAnimationStarted(() -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex()));
            aniMove.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniMove);
        }

        // Fire off any trash trigger events
        if (getDataTable().get() != null)
        {
            for (int i=0;i < getDataTable().size();i++)
            {
                EventTrash event = new EventTrash(getDataTable().get(i), getSourceCardIndex(), getSourceAbility(), getSourceCost());
                event.setAtOnce(i, getDataTable().size());

                setLogEntry(LogEntryCard.newMoveLogEntry(event, GameConst.CardLocation.TRASH, AbilityConst.ActionHint.TRASH));

                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
            }
        }

        seqAni.play();
    }
}
