/*
 * Grows a LRIG by putting a next card on top of the current LRIG or of a matching assist LRIG,
 * optionally paying ener, and fires the grow and enter events. The next card either comes from the
 * constructor or, when it is null, is requested and filled in by onDataReceived, which can also
 * supply the paid ener and the current LRIG. dispatch picks the card to grow on, then plays the
 * ener payment and then the grow sequence. One AnimationTracker counts every tracked animation, so
 * the events, the coin gain and completion only run once all of them have finished.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.UtilFools;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.events.EventEnter;
import open.batoru.data.ability.events.EventGrow;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardDown;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationCardMoveZoneDrop;
import open.batoru.game.animations.AnimationCardPayEner;
import open.batoru.game.animations.AnimationFlashGrow;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionGrow extends GameAction<CardIndex>
{
    /**
     * Card being grown into; null means it must still be received.
     */
    private CardIndex cardIndexNextLRIG;
    /**
     * Card being grown on. It may be preset by setCard3DCurrentLRIG or received, but it is
     * overwritten whenever the next card is of type LRIG.
     */
    private Card3D card3DCurrentLRIG;
    private Card3D card3DNextLRIG;
    /**
     * Ener cards with the colour each pays; the list is cleared once the grow has finished.
     */
    private List<ActionEnerPay.PaidEnerData> listPaidEnerData;

    public ActionGrow(CardIndex cardIndexNextLRIG, List<ActionEnerPay.PaidEnerData> listPaidEnerData)
    {
        this.cardIndexNextLRIG = cardIndexNextLRIG;
        this.listPaidEnerData = listPaidEnerData;
    }

    public ActionGrow(PacketParser pp)
    {
        setReceivedPacketData(pp);
    }

    public ActionGrow()
    {

    }

    public void setCard3DCurrentLRIG(Card3D card3DCurrentLRIG)
    {
        this.card3DCurrentLRIG = card3DCurrentLRIG;
    }

    @Override
    protected void dispatch()
    {
        // Without a next card there is nothing to grow: the first pass asks for data, and a pass
        // after a reply that named no card completes doing nothing.
        if (cardIndexNextLRIG == null)
        {
            // Received data, but no next card is sent from the player.
            if (!isDataReceived())
                requestData();
            else
                // We're done.
                setAsCompleted();

            return;
        }
        else if (card3DNextLRIG == null) card3DNextLRIG = cardIndexNextLRIG.getSourceCard3D();

        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndexNextLRIG.getIndexedInstance().getCurrentOwner());

        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndexNextLRIG);

        // A main LRIG always grows on the top of the LRIG zone; any other card type looks for an
        // assist LRIG to grow on unless one was already set.
        if (card3DNextLRIG.getCardIndex().getCardReference().getType().getPrimaryValue() == CardConst.CardType.LRIG)
            card3DCurrentLRIG = field.getLRIGZone().getTopCard();
        else
        {
            if (card3DCurrentLRIG == null)
            {
                // An assist qualifies when its LRIG type matches and the next card's level is
                // exactly one above it, e.g. a level 1 assist accepts a level 2 card. The left
                // zone is tried first, so the right is only checked when the left did not match.
                if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
                {
                    CardIndex cardIndexLRIGAssistLeft = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();

                    if (card3DNextLRIG.getCardIndex().getIndexedInstance().getLRIGType().matches(cardIndexLRIGAssistLeft.getIndexedInstance().getLRIGType()) &&
                            card3DNextLRIG.getCardIndex().getIndexedInstance().getLevel().getValue() == cardIndexLRIGAssistLeft.getIndexedInstance().getLevel().getValue() + 1)
                        card3DCurrentLRIG = field.getLRIGAssistZoneLeft().getTopCard();
                }

                if (card3DCurrentLRIG == null &&
                        FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
                {
                    CardIndex cardIndexLRIGAssistRight = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();

                    if (card3DNextLRIG.getCardIndex().getIndexedInstance().getLRIGType().matches(cardIndexLRIGAssistRight.getIndexedInstance().getLRIGType()) &&
                            card3DNextLRIG.getCardIndex().getIndexedInstance().getLevel().getValue() == cardIndexLRIGAssistRight.getIndexedInstance().getLevel().getValue() + 1)
                        card3DCurrentLRIG = field.getLRIGAssistZoneRight().getTopCard();
                }

                // No assist fits, so the action completes without growing anything or recording
                // data.
                if (card3DCurrentLRIG == null)
                {
                    setAsCompleted();
                    return;
                }
            }
        }

        // If we're trying to grow a card that isn't the same type of LRIG or assist, check if can ignore.
        if (!cardIndexNextLRIG.getIndexedInstance().getLRIGType().matches(card3DCurrentLRIG.getCardIndex().getIndexedInstance().getLRIGType()) &&
                cardIndexNextLRIG.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_IGNORE_GROW_LRIG_TYPE).
                        check(cardIndexNextLRIG) == RuleCheck.RuleCheckState.BLOCK)
        {
            setAsCompleted();
            return;
        }

        // The card is recorded as this action's result only after every check has passed.
        getDataTable().add(cardIndexNextLRIG);

        // 16384 is the downed state flag.
        final boolean wasDowned = card3DCurrentLRIG.getCardIndex().getIndexedInstance().isState(16384);

        // One slot each for the flash and the move, one for the ener payment animation plus one
        // per paid card, and one for un-downing the old LRIG. E.g. three paid cards on a downed
        // LRIG give 2 + 4 + 1 = 7.
        AnimationTracker tracker = new AnimationTracker(2 +
                (listPaidEnerData != null && !listPaidEnerData.isEmpty() ?
                        listPaidEnerData.size() + 1 : 0) + (wasDowned ? 1 : 0));
        // Runs once all tracked animations are done, so the events below see the new card already
        // in place.
        tracker.setOnTrackerAllFinished(() ->
        {
            // Keep the downed state on the new LRIG.
            if (wasDowned)
                cardIndexNextLRIG.getIndexedInstance().getCardStateFlags().addValue(16384);

            // If there is a gain coin too, now is the time to call the action to gain coins too.
            if (cardIndexNextLRIG.getLocation() == GameConst.CardLocation.LRIG &&
                    cardIndexNextLRIG.getCardReference().getCoins() > 0)
            {
                // Coin gain is queued only after this action completes, so it follows the grow
                // instead of running inside it.
                setOnActionCompleted(() ->
                {
                    ActionGainCoins action = new ActionGainCoins(cardIndexNextLRIG.getIndexedInstance().getCurrentOwner(), cardIndexNextLRIG.getCardReference().getCoins());
                    action.setSourceCardIndex(cardIndexNextLRIG);
                    action.setSourceAbility(getSourceAbility());
                    Game.getCurrentGame().getActionQueue().addAction(action);
                });
            }

            EventGrow eventGrow = new EventGrow(cardIndexNextLRIG, card3DCurrentLRIG.getCardIndex(), getSourceAbility());
            setLogEntry(LogEntryCard.newGrowLogEntry(eventGrow));

            // Grow and enter abilities are triggered together and held; the waiting effects are
            // resolved only after rule processing has finished.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventGrow,
                    new EventEnter(cardIndexNextLRIG, card3DCurrentLRIG.getCardIndex(), getSourceAbility()));
            Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() ->
                    Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects());

            if (listPaidEnerData != null) listPaidEnerData.clear();

            /* Fools */
            if (cardIndexNextLRIG.getIndexedInstance().getLRIGType().matches(CardConst.CardLRIGType.TAMA, CardConst.CardLRIGType.AYA, CardConst.CardLRIGType.CHIYORI))
                UtilFools.playUoohEmojiSpray(card3DNextLRIG);

            setAsCompleted();
        });

        // The background colour shift plays only when the new card sits in the LRIG location,
        // going from the old LRIG's primary colour to the new one's.
        if (cardIndexNextLRIG.getLocation() == GameConst.CardLocation.LRIG)
            field.getFieldBackground().playAnimation(1000, card3DCurrentLRIG.getCardIndex().getIndexedInstance().getColor().getPrimaryValue(),
                    cardIndexNextLRIG.getIndexedInstance().getColor().getPrimaryValue());

        // With ener paid, the grow animations start only after the payment animation ends;
        // otherwise they start right away.
        if (listPaidEnerData != null && !listPaidEnerData.isEmpty())
        {
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryCard.newEnerPayLogEntry(cardIndexNextLRIG, listPaidEnerData));

            AnimationCardPayEner aniPay = new AnimationCardPayEner(listPaidEnerData, null);
            aniPay.setAnimationTracker(tracker);
            aniPay.setOnAnimationFinished(() -> playGrowAnimations(tracker, wasDowned));
            aniPay.play();
        }
        else playGrowAnimations(tracker, wasDowned);
    }

    /**
     * Builds a step sequence. Step 0 flashes the old image into the new one, and step 1 moves the
     * new card onto the old card's zone. Step 2 exists only when the LRIG was downed or ener was
     * paid: it un-downs the old LRIG and drops the paid cards into the owner's main deck trash.
     */
    private void playGrowAnimations(AnimationTracker tracker, boolean wasDowned)
    {
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, !wasDowned &&
                (listPaidEnerData == null || listPaidEnerData.isEmpty()) ? 2 : 3);
        AnimationFlashGrow aniFlash = new AnimationFlashGrow(card3DCurrentLRIG.getCardIndex().getImageSet(), cardIndexNextLRIG.getImageSet());
        aniFlash.setAnimationTracker(tracker);
        seqAni.getAnimationList(0).add(aniFlash);

        AnimationCardMove aniMove = new AnimationCardMove(card3DNextLRIG, card3DCurrentLRIG.getOwnerZone());
        aniMove.setAnimationTracker(tracker);
        seqAni.getAnimationList(1).add(aniMove);

        // The new card is moved in with the downed rotation offset, matching the downed card it
        // covers.
        if (wasDowned) aniMove.setDownedRotationOffset();

        if (wasDowned)
        {
            AnimationCardDown aniUp = new AnimationCardDown(card3DCurrentLRIG, true);
            aniUp.setAnimationTracker(tracker);
            seqAni.getAnimationList(2).add(aniUp);
        }

        if (listPaidEnerData != null)
        {
            for (ActionEnerPay.PaidEnerData enerData : listPaidEnerData)
            {
                Card3D card3D = enerData.cardIndex().getSourceCard3D();
                // The ener card's face colour is reset to white before it drops into the trash.
                card3D.getCardMeshFace().getMaterial().setDiffuseColor(Color.WHITE);
                AnimationCardMoveZoneDrop aniMoveZoneDrop = new AnimationCardMoveZoneDrop(card3D, UI.getTabGame().getFieldScene().getGameField().
                        getPlayerFieldByRole(cardIndexNextLRIG.getCurrentOwnerSafe()).getTrashZone(Deck.DeckType.MAIN));
                aniMoveZoneDrop.setAnimationTracker(tracker);
                seqAni.getAnimationList(2).add(aniMoveZoneDrop);
            }
        }

        seqAni.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // Argument 1 names the next card; if it cannot be resolved, the field stays null for an
        // action built from packet data.
        CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(card3D -> cardIndexNextLRIG = card3D.getCardIndex());

        // With only two arguments, no ener was paid and no current LRIG is given.
        if (pp.getDataArgsNum() <= 2) return;

        // Received data in the form ENERCARDREF, COLOR to pay.
        listPaidEnerData = new ArrayList<>();

        int argCurrentLRIGData = 0;

        // Arguments from index 2 come in pairs of card index and colour label. A lone last
        // argument, or the one after a "!" marker, names the current LRIG. E.g. with 7 arguments
        // and pairs at 2 and 4, i = 6 is last, so argument 6 is the current LRIG; with "!" at 2 it
        // is argument 3.
        for (int i = 2; i < pp.getDataArgsNum(); i += 2)
        {
            if (i + 1 == pp.getDataArgsNum())
            {
                argCurrentLRIGData = i;
                break;
            }

            if (pp.getDataArgument(i).startsWith("!"))
            {
                argCurrentLRIGData = i + 1;
                break;
            }

            CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(Integer.parseInt(pp.getDataArgument(i)));
            // Only the first character of the colour argument is read, as the colour's short
            // label.
            CardConst.CardColor cardColor = CardConst.CardColor.getColorByShortLabel(pp.getDataArgument(i + 1).charAt(0));
            listPaidEnerData.add(new ActionEnerPay.PaidEnerData(cardIndex, cardColor));
        }

        // Zero means no current LRIG was sent, since a position found by the loop is always at
        // least 2.
        if (argCurrentLRIGData != 0)
        {
            CardIndex.getCardFromPacketData(pp.getDataArgument(argCurrentLRIGData)).ifPresent(card3D -> card3DCurrentLRIG = card3D);

            // This is to refresh all constantly active abilities.
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        }
    }
}
