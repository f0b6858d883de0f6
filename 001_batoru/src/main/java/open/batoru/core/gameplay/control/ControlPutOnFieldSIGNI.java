/*
 * Runs the client side of playing a SIGNI from the hand onto the field. It checks playability,
 * then follows one of three paths: a plain SIGNI, where the player picks a zone; a rise SIGNI that
 * takes cards from the trash, where the player picks a zone and then trash cards; or a rise SIGNI
 * that takes cards already on the field. Each path sends a "SIGNI" attempt under the next action
 * order and listens for a confirmation packet carrying that order and "!1" before queuing an
 * ActionPutOnFieldSIGNI. The paths share global state: the player lock, the current picker, the
 * hand hover lock and the SELECTED texture layer. Each path sets these while the player chooses
 * and clears them on cancel or on confirmation.
 */
package open.batoru.core.gameplay.control;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

import open.batoru.Main;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSIGNI;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.ZonePicker;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.game.overlay.window.OverlayWindowCardList;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Holds only static entry points; the private constructor prevents instances.
 */
public class ControlPutOnFieldSIGNI {

  /**
   * Entry point for playing a hand card as a SIGNI. Every outcome is either an alert with an early
   * return or an overlay that finishes later through button and packet callbacks, so nothing is
   * decided when this method returns.
   */
  public static void attempt(Card3D source) {
    PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
    field.getLRIGZone().getTopCard().getCardIndex();

    // The third argument is passed as null. The result is checked here for three hard failures;
    // ZONE_NO_AVAILABLE and LRIG_EXCEED_LIMIT are left to the zone selector or the field-rise
    // branch, and USE_CONDITION_FAIL is checked only in the rise branch.
    UtilCardPlayableControl.PlayableResult resultPlayable = UtilCardPlayableControl.isPlayable(
        Game.getCurrentGame().getPlayerRole(
        ), source.getCardIndex(), null);

    if (resultPlayable == UtilCardPlayableControl.PlayableResult.NOT_ALLOWED) {
      OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ALLOWED"));
      return;
    }
    else if (resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_TYPE_MISMATCH) {
      OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"));
      return;
    }
    else if (resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LEVEL) {
      OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LEVEL"));
      return;
    }

    // Any use condition other than RISE takes the plain path, where only a zone has to be chosen.
    if (source.getCardIndex().getIndexedInstance().getUseCondition() != GameConst.UseCondition.RISE) { //Non-rise SIGNI
      PutOnFieldZoneSelector selector = new PutOnFieldZoneSelector(source, resultPlayable);
      // The lambda runs only after the player confirms a non-empty zone pick in the selector's
      // window.
      selector.attempt(zonePicked ->{
        // Converts the picked zone's card location into the position whose id goes into the
        // packet.
        GameConst.SIGNIZonePosition zonePosition = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(zonePicked.getZoneLocation());
        source.getOwnerZone().swapWithKnownAlternativeIfAvailable(source);

        try {
          // The order is one past the last queued action; if the last order is 12, this attempt
          // uses 13. The same number is sent and then matched in the reply.
          int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
          // The payload is the card id and the zone position id joined by "|"; card 57 into zone
          // position 2 gives "57|2".
          GameSendActionAttempt attempt = new GameSendActionAttempt(
              "SIGNI",
              nextOrder,
              source.getCardIndex().getId() + "|" + zonePosition.getId()
          );

          //Format RECV:[SELZX,*Game_Order*,!1]
          Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SELZX", pp ->{
            //Handle choice
            if (pp.getDataArgsNum() >= 2 && pp.getDataArgument(0).equals(String.valueOf(nextOrder)) && pp.getDataArgument(1).equals("!1")) {
              // The redirect is registered before send() so a fast reply is not missed. Packets
              // whose first argument is not this order or whose second is not "!1" are ignored,
              // and the redirect stays active for them. It is stopped here so later SELZX packets
              // are not consumed by this handler.
              Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELZX");
              attempt.setReceivedPacketAsSatisfying();
              // release() must come after the zone was confirmed, because it reads zonePicked. It
              // also clears the player lock that the selector set.
              selector.release();
              ActionPutOnFieldSIGNI action = new ActionPutOnFieldSIGNI(source.getCardIndex(), zonePicked.getZoneLocation(), 0);
              // The picker is cleared only once the action has finished running, not when it is
              // queued.
              action.setOnActionCompleted(() ->Game.getCurrentGame().getPlayerControl().setCurrentPicker(null));
              // The action is queued under the same order number that the server confirmed.
              Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, action);
              return;
            }
          });
          attempt.send();
        }
        catch (UnknownHostException ex) {
          System.err.println(ex.getMessage());
        }
      });
    }
    else {
      TargetFilter filter = source.getCardIndex().getIndexedInstance().getUseConditionTargetFilter();
      PutOnFieldZoneSelector selector;
      // The rise use condition is not met, for example not enough valid cards to take, so nothing
      // is shown.
      if (resultPlayable == UtilCardPlayableControl.PlayableResult.USE_CONDITION_FAIL) {
        OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_RISE"));
        return;
      }
      // Upper bound on how many cards the player may pick to satisfy the rise condition; the
      // pickers below allow from 0 up to this number.
      int numPicksToRise = source.getCardIndex().getIndexedInstance().getUseConditionNumPicks();

      //Rise SIGNI that needs to take from trash
      if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH)) {
        // Trash path: a zone is picked first, then the cards from the trash.
        selector = new PutOnFieldZoneSelector(source, resultPlayable);
        selector.attempt(zonePicked ->{
          // The selector is released right away, which removes the zone highlights and clears the
          // player lock; the lock is set again just below, so this order matters.
          selector.release();
          OverlayWindowCardList window;
          // Lists the main-deck trash, lets the filter's validator decide which entries can be
          // picked, and allows 0 to numPicksToRise picks.
          window = new OverlayWindowCardList(null,
              LanguageParser.getString("UI_GAME_WINDOW_RISE_DESC"),
              UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getTrashZone(Deck.DeckType.MAIN).getZoneCardList(),
              null, filter.getCardValidator(),
              null, 0, numPicksToRise,
              AbilityConst.ChoiceLogic.BOOLEAN);

          field.getHand().getHandHoverAnimation(source).setLock(true);
          Game.getCurrentGame().getPlayerControl().setPlayerLock(true);
          // Clearing the current picker stops field clicks while the list window owns the input.
          Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);

          window.getConfirmButton().setOnAction(e ->{
            // Confirming with nothing picked acts as cancel. It undoes the hover lock and the
            // player lock; the selected layer was already removed by release().
            if (window.getPickedCount() == 0) {
              OverlayWindow.removeFromFieldOverlay(window);
              field.getHand().getHandHoverAnimation(source).setLock(false);
              Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
              return;
            }

            // Disabling the button stops a second attempt from being sent while the reply is
            // pending.
            window.getConfirmButton().setDisable(true);
            Game.getCurrentGame().getPlayerControl().setPlayerLock(true);

            // Each picked id is followed by "|" and the zone id comes last. Card 57 taking trash
            // cards 10 and 11 into zone position 3 sends "57|10|11|3".
            StringBuilder packetData = new StringBuilder();
            for (Card3D card3D : window.getPickedList()) {
              packetData.append(card3D.getCardIndex().getId()).append("|");
            }

            GameConst.SIGNIZonePosition zonePosition = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(zonePicked.getZoneLocation());
            try {
              int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
              GameSendActionAttempt attempt = new GameSendActionAttempt(
                  "SIGNI",
                  nextOrder,
                  source.getCardIndex().getId() + "|" + packetData + zonePosition.getId()
              );

              //Format RECV:[SELCX,*Game_Order*,!1]
              Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SELCX", pp ->{
                //Handle choice
                if (pp.getDataArgsNum() >= 2 && pp.getDataArgument(0).equals(String.valueOf(nextOrder)) && pp.getDataArgument(1).equals("!1")) {
                  Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELCX");
                  attempt.setReceivedPacketAsSatisfying();
                  // Closes the list window and restores input only after the matching confirmation
                  // arrives.
                  OverlayWindow.removeFromFieldOverlay(window);
                  field.getHand().getHandHoverAnimation(source).setLock(false);
                  Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
                  // The action carries the cached picked indexes together with the zone chosen
                  // earlier.
                  Game.getCurrentGame()
                      .getActionQueue()
                      .addServerAction(nextOrder,
                          new ActionPutOnFieldSIGNI(
                              source.getCardIndex(),
                              new DataTable<>(window.getCachedPickedListCardIndexes()),
                              zonePicked.getZoneLocation(),
                              0
                          )
                      );
                }
              });
              attempt.send();
            }
            catch (UnknownHostException ex) {
              System.err.println(ex.getMessage());
            }
          });

          OverlayWindow.addToFieldOverlay(window);
        });
      }
      //Rise SIGNI that needs to pick cards from field
      else { //Take from field
        // Field path: there is no zone selector. The picked field cards are what the rise SIGNI
        // goes onto.
        CardPicker picker = new CardPicker(0, numPicksToRise);
        OverlayWindowCard window;
        // One border animation per card location. A second candidate at the same location would
        // overwrite the earlier map entry, and the overwritten animation would no longer be
        // stopped through this map.
        Map<GameConst.CardLocation, AnimationBorderIcon> mapAniBorder = new HashMap<>();
        AnimationBorderIcon aniBorder;
        // The filter's exported data is the candidate set. It drives both the highlights and the
        // pick validation below.
        DataTable<CardIndex> data = filter.getExportedData();

        // Highlights every candidate's zone before the empty and zone checks, which is why those
        // early exits stop the animations.
        for (int i = 0; i < data.size(); i++) {
          (aniBorder = new AnimationBorderIcon(data.get(i).getZoneByLocation(), filter.getHintTargetType())).play();
          mapAniBorder.put(data.get(i).getLocation(), aniBorder);
        }

        // With no candidates, stopAll runs on an empty map and only the limit alert is shown.
        if (data.isEmpty()) {
          AnimationBorderIcon.stopAll(mapAniBorder);
          OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LIMIT"));
          return;
        }

        // The zone result is checked here because the plain path's selector never runs on this
        // branch.
        if (resultPlayable == UtilCardPlayableControl.PlayableResult.ZONE_NO_AVAILABLE) {
          AnimationBorderIcon.stopAll(mapAniBorder);
          OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ZONE"));
          return;
        }

        (window = new OverlayWindowCard(
            null,
            LanguageParser.getString("UI_GAME_WINDOW_RISE_DESC"),
            0, numPicksToRise,
            AbilityConst.ChoiceLogic.BOOLEAN
        )
        )
            .setConfirmButtonText(
                LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONFIRM"),
                LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL")
            );

        // Only cards in the exported candidate set can be picked.
        picker.setOnPickValidate(card3D ->data.contains(card3D.getCardIndex()));
        // Colouring is used only when more than one pick is allowed. With numPicksToRise 2, the
        // second pick turns the last picked card's location lime green and every other location
        // grey; removing one of the two picks, which leaves a count of 1, resets all borders to
        // white.
        picker.setOnPickHandled((card3D, wasAdded) ->{
          window.updatePickedCount(picker.getPickedCount());
          if (numPicksToRise > 1) {
            if (picker.getPickedCount() == numPicksToRise) {
              mapAniBorder.forEach((location, aniBorder1) ->{
                aniBorder1.colorize((location == card3D.getCardIndex().getLocation() ? Color.LIMEGREEN : Color.GREY));
              });
            }
            else if (picker.getPickedCount() == numPicksToRise - 1 && !wasAdded) {
              mapAniBorder.forEach((location, aniBorder1) ->{
                aniBorder1.colorize(Color.WHITE);
              });
            }
          }
        });

        // Locks the hand card's hover and marks it as selected while the field picker is active.
        field.getHand().getHandHoverAnimation(source).setLock(true);
        source.getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SELECTED));
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        window.getConfirmButton().setOnAction(e ->{
          // The SIGNI takes the position of the last picked card, so that position must pass the
          // same three checks the zone selector uses: the zone rule, not BLOCK for newly putting a
          // SIGNI, and a payable placement cost. If any check fails, the zone flashes red, an
          // alert is shown and the window stays open for a new choice.
          if (picker.getPickedCount() > 0) {
            Card3D card3D;
            if (!(SIGNIZoneRuleCheck.matchesResult((SIGNIZoneRuleCheck) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame()
                .getPlayerRole()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE), Game.getCurrentGame().getPlayerRole(),
                GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation((card3D = picker.getPickedList().getLast()).getCardIndex().getLocation())
            ) &&
                Game.getCurrentGame()
                    .getGameRules()
                    .getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole())
                    .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD)
                    .check(Game.getCurrentGame()
                            .getPlayerRole(), card3D.getCardIndex(), null,
                        GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(card3D.getCardIndex().getLocation())
                    ) != RuleCheck.RuleCheckState.BLOCK &&
                AbilityCostList.canPayDataCostLists(((AbilityCost) Game.getCurrentGame()
                    .getGameRules()
                    .getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole())
                    .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE)
                    .check(new PlayerRuleCheckData(Game.getCurrentGame().getPlayerRole(),
                        source.getCardIndex(),
                        null,
                        card3D.getCardIndex(),
                        GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(
                            card3D.getCardIndex().getLocation())
                    ))).getSourceCostList().getSourceDataCostLists()

                )
            )) {
              ((FieldZone) card3D.getOwnerZone()).flashZoneMesh(Color.RED);
              OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_PLACE"), Color.RED);
              return;
            }
          }

          // Zero picks means cancel: stop the highlights, drop the picker, close the window and
          // undo the hand and texture marks.
          if (picker.getPickedCount() == 0) {
            AnimationBorderIcon.stopAll(mapAniBorder);
            Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
            OverlayWindow.removeFromFieldOverlay(window);
            field.getHand().getHandHoverAnimation(source).setLock(false);
            source.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
            return;
          }
          else {
            window.getConfirmButton().setDisable(true);
            // Locks the active picker so the picked set cannot change while the reply is pending.
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);
          }
          // Ids are joined by "|" with no trailing separator and no zone id. Card 57 rising on
          // card 20 sends "57|20". The empty value is never used, because this point is reached
          // only with at least one pick.
          StringJoiner packetData = new StringJoiner("|");
          packetData.setEmptyValue("");
          for (Card3D card3D : picker.getPickedList()) {
            packetData.add(String.valueOf(card3D.getCardIndex().getId()));
          }

          source.getOwnerZone().swapWithKnownAlternativeIfAvailable(source);

          try {
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            GameSendActionAttempt attempt = new GameSendActionAttempt(
                "SIGNI",
                nextOrder,
                source.getCardIndex().getId() + "|" + packetData
            );

            //Format RECV:[SELCX,*Game_Order*,!1]
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SELCX", pp ->{
              //Handle choice
              if (pp.getDataArgsNum() >= 2 && pp.getDataArgument(0).equals(String.valueOf(nextOrder)) && pp.getDataArgument(1).equals("!1")) {
                Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELCX");
                attempt.setReceivedPacketAsSatisfying();
                // Once the matching SELCX reply arrives, every highlight and SELECTED layer added
                // by this path is removed, including the layers on each picked card.
                AnimationBorderIcon.stopAll(mapAniBorder);
                OverlayWindow.removeFromFieldOverlay(window);
                field.getHand().getHandHoverAnimation(source).setLock(false);
                source.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                for (Card3D card3D : picker.getPickedList()) {
                  card3D.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                }
                Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
                // Unlike the trash path, no zone location is passed; only the picked card indexes
                // are given.
                ActionPutOnFieldSIGNI action = new ActionPutOnFieldSIGNI(
                    source.getCardIndex(),
                    new DataTable<>(picker.getPickedCardIndexList()),
                    0
                );
                action.setOnActionCompleted(() ->Game.getCurrentGame().getPlayerControl().setCurrentPicker(null));
                Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, action);
              }
            });
            attempt.send();
          }
          catch (UnknownHostException ex) {
            System.err.println(ex.getMessage());
          }
        });

        // The window is shown last, after the picker and the confirm handler are in place.
        OverlayWindow.addToFieldOverlay(window);
      }
    }
  }

  private ControlPutOnFieldSIGNI() {}

  /**
   * Handles the UI required for player to select a SIGNI zone to put a SIGNI on field
   */
  public static class PutOnFieldZoneSelector {
    /**
     * The hand card being placed; its index is used in every rule check and cost check.
     */
    private final Card3D                                   source;
    private final UtilCardPlayableControl.PlayableResult   playableResult;
    /**
     * Zone highlights started by attempt() and stopped on cancel or release().
     */
    private final List<AnimationBorderIcon>                listAniBorder      = new ArrayList<>();
    private       OverlayWindowCard                        window;
    /**
     * Set only when a pick is confirmed. release() reads it, so release() is valid only after the
     * handler has been called.
     */
    private       FieldZone                                zonePicked;

    public PutOnFieldZoneSelector(Card3D source, UtilCardPlayableControl.PlayableResult playableResult) {
      this.source = source;
      this.playableResult = playableResult;
    }

    /**
     * Shows the placeable zones and a window, and calls the handler once the player confirms a
     * single zone. It returns at once, after an alert, if no zone can be used.
     */
    public void attempt(OnZoneSelectedHandler handler) {

      // These two results stop the placement before any highlight is created.
      if (this.playableResult == UtilCardPlayableControl.PlayableResult.ZONE_NO_AVAILABLE) {
        OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ZONE"));
        return;
      }
      if (this.playableResult == UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LIMIT) {
        OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LIMIT"));
        return;
      }

      Game.GamePlayerRole rolePlayer = Game.getCurrentGame().getPlayerRole();
      PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
      AnimationBorderIcon aniBorder;
      // Highlights each empty zone that passes the zone rule, is not BLOCKed for newly putting a
      // SIGNI, and has a payable placement cost for this card. The pick validator below also
      // requires OK rather than just not BLOCK, and an unflipped zone, so a highlighted zone can
      // still be refused when clicked.
      for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
        ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
        if (!ZoneSIGNI.isOccupied(zoneSIGNI) && SIGNIZoneRuleCheck.matchesResult((SIGNIZoneRuleCheck) Game.getCurrentGame()
            .getGameRules()
            .getPlayerRuleChecks(rolePlayer)
            .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE), rolePlayer, zonePosition) &&
            Game.getCurrentGame()
                .getGameRules()
                .getPlayerRuleChecks(rolePlayer)
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD)
                .check(rolePlayer,
                    this.source.getCardIndex(),
                    null, zonePosition
                ) != RuleCheck.RuleCheckState.BLOCK &&
            AbilityCostList.canPayDataCostLists(((AbilityCost) Game.getCurrentGame()
                .getGameRules()
                .getPlayerRuleChecks(rolePlayer)
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE)
                .check(new PlayerRuleCheckData(Game.getCurrentGame().getPlayerRole(),
                    this.source.getCardIndex(),
                    null,
                    this.source.getCardIndex(),
                    zonePosition
                ))).getSourceCostList().getSourceDataCostLists()

            )
        ) {
          (aniBorder = new AnimationBorderIcon(zoneSIGNI, TargetFilter.TargetHint.GENERIC)).play();
          this.listAniBorder.add(aniBorder);
        }
      }

      // Every zone failed a check, so no window is opened.
      if (this.listAniBorder.isEmpty()) {
        OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ZONE"));
        return;
      }

      (this.window = new OverlayWindowCard(
          null,
          LanguageParser.getString("UI_GAME_WINDOW_SIGNI_DESC"),
          0, 1
      )
      )
          .setConfirmButtonText(
              LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONTINUE"),
              LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL")
          );
      // The count is hidden because at most one zone can be picked; whether a pick confirms on its
      // own depends on the user setting.
      this.window.setShowPickedCount(false);
      this.window.setAutoConfirm(Main.getSettings().shouldAutoConfirmSIGNIPlacement());

      field.getHand().getHandHoverAnimation(this.source).setLock(true);
      this.source.getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SELECTED));

      //Initialize ZonePicker to pick a SIGNI Zone to put source SIGNI on field
      ZonePicker picker = new ZonePicker(0, 1);
      picker.setOnPickValidate(zone ->!zone.isFlipped() &&
          GameConst.CardLocation.isSIGNI(zone.getZoneLocation()) &&
          !ZoneSIGNI.isOccupied(zone) &&
          SIGNIZoneRuleCheck.matchesResult((SIGNIZoneRuleCheck) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).getRuleCheck(
              PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE), rolePlayer,
              GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(zone.getZoneLocation())
          ) &&
          Game.getCurrentGame()
              .getGameRules()
              .getPlayerRuleChecks(rolePlayer)
              .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD)
              .check(rolePlayer, this.source.getCardIndex(), null,
                  GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(zone.getZoneLocation())
              ) == RuleCheck.RuleCheckState.OK &&
          AbilityCostList.canPayDataCostLists(((AbilityCost) Game.getCurrentGame()
              .getGameRules()
              .getPlayerRuleChecks(rolePlayer)
              .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE)
              .check(new PlayerRuleCheckData(Game.getCurrentGame().getPlayerRole(),
                  this.source.getCardIndex(),
                  null, this.source.getCardIndex(),
                  GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(zone.getZoneLocation())
              ))).getSourceCostList().getSourceDataCostLists()

          )
      );
      // Keeps the window's count in step with the picker, which the window can use for its confirm
      // state.
      picker.setOnPickHandled((zone, wasAdded) ->this.window.updatePickedCount(picker.getPickedCount()));

      // Makes this picker the one that receives zone clicks.
      Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

      this.window.getConfirmButton().setOnAction(e ->{
        // Cancel restores everything attempt() set, and the handler is never called.
        if (picker.getPickedCount() == 0) {
          AnimationBorderIcon.stopAll(listAniBorder);
          Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
          OverlayWindow.removeFromFieldOverlay(this.window);
          field.getHand().getHandHoverAnimation(this.source).setLock(false);
          this.source.getCardMeshFace()
              .removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
          return;
        }
        else {
          this.window.getConfirmButton().setDisable(true);
          Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);
        }
        // The player stays locked until release() runs, normally when the server confirms in the
        // caller.
        Game.getCurrentGame().getPlayerControl().setPlayerLock(true);

        //Zone chosen by the player
        this.zonePicked = picker.getPickedList().getFirst();
        handler.handle(this.zonePicked);
      });

      OverlayWindow.addToFieldOverlay(this.window);
    }

    /**
     * Release all visual components of the selector
     */
    public void release() {
      // Undoes what attempt() set: highlights, window, hover lock, selected layer and player lock.
      // It also resets the picked zone's mesh colour to white.
      AnimationBorderIcon.stopAll(this.listAniBorder);
      OverlayWindow.removeFromFieldOverlay(this.window);
      UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getHand().getHandHoverAnimation(this.source).setLock(false);
      this.source.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
      this.zonePicked.getZoneMesh().getMaterial().setDiffuseColor(Color.WHITE);
      Game.getCurrentGame().getPlayerControl().setPlayerLock(false);
    }

    /**
     * Callback used by the caller to send the network attempt for the chosen zone.
     */
    @FunctionalInterface
    public interface OnZoneSelectedHandler {
      void handle(FieldZone zonePicked);
    }
  }
}
