/*
 * Lets the local player pick between minPicks and maxPicks cards from one player's deck or trash
 * zone in a card-list window, then sends the picked card ids to the server and records them as
 * this action's result once a matching reply arrives. dispatch first completes with a single null
 * result when nothing may be picked or too few cards qualify. Otherwise it chooses whose zone to
 * list, builds the window, may add a checkbox that toggles a filter flag, and wires the confirm
 * button. Confirming sends a "SEARCH" attempt and redirects "SEARCHX" replies. Only a reply
 * carrying this action's order id completes the action, and for targeted filters it first raises a
 * target event for each pick.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.StringJoiner;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.game.FieldData;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.log.LogEntryTarget;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCardList;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionManualSearchDeck extends GameAction<CardIndex> {
    private final int minPicks;
    private final int maxPicks;
    private final TargetFilter filter;
    private final ConditionHandler<CardIndex> condition;
    private final GamePlayerRole rolePlayer;
    private final CardLocation location;
    /**
     * Stays null unless dispatch creates the checkbox, which is why the confirm handler checks it
     * before disabling it.
     */
    private CheckBox checkBoxIsPlayable;

    public ActionManualSearchDeck(int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<CardIndex> condition, GamePlayerRole rolePlayer, CardLocation location) {
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.filter = filter;
        this.condition = condition;
        this.rolePlayer = rolePlayer;
        this.location = location;
    }

    /**
     * Dispatches the action and handles player input.
     */
    @Override
    protected void dispatch() {
        // With both limits at zero there is nothing to pick, so the result is one null entry and
        // no window is shown.
        if(minPicks == 0 && maxPicks == 0) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        int countValid = filter.getValidTargetsCount();
        // Aborts with an alert and a null result when too few cards qualify, e.g. minPicks 2 with
        // only 1 valid target.
        if(countValid == 0 || countValid < minPicks) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS"),
                    Color.RED,
                    600
            );
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        GamePlayerRole rolePlayerFilter;
        // A flag value of 3 lists the zone of the role given to the constructor. A value of 1
        // lists the local player's zone, but only when that role is the local player. Every other
        // case, including 1 with the opponent's role, lists the opponent's zone.
        if(filter.getHintOwnerFlags() == 3) {
            rolePlayerFilter = rolePlayer;
        } else if(filter.getHintOwnerFlags() == 1 && rolePlayer == Game.getCurrentGame().getPlayerRole()) {
            rolePlayerFilter = Game.getCurrentGame().getPlayerRole();
        } else {
            rolePlayerFilter = GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole());
        }
        // The title joins the search text, an opponent suffix when the searched role is not the
        // local player, and either the deck text or, for both trash locations, the trash
        // description.
        OverlayWindowCardList window = new OverlayWindowCardList(
                LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE")
                        + (rolePlayer == Game.getCurrentGame().getPlayerRole() ? "" : LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE_OP"))
                        + (location != CardLocation.TRASH && location != CardLocation.TRASH_LRIG ? LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE_DECK") : TargetHint.TRASH.getActionDescription())
                ,
                filter.getHintTargetType().getActionDescription(),
                FieldData.getZoneByLocation(rolePlayerFilter, this.location).getZoneCardList(),
                filter.getCardValidator(),
                condition,
                minPicks,
                maxPicks
        );
        // The checkbox appears only when at least one pick is required and bit 1 of the filter
        // flags is set. It starts checked, and each click flips that bit and resets the window so
        // the list is re-evaluated.
        if(minPicks > 0 && (filter.getHintFilterFlags() & 1) != 0) {
            StackPane containerCheckBox = new StackPane();
            containerCheckBox.setAlignment(Pos.CENTER_LEFT);
            containerCheckBox.setPadding(new Insets(0, 0, 0, 5));
            checkBoxIsPlayable = new CheckBox(LanguageParser.getString("UI_GAME_WINDOW_CHECKBOX_PLAYABLE"));
            checkBoxIsPlayable.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
            checkBoxIsPlayable.setTextFill(Color.KHAKI);
            checkBoxIsPlayable.setSelected(true);
            checkBoxIsPlayable.setOnAction(e -> {
                filter.setHintFilterFlags(filter.getHintFilterFlags() ^ 1);
                window.reset();
            });
            containerCheckBox.getChildren().add(checkBoxIsPlayable);
            window.getContentNode().getChildren().add(containerCheckBox);
        }
        // An exact single pick confirms as soon as the card is chosen.
        if(minPicks == 1 && maxPicks == 1) {
            window.setAutoConfirm(true);
        }
        // Disabling the checkbox, window and button first keeps the picks fixed while the reply is
        // pending.
        window.getConfirmButton().setOnAction(e -> {
            if(checkBoxIsPlayable != null) {
                checkBoxIsPlayable.setDisable(true);
            }
            window.setLock(true);
            window.getConfirmButton().setDisable(true);
            StringJoiner packetData = new StringJoiner("|");
            // Ids are joined with "|", e.g. picks 12 and 40 give "12|40". With no picks the packet
            // is "0" and the result gets a null entry.
            if(window.getPickedCount() > 0) {
                for(int i = 0; i < window.getPickedCount(); i++) {
                    packetData.add(String.valueOf(window.getPickedList().get(i).getCardIndex().getId()));
                }
            } else {
                packetData.setEmptyValue(String.valueOf(0));
                getDataTable().add(null);
            }
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("SEARCH", this, packetData.toString());
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SEARCHX", pp -> {
                    // Replies with fewer than two arguments, another order id or a second argument
                    // other than "!1" are ignored, and the redirect stays registered for them.
                    if(pp.getDataArgsNum() >= 2 && pp.getDataArgument(0).equals(String.valueOf(getOrderId())) && pp.getDataArgument(1).equals("!1")) {
                        Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SEARCHX");
                        OverlayWindow.removeFromFieldOverlay(window);
                        for(Card3D card3D : window.getPickedList()) {
                            getDataTable().add(card3D.getCardIndex());
                        }
                        // For each picked entry the sidebar is updated and an EventTarget carrying
                        // its position i out of the total is processed. A log entry is set only
                        // when there is no source cost, and waiting effects are resolved once
                        // after the loop.
                        if(filter.isTargeted()) {
                            if(getDataTable().get() != null) {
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
        // A trash search with no valid cards shows the alert and fires confirm without opening the
        // window, so an empty pick ("0") is sent.
        if((location == CardLocation.TRASH || location == CardLocation.TRASH_LRIG) && window.getTotalValidTargets() == 0) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS"),
                    Color.RED,
                    600
            );
            window.getConfirmButton().fire();
        } else {
            OverlayWindow.addToFieldOverlay(window);
        }
    }
}
