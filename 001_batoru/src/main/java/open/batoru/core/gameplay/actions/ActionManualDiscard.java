/*
 * Lets the local player pick cards from their hand to discard, either freely or to pay a cost,
 * then passes the confirmed picks to an ActionDiscard child. dispatch first checks whether the
 * action can end at once with a null result. Otherwise it highlights the hand cards that pass the
 * filter and may be moved to the trash, builds a card window and a CardPicker over them, and
 * either shows the window or confirms by itself. Confirming sends the picked card ids as a SELC
 * packet, and the matching SELCX reply tears down the highlights, picker and window and stores the
 * result.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javafx.event.ActionEvent;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.game.PlayerField;
import open.batoru.game.PlayerHand;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Manual discard of one or multiple cards from the player's hand.
 */
public class ActionManualDiscard extends GameAction<CardIndex>
{
    /**
     * May be null, in which case every hand card passes isPickValid.
     */
    private final TargetFilter filter;
    private final ConditionHandler<CardIndex> condition;

    /**
     * Not final because dispatch may lower it to the hand size, or to 0 when nothing can be
     * highlighted.
     */
    private int minPicks;
    private final int maxPicks;
    private final AbilityConst.ChoiceLogic choiceLogic;

    /**
     * When set, the window is given auto-confirm, as it also is for a one-of-one choice.
     */
    private boolean autoConfirm;

    public ActionManualDiscard(int minPicks, int maxPicks, AbilityConst.ChoiceLogic choiceLogic, TargetFilter filter,
                               ConditionHandler<CardIndex> condition) {
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.choiceLogic = choiceLogic;
        this.filter = filter;
        this.condition = condition;
    }

    public void setAutoConfirm(boolean set)
    {
        this.autoConfirm = set;
    }

    @Override
    protected void dispatch()
    {
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
        PlayerHand hand = field.getHand();

        // Ends with a single null result when nothing is asked for, when the hand is empty, when a
        // BOOLEAN choice needs more cards than the hand holds, or when a cost needs more cards
        // than the hand holds; a cost with minPicks 2 and one card in hand ends here.
        if((minPicks == 0 && maxPicks == 0) || hand.getTotalCards() == 0 || (choiceLogic == AbilityConst.ChoiceLogic.BOOLEAN
                && hand.getTotalCards() < maxPicks) || (getSourceCost() != null && hand.getTotalCards() < minPicks))
        {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        // A cost with a short hand has already returned above, so only a discard without a source
        // cost is capped here: minPicks 3 with 2 cards in hand becomes 2.
        if(minPicks > hand.getTotalCards())
        {
            minPicks = hand.getTotalCards();
        }

        //Without a source cost default to DISCARD, otherwise use the target hint assigned to the cost
        TargetFilter.TargetHint hintTargetType = (getSourceCost() == null ? TargetFilter.TargetHint.DISCARD : getSourceCost()
                .getDefaultTargetHintType());
        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
        boolean wasBlocked = false;

        // Cards rejected by the filter are skipped silently, while cards that pass it but fail the
        // move-to-trash check set wasBlocked, which later drives the automatic confirm.
        for(Card3D card3D : hand.getZoneCardList())
        {
            if(!isPickValid(card3D))
            {
                continue;
            }

            if(!canBeDiscarded(card3D))
            {
                wasBlocked = true;
                continue;
            }

            AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, hintTargetType);
            aniBorder.play();
            listAniBorder.add(aniBorder);
        }

        //There's no other alternative to choose but non valid picks, leave it up to the player
        if(listAniBorder.isEmpty() && minPicks != 0)
        {
            minPicks = 0;
        }

        OverlayWindowCard window;

        // Every hint other than GUARD is titled as a discard; the description text is the same in
        // both branches.
        if(hintTargetType != TargetFilter.TargetHint.GUARD)
        {
            window = new OverlayWindowCard(TargetFilter.TargetHint.DISCARD.getActionDescription(),
                    LanguageParser.getString("UI_GAME_WINDOW_DISCARD_DESC"), minPicks, maxPicks, choiceLogic);
        }
        else
        {
            window = new OverlayWindowCard(TargetFilter.TargetHint.GUARD.getActionDescription(),
                    LanguageParser.getString("UI_GAME_WINDOW_DISCARD_DESC"), minPicks, maxPicks, choiceLogic);
        }

        if((minPicks == 1 && maxPicks == 1) || autoConfirm)
        {
            window.setAutoConfirm(true);
        }

        CardPicker picker = new CardPicker(minPicks, maxPicks, listAniBorder);
        picker.setValidateCondition(condition);

        // Re-checks at pick time that the card is still in hand, passes the filter and may be
        // moved to the trash.
        picker.setOnPickValidate((Card3D card3D) -> {
            return hand.isCardInHand(card3D) && isPickValid(card3D) && canBeDiscarded(card3D);
        });

        // A card's hover animation is locked while it is picked and unlocked when it is removed;
        // the null check covers cards without one.
        picker.setOnPickHandled((Card3D card3D, Boolean wasAdded) -> {
            window.updatePickedCount(picker.getPickedCount(), picker);

            if(hand.getHandHoverAnimation(card3D) != null)
            {
                hand.getHandHoverAnimation(card3D).setLock(wasAdded);
            }
        });

        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        window.getConfirmButton().setOnAction((ActionEvent event) -> {
            //No backing out on choice, force the player to stick with this choice
            window.getConfirmButton().setDisable(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);
            // Ids are joined with "|", so picks 12 and 40 give "12|40"; with no picks the empty
            // value makes the packet "0".
            StringJoiner packetData = new StringJoiner("|");

            if(picker.getPickedCount() > 0)
            {
                for(Card3D card3D : picker.getPickedList())
                {
                    //Without a fake receiver, mark the picked cards in hand right away
                    if(Game.getCurrentGame().getFakeReceiver() == null)
                    {
                        hand.markCardAsChosen(card3D);
                        hand.swapWithKnownAlternativeIfAvailable(card3D);
                    }

                    packetData.add(String.valueOf(card3D.getCardIndex().getId()));
                }
            }
            else
            {
                packetData.setEmptyValue(String.valueOf(0));
            }

            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", this, packetData.toString());

                // Only a SELCX reply whose first argument is this action's order id and whose
                // second is "!1" finishes the action.
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SELCX", (PacketParser parser) -> {
                    if(parser.getDataArgsNum() >= 2 && parser.getDataArgument(0).equals(String.valueOf(getOrderId()))
                            && parser.getDataArgument(1).equals("!1"))
                    {
                        //Act only on the first matching SELCX for this action, the redirect is lifted right away
                        Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELCX");
                        AnimationBorderIcon.stopAll(listAniBorder);
                        Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                        OverlayWindow.removeFromFieldOverlay(window);
                        attempt.setReceivedPacketAsSatisfying();

                        // With picks, the selected layer is removed from each card and their
                        // indices become this action's data, which the ActionDiscard child
                        // receives; setAsCompleted is not called on this branch.
                        if(picker.getPickedCount() > 0)
                        {
                            for (Card3D pickedCard : picker.getPickedList())
                            {
                                pickedCard.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                                getDataTable().add(pickedCard.getCardIndex());
                            }

                            ActionDiscard actionDiscard = new ActionDiscard(getDataTable());
                            actionDiscard.dispatchAsChild(this);
                        }
                        else
                        {
                            // With no picks the result is a single null entry.
                            getDataTable().add(null);
                            setAsCompleted();
                        }
                    }
                });

                attempt.send();
            }
            catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });

        //Confirm automatically when only blocked cards remain or the cost takes the whole hand
        if(Game.getCurrentGame().getFakeReceiver() == null && ((listAniBorder.isEmpty() && wasBlocked) ||
                (getSourceCost() != null && getSourceCost().getCostMinCount() == hand.getTotalCards())))
        {
            for(AnimationBorderIcon icon : listAniBorder)
            {
                picker.pick(icon.getSourceCard3D());
            }

            window.getConfirmButton().fire();
        }
        else
        {
            OverlayWindow.addToFieldOverlay(window);
        }
    }

    private boolean isPickValid(Card3D card3D)
    {
        return (filter == null ? true : filter.isPickValid(card3D));
    }

    /**
     * A card counts as discardable only when its own CAN_BE_MOVED rule check, asked for this
     * action with TRASH as the destination, returns OK; any other state blocks it.
     */
    private boolean canBeDiscarded(Card3D card3D)
    {
        return card3D.getCardIndex().getIndexedInstance().getRCRegistry()
                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                .check(card3D.getCardIndex(), this, GameConst.CardLocation.TRASH) == RuleCheck.RuleCheckState.OK;
    }
}
