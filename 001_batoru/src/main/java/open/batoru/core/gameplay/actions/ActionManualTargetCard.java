/*
 * Lets the local player choose cards or zones on the field by marking valid ones with animated
 * borders, tracking clicks through a CardPicker, and confirming in an OverlayWindowCard. dispatch
 * completes with a null result when no picks are allowed or, outside a private location, too few
 * targets qualify. Otherwise it builds the window and picker, then collects forced targets and
 * draws borders for the owners selected by filter owner bits 1 and 2. While forced targets exist,
 * isTargetValid limits valid picks to them until all are picked, and the picker callback redraws
 * the borders after each change. Confirming sends a "SELC" attempt. A matching "SELCX" reply
 * clears the borders, picker and window, stores the picked indexes, and raises target events for
 * targeted filters. Certain single-choice cases are picked and confirmed automatically.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

import open.batoru.Log;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.data.ability.AbilityConst.ChoiceLogic;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.CardViewUnderCardsButton;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.log.LogEntryTarget;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionManualTargetCard extends GameAction<CardIndex> {
    /**
     * Borders currently drawn. The same list is handed to the picker, and its size decides the
     * automatic picks at the end of dispatch.
     */
    private final List<AnimationBorderIcon> listAniBorder;
    private OverlayWindowCard window;
    private CardPicker picker;
    /**
     * Top cards of occupied SIGNI or LRIG zones that pass the filter and both targeting rule
     * checks. While any of them remain unpicked, only they and already-picked cards count as
     * valid.
     */
    private final List<CardIndex> cacheForcedTargets;
    /**
     * Number of forced targets currently picked; the picker callback raises it on add and lowers
     * it on removal.
     */
    private int pickedForcedTargets;
    private final int minPicks;
    private final int maxPicks;
    private final TargetFilter filter;
    private final ConditionHandler<CardIndex> condition;
    private final ChoiceLogic choiceLogic;
    private final boolean isPrivateLocation;

    public ActionManualTargetCard(int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<CardIndex> condition, ChoiceLogic choiceLogic) {
        this.listAniBorder = new ArrayList<>();
        this.cacheForcedTargets = new ArrayList<>();
        this.filter = filter;
        this.condition = condition;
        this.choiceLogic = choiceLogic;
        // True only when the filter hints exactly one location, that location is HAND or LOOKED,
        // and the target type is neither TOP nor BOTTOM. Such actions skip the valid-count check
        // in dispatch.
        isPrivateLocation = this.filter.getHintLocationsData().size() == 1
                && (this.filter.getHintLocationsData().contains(CardLocation.HAND) || this.filter.getHintLocationsData().contains(CardLocation.LOOKED))
                && this.filter.getHintTargetType() != TargetHint.TOP && this.filter.getHintTargetType() != TargetHint.BOTTOM;
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
    }

    /**
     * Dispatches the action and handles player input.
     * A confirmation window is created if targets exist. A picker is created and linked to the
     * animation borders and confirmation window to track player's choices.
     */
    @Override
    protected void dispatch() {
        // With both limits at zero the result is one null entry and nothing is shown.
        if(minPicks == 0 && maxPicks == 0) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        int countValid = filter.getValidTargetsCount();
        // BOOLEAN choice logic also needs the maximum to be reachable, e.g. maxPicks 3 with 2
        // valid targets aborts. The alert is shown only for targeted filters.
        if(!isPrivateLocation && (countValid == 0 || countValid < minPicks || (choiceLogic == ChoiceLogic.BOOLEAN && countValid < maxPicks))) {
            if(filter.isTargeted()) {
                OverlayAlertMessage.show(
                        LanguageParser.getString("UI_GAME_ALERT_TARGETS"),
                        Color.RED,
                        600
                );
            }
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        // A GENERIC hint is replaced by the cost's default hint, so the window title and the
        // borders use that hint.
        if(getSourceCost() != null && filter.getHintTargetType() == TargetHint.GENERIC) {
            filter.setTargetHint(getSourceCost().getDefaultTargetHintType());
        }
        // A maxPicks of 100 is replaced by the valid count, e.g. 5 valid targets give a maximum of
        // 5. The picker below gets the same limit.
        window = new OverlayWindowCard(
                filter.getHintTargetType().getActionDescription(),
                LanguageParser.getString("UI_GAME_WINDOW_TARGET_DESC"),
                minPicks,
                maxPicks != 100 ? maxPicks :  countValid,
                choiceLogic
        );
        if(minPicks == 1 && maxPicks == 1 && filter.getTargetScope() == TargetFilter.TargetScope.CARD) {
            window.setAutoConfirm(true);
        }
        picker = new CardPicker(minPicks, maxPicks != 100 ? maxPicks : countValid, listAniBorder);
        picker.setValidateCondition(condition);
        picker.setOnPickValidate(this::isTargetValid);
        // While there are forced targets, the borders are redrawn after every change so that
        // isTargetValid narrows or widens the marked cards.
        picker.setOnPickHandled((card3D, wasAdded) -> {
            if(!cacheForcedTargets.isEmpty()) {
                if(cacheForcedTargets.contains(card3D.getCardIndex())) {
                    // Only forced cards change the counter, e.g. with 2 forced targets, picking
                    // one gives 1 and unpicking it gives 0 again.
                    pickedForcedTargets += wasAdded ? 1 : -1;
                }
                if(pickedForcedTargets <= cacheForcedTargets.size()) {
                    refreshAniBorders();
                }
            }
            window.updatePickedCount(picker.getPickedCount(), picker);
        });
        // Registering the picker as current lets field clicks reach it and lets the confirm
        // handler lock it.
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
        GamePlayerRole rolePlayer = filter.getSourceTargetRole();
        // Forced targets for both owners are collected before any border is drawn, because
        // showAniBorders asks isTargetValid, which reads the cache. Drawing first would mark every
        // filter-valid card.
        if((filter.getHintOwnerFlags() & 1) != 0) {
            collectForcedTargetsData(rolePlayer);
        }
        if((filter.getHintOwnerFlags() & 2) != 0) {
            collectForcedTargetsData(GamePlayerRole.getOpponentRole(rolePlayer));
        }
        if((filter.getHintOwnerFlags() & 1) != 0) {
            showAniBorders(rolePlayer);
        }
        if((filter.getHintOwnerFlags() & 2) != 0) {
            showAniBorders(GamePlayerRole.getOpponentRole(rolePlayer));
        }
        window.getConfirmButton().setOnAction(e -> {
            // When there is no fake receiver, confirming is refused if forced targets exist, none
            // is picked, and some other card is. An empty selection still passes.
            if(Game.getCurrentGame().getFakeReceiver() == null && !cacheForcedTargets.isEmpty() && pickedForcedTargets == 0 && !picker.getPickedCardIndexList().isEmpty()) {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS_FORCED"),
                        Color.RED
                );
                return;
            }
            window.getConfirmButton().setDisable(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);
            StringJoiner packetData = new StringJoiner("|");
            if(picker.getPickedCount() > 0) {
                for(Card3D card3D : picker.getPickedList()) {
                    // For cards in a player-private location the owner zone marks the card as
                    // chosen and may swap it with a known alternative, but only when there is no
                    // fake receiver.
                    if(Game.getCurrentGame().getFakeReceiver() == null && GameConst.CardLocation.isPlayerPrivate(card3D.getCardIndex().getLocation())) {
                        card3D.getOwnerZone().markCardAsChosen(card3D);
                        card3D.getOwnerZone().swapWithKnownAlternativeIfAvailable(card3D);
                    }
                    // Ids are joined with "|". An empty pick sends "0" and stores a null entry.
                    packetData.add(String.valueOf(card3D.getCardIndex().getId()));
                }
            } else {
                packetData.setEmptyValue(String.valueOf(0));
                getDataTable().add(null);
            }
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", this, packetData.toString());
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SELCX", pp -> {
                    // Other order ids, short replies or a second argument other than "!1" are
                    // ignored, and the redirect keeps listening.
                    if (pp.getDataArgsNum() >= 2 && pp.getDataArgument(0).equals(String.valueOf(getOrderId())) && pp.getDataArgument(1).equals("!1")) {
                        Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELCX");
                        // Borders, current picker, window and the allowed under-card list are all
                        // cleared before the picked cards lose their selection texture and are
                        // stored in pick order.
                        AnimationBorderIcon.stopAll(listAniBorder);
                        Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                        OverlayWindow.removeFromFieldOverlay(window);
                        CardViewUnderCardsButton.clearAllowedUnderTargetsList();
                        for (Card3D card3D : picker.getPickedList()) {
                            card3D.getVisibleMesh().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                            getDataTable().add(card3D.getCardIndex());
                            card3D.getOwnerZone().markCardAsChosen(card3D);
                        }
                        if (getDataTable().get() != null) {
                            // Each stored entry updates the sidebar and is processed as an
                            // EventTarget carrying its position out of the total. A log entry is
                            // set only without a source cost, and waiting effects are resolved
                            // once after the loop.
                            if(filter.isTargeted()) {
                                for(int i = 0; i < getDataTable().size(); i++) {
                                    UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenTarget(getSourceAbility(), filter.getSourceTargetRole(), getDataTable().get(i));
                                    EventTarget event = new EventTarget(getDataTable().get(i), getSourceCardIndex(), getSourceAbility(), getSourceCost(), filter.getSourceTargetRole());
                                    event.setAtOnce(i, getDataTable().size());
                                    if(getSourceCost() == null) {
                                        setLogEntry(new LogEntryTarget(event));
                                    }
                                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
                                }
                                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
                            }
                        }
                        attempt.setReceivedPacketAsSatisfying();
                        setAsCompleted();
                    }
                });
                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });
        // The window is added to the overlay unless all of these hold: it is an exact single
        // card-scope pick, there is no fake receiver, and the auto-confirm setting is on.
        if(minPicks > 1 || maxPicks > minPicks || filter.getTargetScope() == TargetFilter.TargetScope.ZONE
                || Game.getCurrentGame().getFakeReceiver() != null || !Main.getSettings().shouldAutoConfirmChosenCards()) {
            OverlayWindow.addToFieldOverlay(window);
        }
        if(Game.getCurrentGame().getFakeReceiver() == null) {
            // With no fake receiver, a single card-scope pick whose only border sits on a card in
            // the LRIG location is picked and confirmed without player input.
            if ((minPicks == 1 && maxPicks == 1) && filter.getTargetScope() == TargetFilter.TargetScope.CARD && listAniBorder.size() == 1 && listAniBorder.getFirst().getSourceCard3D() != null && listAniBorder.getFirst().getSourceCard3D().getCardIndex().getLocation() == CardLocation.LRIG) {
                picker.pick(listAniBorder.getFirst().getSourceCard3D());
                window.getConfirmButton().fire();
            } else if (getSourceCost() != null && getSourceCost().hasDynamicCost() && getSourceCost().getCostMinCount() == listAniBorder.size()) {
                for (AnimationBorderIcon icon : listAniBorder) {
                    picker.pick(icon.getSourceCard3D());
                }
                window.getConfirmButton().fire();
            }
        }
    }

    /**
     * Collects the top cards of the SIGNI and LRIG zones that are valid picks, can be targeted
     * and must be targeted, and caches them in cacheForcedTargets.
     */
    private void collectForcedTargetsData(GamePlayerRole rolePlayer) {
        // Only CARD scope collects anything, and only SIGNI and LRIG locations are considered.
        // Each call appends the targets for one owner, so the cache can hold both players' cards.
        // Both rule checks are run for the local player's role.
        if(filter.getTargetScope() == TargetFilter.TargetScope.CARD) {
            for(CardLocation location : filter.getHintLocationsData()) {
                Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
                if(zone != null && !zone.getZoneCardList().isEmpty()) {
                    if(CardLocation.isSIGNI(location) || CardLocation.isLRIG(location)) {
                        FieldZone zoneField = (FieldZone) zone;
                        if(FieldZone.isOccupied(zoneField) && filter.isPickValid(zoneField.getTopCard())
                                && zoneField.getTopCard().getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_BE_TARGETED).check(zoneField.getTopCard().getCardIndex(), this, Game.getCurrentGame().getPlayerRole()) != RuleCheck.RuleCheckState.BLOCK
                                && zoneField.getTopCard().getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.MUST_BE_TARGETED).check(zoneField.getTopCard().getCardIndex(), this, Game.getCurrentGame().getPlayerRole()) != RuleCheck.RuleCheckState.BLOCK
                        ) {
                            cacheForcedTargets.add(zoneField.getTopCard().getCardIndex());
                        }
                    }
                }
            }
        }
    }

    private void showAniBorders(GamePlayerRole rolePlayer) {
        for(CardLocation location : filter.getHintLocationsData()) {
            Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
            if(zone != null && !zone.getZoneCardList().isEmpty()) {
                if(CardLocation.isSIGNI(location) || CardLocation.isLRIG(location) || location == CardLocation.CHECK_ZONE) { // Special conditions of zone targeting (SIGNI and LRIG ones)
                    // Each qualifying zone of these kinds gets one border on the zone itself,
                    // while other locations get one border per valid card.
                    FieldZone zoneField = (FieldZone) zone;
                    if(filter.getTargetScope() == TargetFilter.TargetScope.CARD) {
                        // In card scope the zone needs a card on top, and that top card must be a
                        // valid target.
                        if(!FieldZone.isOccupied(zoneField) || !isTargetValid(zoneField.getTopCard())) {
                            continue;
                        }
                    } else {
                        // In zone scope the zone's valid cards are gathered. A non-check zone with
                        // none is skipped, while the check zone is still bordered when empty of
                        // valid cards.
                        List<Card3D> listZoneUnderCards = new ArrayList<>(zone.getZoneCardList().stream().filter(this::isTargetValid).toList());
                        if(location != CardLocation.CHECK_ZONE && listZoneUnderCards.isEmpty()) {
                            continue;
                        }
                        // The under-cards button is linked to the window and picker, and its top
                        // card allowed, when a non-check zone is occupied or more than one card in
                        // the zone is valid.
                        if((location != CardLocation.CHECK_ZONE && FieldZone.isOccupied(zoneField)) || listZoneUnderCards.size() > 1) {
                            zone.getTopCard().getViewUnderCardsButton().setSourcePicker(window, picker);
                            CardViewUnderCardsButton.addToAllowedUnderTargetsList(zoneField.getTopCard());
                        }
                    }
                    AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, filter.getHintTargetType());
                    aniBorder.play();
                    listAniBorder.add(aniBorder);
                } else {
                    for(Card3D card3D : zone.getZoneCardList()) {
                        if(isTargetValid(card3D)) {
                            AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, filter.getHintTargetType());
                            aniBorder.play();
                            listAniBorder.add(aniBorder);
                        }
                    }
                }
            }
        }
    }
    /**
     * A card must pass the filter. While forced targets remain unpicked, it must also be forced or
     * already picked, so picked cards can still be unpicked. E.g. with 2 forced targets and 1
     * picked, only forced or picked cards qualify. With both picked, every filter-valid card does.
     */
    private boolean isTargetValid(Card3D card3D) {
        return filter.isPickValid(card3D) && (cacheForcedTargets.isEmpty() || pickedForcedTargets >= cacheForcedTargets.size() || cacheForcedTargets.contains(card3D.getCardIndex()) || picker.getPickedCardIndexList().contains(card3D.getCardIndex()));
    }
    /**
     * Stops every border and redraws them, selecting owners from the source card's current owner
     * rather than from the filter's source target role used in dispatch.
     */
    private void refreshAniBorders() {
        AnimationBorderIcon.stopAll(listAniBorder);
        if((filter.getHintOwnerFlags() & 1) != 0) {
            showAniBorders(filter.getSourceCardIndex().getIndexedInstance().getCurrentOwner());
        }
        if((filter.getHintOwnerFlags() & 2) != 0) {
            showAniBorders(GamePlayerRole.getOpponentRole(filter.getSourceCardIndex().getIndexedInstance().getCurrentOwner()));
        }
    }
}
