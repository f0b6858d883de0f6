/*
 * Moves one card onto a SIGNI zone of its current owner, either as a plain placement onto an empty
 * zone or as a Rise that puts picked cards under it. dispatch first resolves the card and the
 * target location, requesting them when missing. It then checks playability and the zone rules,
 * fires one EventRise per pick and an EventMove, and starts the animations. Everything after the
 * move waits on an AnimationTracker: its finish callback applies state flags, queues any placement
 * cost and schedules EventEnter and EventPlace through callEvents once rule processing ends.
 * Rejections go through abortAction, which may animate a revealed card back to the look zone.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.UtilCardPlayableControl;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.EnterAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventEnter;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventPlace;
import open.batoru.data.ability.events.EventRise;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationCardDown;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionPutOnFieldSIGNI extends CardGameAction
{    
    /**
     * Target SIGNI location; a null or non-SIGNI value makes dispatch stop without moving the
     * card.
     */
    private final GameConst.CardLocation newLocation;
    /**
     * Bit set read by the move animation and the tracker finish callback: bit 2 adds card state
     * 16384 and rotates the move as downed, bit 1 mutes every EnterAbility, and bit 4 disables
     * every ability and adds the DISABLED texture layer, but only when bit 1 is clear.
     */
    private final int flagsEnter;
    
    /**
     * Cards picked for a Rise; null for an ordinary placement. In the Rise zone check, the
     * position comes from the last entry's location.
     */
    private DataTable<CardIndex> dataRisePickedCards;
    /**
     * Cards animated to the bottom of the target zone; created only when there are picks, so it
     * stays null otherwise.
     */
    private List<CardIndex> listRiseRelocatedCards;
    
    public ActionPutOnFieldSIGNI(CardIndex cardIndex, GameConst.CardLocation newLocation, int flagsEnter)
    {
        super(cardIndex);
                
        this.newLocation = newLocation;
        this.flagsEnter = flagsEnter;
    }
    
    /**
     * Takes the target location from the last picked card, so a Rise lands on that pick's zone;
     * when the table's get() returns null the location is null and dispatch ends early.
     */
    public ActionPutOnFieldSIGNI(CardIndex cardIndex, DataTable<CardIndex> dataRisePickedCards, int flagsEnter)
    {
        this(cardIndex, dataRisePickedCards,
             dataRisePickedCards.get() != null ? dataRisePickedCards.get(dataRisePickedCards.size() - 1).getLocation() : null,
             flagsEnter);
    }
    
    /**
     * Used when the target location is chosen apart from the picks, as for a Rise whose picks come
     * from the trash.
     */
    public ActionPutOnFieldSIGNI(CardIndex cardIndex, DataTable<CardIndex> dataRisePickedCards,
                                 GameConst.CardLocation newLocation, int flagsEnter)
    {
        super(cardIndex);
                
        this.dataRisePickedCards = dataRisePickedCards;
        this.newLocation = newLocation;
        this.flagsEnter = flagsEnter;
    }
    
    @Override
    protected void dispatch()
    {
        // Without a valid SIGNI target nothing is moved: a known card goes through abortAction,
        // which may send it back to the look zone, while a missing card just completes.
        if(newLocation == null || !GameConst.CardLocation.isSIGNI(newLocation)) {
            if(getCardIndex() != null)
                abortAction();
            else
                setAsCompleted();
            
            return;
        } else if(getCardIndex() == null) {
            if(!isDataReceived())
                requestData();
            else
                setAsCompleted();
            
            return;
        }

        // The zone is looked up on the card owner's field, so the card can only be placed on its
        // current owner's side.
        ZoneSIGNI zoneSIGNI = (ZoneSIGNI)FieldData.getZoneByLocation(getCardIndex().getIndexedInstance().getCurrentOwner(),
                                                                     newLocation);
            
        // A hidden zone, or a card with no primary SIGNI class value, cannot be placed.
        if(zoneSIGNI == null || !zoneSIGNI.getNode().isVisible() ||
           getCardIndex().getIndexedInstance().getSIGNIClass().getPrimaryValue() == null) {
            abortAction();
            return;
        }
        
        Game.GamePlayerRole rolePlayer = getCardIndex().getIndexedInstance().getCurrentOwner();
            
        // Each blocking result shows its own red alert for 600 and aborts; any other result,
        // USE_CONDITION_FAIL included, goes on and is only rejected later, for a Rise.
        UtilCardPlayableControl.PlayableResult resultPlayable = UtilCardPlayableControl.isPlayable(rolePlayer, getCardIndex(), getSourceAbility());

        if(resultPlayable == UtilCardPlayableControl.PlayableResult.NOT_ALLOWED) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ALLOWED"), Color.RED, 600);
            abortAction();
            return;
        } else if(resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_TYPE_MISMATCH) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"), Color.RED, 600);
            abortAction();
            return;
        } else if(resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LEVEL) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LEVEL"), Color.RED, 600);
            abortAction();
            return;
        } else if(resultPlayable == UtilCardPlayableControl.PlayableResult.ZONE_NO_AVAILABLE) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ZONE"), Color.RED, 600);
            abortAction();
            return;
        } else if(resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LIMIT) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LIMIT"), Color.RED, 600);
            abortAction();
            return;
        }

        // A Rise whose target filter does not hint at the trash stacks onto a SIGNI already in the
        // zone. The zone must be occupied, and when picks exist the CAN_PLACE_SIGNI_ON_ZONE check
        // must accept the last pick's position. With no picks, an occupied zone reaches the inner
        // test, which then rejects. Example: a card needing 2 picks with only 1 picked shows the
        // Rise alert and aborts.
        if(getCardIndex().getIndexedInstance().getUseCondition() == GameConst.UseCondition.RISE &&
           !getCardIndex().getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData()
                                               .contains(GameConst.CardLocation.TRASH)) {
            if(FieldZone.isOccupied(zoneSIGNI) && (dataRisePickedCards == null ||
               SIGNIZoneRuleCheck.matchesResult((SIGNIZoneRuleCheck)Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
                                                                            .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE),
                                                rolePlayer, GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(dataRisePickedCards.get(dataRisePickedCards.size() - 1)
                                                                                                                               .getLocation())))) {
                if(resultPlayable == UtilCardPlayableControl.PlayableResult.USE_CONDITION_FAIL ||
                   dataRisePickedCards == null ||
                   dataRisePickedCards.size() < getCardIndex().getIndexedInstance().getUseConditionNumPicks()) {
                    OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_RISE"), Color.RED, 600);
                    abortAction();
                    return;
                }
            } else {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_RISE_ZONE"), Color.RED, 600);
                abortAction();
                return;
            }
        } else if(FieldZone.isOccupied(zoneSIGNI) || 
                  !SIGNIZoneRuleCheck.matchesResult((SIGNIZoneRuleCheck)Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
                                                                                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE),
                                                     rolePlayer, GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(zoneSIGNI.getZoneLocation()))) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_PLACE"), Color.RED, 600);
            abortAction();
            return;
        }        

        // Picked cards that already carry state 16384; each gets its own animation unless it is
        // also relocated.
        List<Card3D> listRiseDownedUnderCards = new ArrayList<>();
        
        if(dataRisePickedCards != null) {
            listRiseRelocatedCards = new ArrayList<>();
            
            // This lock is released only in the tracker finish callback, after every animation has
            // reported.
            zoneSIGNI.setZoneUpdateLock(true);

            for(int i = 0; i < dataRisePickedCards.size(); i++) {
                CardIndex cardIndexPicked = dataRisePickedCards.get(i);
                Zone zone = cardIndexPicked.getZoneByLocation();
                EventRise eventRise;

                if(cardIndexPicked.getIndexedInstance().isState(16384)) {
                    listRiseDownedUnderCards.add(cardIndexPicked.getSourceCard3D());
                }

                eventRise = new EventRise(cardIndexPicked, getCardIndex());
                // Each EventRise is tagged with its pick index and the pick count, and its
                // abilities are processed and waited on before the next pick is handled.
                eventRise.setAtOnce(i, dataRisePickedCards.size());
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventRise);

                // For a field Rise, the picked card's whole zone is scanned from the top index
                // down. Under types with flag 4 are skipped, those with flag 1 stay where they are
                // and get state 256, and the rest are relocated unless that zone is already the
                // target zone.
                if(!getCardIndex().getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData()
                                  .contains(GameConst.CardLocation.TRASH)) {
                    for(int ii = zone.getTotalCards() - 1; ii >= 0; ii--) {          
                        CardIndex cardIndexUnder = zone.getZoneCardList().get(ii).getCardIndex();
                        GameConst.CardUnderType underType = cardIndexUnder.getUnderType();

                        if((underType.getFlags() & 4) == 0) {
                            if((underType.getFlags() & 1) != 0) {
                                if(cardIndexUnder.getIndexedInstance() != null)
                                    cardIndexUnder.getIndexedInstance().getCardStateFlags().addValue(256);
                            } else if(zone != zoneSIGNI) {
                                listRiseRelocatedCards.add(cardIndexUnder);
                            }
                        }
                    }
                } else {
                    // For a trash Rise, only the picked card itself is moved under the new card.
                    listRiseRelocatedCards.add(cardIndexPicked);
                }
            }
        }
        
        addCardIndexData();
                    
        EventMove eventMove = new EventMove(getCardIndex(), getSourceCardIndex(),
                                            getSourceAbility(), getSourceCost(), newLocation);

        // EventMove shares this action's at-once grouping and is logged as a field move before its
        // abilities are processed.
        eventMove.setAtOnce(this);
        setLogEntry(LogEntryCard.newMoveLogEntry(eventMove, AbilityConst.ActionHint.FIELD));
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);

        // The tracker expects one finish for the main move plus one per relocated card and one per
        // downed card. Example: with 2 relocated cards, one of them downed, it starts at 4. The
        // loop below lowers it to 3, because that card's rotation is folded into its move instead
        // of a separate animation.
        AnimationTracker tracker = new AnimationTracker(1 + (dataRisePickedCards == null ? 0 : listRiseRelocatedCards.size()) + listRiseDownedUnderCards.size());
        tracker.setOnTrackerAllFinished(() -> {
            GameAction<CardIndex> prevAction;

            // Within an at-once group, each action except the last marks its card with 1024. The
            // last one walks back through the earlier actions and removes 1024 from every
            // successful one still carrying it.
            if(getNumAtOnce() > 1) {
                if(!isLastAtOnce()) {
                    getCardIndex().getIndexedInstance().getCardStateFlags().addValue(1024);
                } else {
                    prevAction = this;

                    while((prevAction = prevAction.getPrevAtOnceAction()) != null) {
                        if(prevAction.isSuccessful() && prevAction.getDataTable().get()
                                                          .getIndexedInstance().isState(1024)) {
                            prevAction.getDataTable().get()
                                      .getIndexedInstance().getCardStateFlags().addValue(-1024);
                        }
                    }
                }
            }

            if(dataRisePickedCards != null) {
                //Reset state.
                zoneSIGNI.setZoneUpdateLock(false);

                // Picked cards lose all their state flags and become UNDER_RISE cards, and the
                // under-card indicators of the zone the new card now occupies get one UNDER_RISE
                // entry per pick.
                for(int i = 0; i < dataRisePickedCards.size(); i++) {
                    CardIndex cardIndexPicked = dataRisePickedCards.get(i);

                    cardIndexPicked.getIndexedInstance().getCardStateFlags().resetValue();
                    cardIndexPicked.setUnderType(GameConst.CardUnderType.UNDER_RISE);
                    ((FieldStackZone)getCardIndex().getZoneByLocation()).getZoneUnderCardsIndicators()
                                                                        .addUnderType(GameConst.CardUnderType.UNDER_RISE);
                }
            }
            
            // State 16384 is added only after the animations finish; the matching rotation was
            // already applied to the move itself.
            if((flagsEnter & 2) != 0) {
                getCardIndex().getIndexedInstance().getCardStateFlags().addValue(16384);
            }

            if((flagsEnter & 1) != 0) {
                for(Ability ability : getCardIndex().getIndexedInstance().getAbilityList()) {
                    if(ability instanceof EnterAbility) {
                        ability.transientMute();
                    }
                }
            } else if((flagsEnter & 4) != 0) {
                //Disable all abilities.
                for(Ability ability : getCardIndex().getIndexedInstance().getAbilityList()) {
                    ability.transientDisable();
                }

                //Update its texture.
                getCardIndex().getSourceCard3D().getCardMeshFace()
                              .addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED, getCardIndex().getSourceCard3D()));
            }

            // The placement cost comes from the COST_TO_PLACE_SIGNI_ON_ZONE rule check for the
            // position the card now occupies. Its result is read as an AbilityCost, and its source
            // cost lists are used.
            List<AbilityCostList> listCostToPlaceSIGNIOnZone = ((AbilityCost)Game.getCurrentGame().getGameRules()
                                                                                  .getPlayerRuleChecks(rolePlayer)
                                                                                  .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE)
                                                                                  .check(new PlayerRuleCheckData(rolePlayer, getSourceCardIndex(), getSourceAbility(),
                                                                                                                 getCardIndex(), GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(getCardIndex().getLocation()))))
                                                                        .getSourceCostList().getSourceDataCostLists();
            
            // Events and any cost payment wait until the rule processor finishes. With no cost,
            // EventEnter and EventPlace fire directly. Otherwise only the first cost list is paid,
            // through a queued ActionPayCost, and only the last action of the at-once group ties
            // callEvents to that cost being fully handled.
            Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
                if(listCostToPlaceSIGNIOnZone.isEmpty()) {
                    callEvents();
                } else {
                    listCostToPlaceSIGNIOnZone.getFirst().setSourceCardIndex(getCardIndex());

                    if(isLastAtOnce()) {
                        listCostToPlaceSIGNIOnZone.getFirst().setOnCostHandledAll(() -> {
                            callEvents();

                            //Let the fake receiver continue after the last processed action.
                            if(Game.getCurrentGame().getFakeReceiver() != null) {
                                Game.getCurrentGame().getFakeReceiver().processIdle(Game.getCurrentGame().getActionQueue().getLastProcessedAction().getOrderId() + 1);
                            }
                        });
                    }

                    ActionPayCost actionPayCost = new ActionPayCost(listCostToPlaceSIGNIOnZone.getFirst());

                    //Add pay cost effects to action queue.
                    Game.getCurrentGame().getActionQueue().addAction(actionPayCost);
                }
            });

            // The action is marked completed once the callback is registered, without waiting for
            // the cost or the events.
            setAsCompleted();
        });

        // Sized for one animation list, plus a second when downed cards exist; list 0 takes the
        // main move and list 1 the animations for downed cards that are not relocated.
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 1 + (listRiseDownedUnderCards.isEmpty() ? 0 : 1));

        AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), zoneSIGNI);
        aniMove.setAnimationTracker(tracker);

        if((flagsEnter & 2) != 0) {
            aniMove.setDownedRotationOffset();
        }

        if(listRiseRelocatedCards != null) {
            // Relocated cards move to the bottom of the target zone in reverse list order. A
            // downed one is rotated within that move and dropped from the downed list, so it gets
            // no second animation.
            for(int i = listRiseRelocatedCards.size() - 1; i >= 0; i--) {
                Card3D card3DPicked = listRiseRelocatedCards.get(i).getSourceCard3D();
                AnimationCardMove aniMoveUnder = new AnimationCardMove(card3DPicked, zoneSIGNI, Zone.ZonePosition.BOTTOM);
                aniMoveUnder.setAnimationTracker(tracker);

                if(listRiseDownedUnderCards.contains(card3DPicked)) {
                    aniMoveUnder.setDownedRotationOffset();
                    listRiseDownedUnderCards.remove(card3DPicked);
                    tracker.setMaxCount(tracker.getMaxCount() - 1);
                }

                seqAni.getAnimationList().add(aniMoveUnder);
            }
        }

        // Downed picks that were not relocated each get an AnimationCardDown with true, placed in
        // the second list.
        for(Card3D card3D : listRiseDownedUnderCards) {
            AnimationCardDown aniUp = new AnimationCardDown(card3D, true);
            aniUp.setAnimationTracker(tracker);
            seqAni.getAnimationList(1).add(aniUp);
        }

        // The tracker's finish callback runs only after every animation added here has reported to
        // it.
        seqAni.getAnimationList(0).add(aniMove);
        seqAni.play();           
    }
    
    /**
     * Ends a rejected placement. A card revealed from a look is first animated back to its owner's
     * look zone and completes only when that animation reports; any other card completes at once.
     */
    private void abortAction()
    {
        if(getCardIndex().getLocation() == GameConst.CardLocation.REVEALED &&
           getCardIndex().getOldLocation() == GameConst.CardLocation.LOOKED) {
            AnimationTracker tracker = new AnimationTracker(1);
            tracker.setOnTrackerAllFinished(() -> {
                //Restore the hidden image in neutral perspective games.
                if(Game.getCurrentGame().isNeutralPerspectiveGame()) {
                    getCardIndex().clearImageSet();
                    getCardIndex().getSourceCard3D().updateImageSet();
                    getCardIndex().getSourceCard3D().showAsPrivate(true);
                }

                setAsCompleted();
            });

            AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(),
                                                              UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getCardIndex().getIndexedInstance().getCurrentOwner()).getLookZone());
            aniMove.setAnimationTracker(tracker);
            aniMove.play();
        } else {
            setAsCompleted();
        }
    }
    
    /**
     * Fires EventEnter and EventPlace together for the placed card. State 2048 is added first if
     * the card is not on a SIGNI location, and removed afterwards if it is.
     */
    private void callEvents()
    {
        if(!GameConst.CardLocation.isSIGNI(getCardIndex().getLocation())) {
            getCardIndex().getIndexedInstance().getCardStateFlags().addValue(2048);
        }
        
        EventEnter eventEnter = new EventEnter(getCardIndex(), getSourceCardIndex(), getSourceAbility());
        eventEnter.setAtOnce(this);
        
        EventPlace eventPlace = new EventPlace(getCardIndex(), getSourceCardIndex(), getSourceAbility());
        eventPlace.setAtOnce(this);
        
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventEnter, eventPlace);
        
        if(GameConst.CardLocation.isSIGNI(getCardIndex().getLocation())) {
            getCardIndex().getIndexedInstance().getCardStateFlags().addValue(-2048);
        }
        
        // Only the last action of an at-once group refreshes constant abilities and resolves
        // waiting effects, so this happens once per group, after all of its events.
        if(isLastAtOnce()) {
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        }
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // Packet argument 1 names the card; if no card matches, the card index stays unset.
        Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
        
        receivedCard3D.ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
    }
}
