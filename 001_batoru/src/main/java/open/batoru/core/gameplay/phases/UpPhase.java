/*
 * Starts the turn player's up step by collecting the top cards of the LRIG zone, the occupied
 * assist zones and the occupied SIGNI zones. Cards flagged down are queued to be upped, either for
 * free or after paying whatever the COST_TO_UP rule check returns, while cards with state 65536
 * are only remembered. The three caches and countUpped are shared across asynchronous action
 * callbacks. Once every downed card's outcome is settled, callUpActions queues all ActionUp
 * actions as one chained group and resets the shared state. onEnd clears flag 65536 from the
 * remembered cards, and onIdle queues the phase advance.
 */
package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualChoiceCost;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.actions.ActionUp;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

public class UpPhase extends Phase
{
    /**
     * upCard fills this during onStart, and its size is the count that countUpped must reach
     * before the up actions are queued.
     */
    private final List<CardIndex> cacheDownedCards;
    /**
     * These are kept only so that onEnd can remove flag 65536 from each of them.
     */
    private final List<CardIndex> cacheFrozenCards;
    /**
     * This holds one ActionUp per downed card whose up was either free or paid; declined or failed
     * costs add nothing.
     */
    private final List<ActionUp> cacheActionsUp;

    /**
     * Counts the downed cards whose outcome is settled, whether or not they get upped, so that
     * callUpActions fires once when the last one resolves.
     */
    private int countUpped;

    public UpPhase(GameConst.GamePhase id)
    {
        super(id);

        this.cacheDownedCards = new ArrayList<>();
        this.cacheFrozenCards = new ArrayList<>();
        this.cacheActionsUp = new ArrayList<>();
    }

    @Override
    void onStart()
    {
        Log.printMessage("start: up");

        Game.GamePlayerRole turnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(turnPlayer);
        // The LRIG zone is read without an occupancy check, so its top card must exist at this
        // point.
        this.upCard(field.getLRIGZone().getTopCard());
        if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
        {
            this.upCard(field.getLRIGAssistZoneLeft().getTopCard());
        }
        if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
        {
            this.upCard(field.getLRIGAssistZoneRight().getTopCard());
        }
        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if (FieldZone.isOccupied(zoneSIGNI))
            {
                this.upCard(zoneSIGNI.getTopCard());
            }
        }

        for (int i = 0; i < this.cacheDownedCards.size(); i++)
        {
            CardIndex cardIndex = this.cacheDownedCards.get(i);

            // Each entry is an alternative cost list for upping this card, and an empty result
            // means upping it is free.
            List<AbilityCostList> dataCostListsUp = ((AbilityCost) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(turnPlayer).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_UP)
                                                                                         .check(new PlayerRuleCheckData(null, null, null, cardIndex)))
                                                                                         .getSourceCostList().getSourceDataCostLists();

            if (!dataCostListsUp.isEmpty())
            {
                GameAction<Integer> action;
                // The choosing player picks a cost list manually; otherwise an
                // ActionPlayerChoiceInteger supplies the chosen index.
                if (PlayerControl.isChoosingPlayer(turnPlayer))
                {
                    action = new ActionManualChoiceCost(dataCostListsUp);
                }
                else
                {
                    action = new ActionPlayerChoiceInteger();
                }
                action.setOnActionCompleted(() -> {
                    if (ActionPayCost.isCostActionSuccessful(action))
                    {
                        // The integer result indexes the alternatives; with two cost lists, a
                        // result of 1 selects the second.
                        AbilityCostList costListChosen = dataCostListsUp.get(action.getDataTable().get());
                        costListChosen.setForcedMandatoryState(false);
                        // The count only advances after every cost in the chosen list is handled,
                        // so callUpActions waits for the pending ActionPayCost; an unpaid list
                        // still counts the card, but leaves it down.
                        costListChosen.setOnCostHandledAll(() -> {
                            if (costListChosen.isPaid())
                            {
                                this.cacheActionsUp.add(new ActionUp(cardIndex));
                            }
                            if (++this.countUpped == this.cacheDownedCards.size())
                            {
                                this.callUpActions();
                            }
                        });
                        Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen));
                    }
                    else if (++this.countUpped == this.cacheDownedCards.size())
                    {
                        this.callUpActions();
                    }
                });
                action.treatAsMidEffAction();
                Game.getCurrentGame().getActionQueue().addAction(action);
            }
            else
            {
                this.cacheActionsUp.add(new ActionUp(cardIndex));
                if (++this.countUpped == this.cacheDownedCards.size())
                {
                    this.callUpActions();
                }
            }
        }
    }

    private void callUpActions()
    {
        ActionUp prevAction = null;
        for (int i = 0; i < this.cacheActionsUp.size(); i++)
        {
            ActionUp action = this.cacheActionsUp.get(i);
            // Each action is linked to its predecessor and told its position and the total; for
            // three actions the calls are (null, 0, 3), (first, 1, 3) and (second, 2, 3).
            action.setAtOnce(prevAction, i, cacheActionsUp.size());
            prevAction = action;

            Game.getCurrentGame().getActionQueue().addAction(action);
        }
        // Resetting the caches and the counter lets the next up phase start from an empty state.
        this.cacheDownedCards.clear();
        this.cacheActionsUp.clear();

        this.countUpped = 0;
    }

    private void upCard(Card3D card3D)
    {
        CardIndex cardIndex = card3D.getCardIndex();
        // A card with flag 65536 is never added to the downed list, so it is skipped for upping
        // regardless of flag 16384.
        if (!cardIndex.getIndexedInstance().isState(65536))
        {
            if (cardIndex.getIndexedInstance().isState(16384)) // downed
            {
                this.cacheDownedCards.add(cardIndex);
            }
        }
        else // freeze
        {
            this.cacheFrozenCards.add(cardIndex);
        }
    }

    @Override
    void onEnd()
    {
        // clear the freeze flag of cards that stayed down this turn
        for (CardIndex cardIndex : this.cacheFrozenCards)
        {
            // Adding the negated value takes flag 65536 back off the card's state.
            cardIndex.getIndexedInstance().getCardStateFlags().addValue(-65536);
        }
        this.cacheFrozenCards.clear();
    }

    @Override
    public void onIdle()
    {
        // The phase ends on its own once the queue goes idle.
        Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceEnd());
    }
}
