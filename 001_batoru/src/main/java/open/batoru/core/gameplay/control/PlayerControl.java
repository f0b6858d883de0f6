/*
 * Turns the local player's clicks on cards, zones and ener colors, and the phase and retire
 * buttons, into gameplay requests. It checks the phase, the turn, any open cut-in response and the
 * action queue, and opens overlay windows to choose abilities, targets or cards to retire. Each
 * accepted choice is sent as a network attempt, and the matching action is queued locally only
 * when a matching reply arrives. Two fields hold the shared state: currentPicker, which takes
 * every click while it is set, and isPlayerLocked, which blocks new card clicks and phase or
 * retire requests while an attempt waits for its reply. Every request follows the same order:
 * lock, take the next action order from the queue, register the expected action class name,
 * install a reply redirect for the token, then send. The reply handler removes its redirect, marks
 * the attempt satisfied, unlocks, and then either queues the action or shows the invalid timing
 * alert.
 */
package open.batoru.core.gameplay.control;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.paint.Color;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CutInResponse;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAttackPre;
import open.batoru.core.gameplay.actions.ActionEffectActivateAction;
import open.batoru.core.gameplay.actions.ActionEffectEndCutInResponse;
import open.batoru.core.gameplay.actions.ActionManualGrow;
import open.batoru.core.gameplay.actions.ActionManualPutOnFieldResona;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionPutOnFieldARTS;
import open.batoru.core.gameplay.actions.ActionPutOnFieldKey;
import open.batoru.core.gameplay.actions.ActionPutOnFieldPiece;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSpell;
import open.batoru.core.gameplay.actions.ActionRetire;
import open.batoru.core.gameplay.phases.AttackPhasePreDef;
import open.batoru.core.gameplay.phases.Phase;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.EnerColor;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.game.overlay.window.OverlayWindowChoice;
import open.batoru.game.overlay.window.OverlayWindowEffectActivateAction;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * The player's gameplay controlling class.
 */
public class PlayerControl {
    /**
     * When non-null, onCardClicked, onZoneClicked and onEnerColorClicked hand the click to this
     * picker and do nothing else. It changes only through setCurrentPicker, which will not replace
     * one non-null picker with another, so a picker must be cleared with null before the next one
     * is installed.
     */
    private Picker<?> currentPicker;
    /**
     * Set to true just before a network attempt is prepared and back to false inside its reply
     * handler. While true, card clicks without a picker, onManualPhaseNext and onManualRetire all
     * return early. setPlayerLock can also change it from outside this class.
     */
    private boolean isPlayerLocked;

    /**
     * Routes a card click in priority order: an active picker takes it first, then the lock drops
     * it, then the result depends on the current phase and the card's location. Only the player's
     * own cards in a game that is not neutral perspective get past the checks, so clicks on
     * opponent cards or in a neutral view do nothing here.
     */
    public void onCardClicked(Card3D source) {
        if (this.currentPicker != null) {
            this.currentPicker.pick(source);
            return;
        } else if (this.isPlayerLocked) return;

        // Check availability
        CardIndex cardIndex = source.getCardIndex();
        // A card index with no indexed instance has no abilities, LRIG type or rule checks to
        // read, so the click ends here before any of the lookups below.
        if (cardIndex.getIndexedInstance() == null) return;

        // Show card associated effects/abilities if any
        GameConst.CardLocation location = cardIndex.getLocation();
        Phase currentPhase;
        // The current phase is read only inside this branch, because only own cards in a
        // non-neutral game can trigger anything; phases not handled by the switch below fall
        // through with no effect.
        if (CardIndex.isOwnCard(cardIndex) && !Game.getCurrentGame().isNeutralPerspectiveGame()) {
            currentPhase = Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase();
            switch (currentPhase.getId()) {
                // CASE MAIN PHASE ///////////////////////////////////////////////////////////////////////////
                case MAIN -> {
                    // In the main phase the click is ignored if there is no cut-in and it is not
                    // our turn, if a cut-in is open but its source card is ours, if the action
                    // queue is busy, or if the effect processor is not complete. On the opponent's
                    // turn, main phase abilities are therefore reachable only while the opponent's
                    // own cut-in is open.
                    if ((getCurrentCutInResponse() == null && !Game.getCurrentGame().getGameRules().isOwnTurn()) ||
                            (getCurrentCutInResponse() != null && CardIndex.isOwnCard(getCurrentCutInResponse().getSourceCardIndex())) ||
                            Game.getCurrentGame().getActionQueue().isBusy() ||
                            !Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete()) return;

                    // A field card stands for its whole stack, so the abilities shown are those of
                    // the zone's top card even when a card beneath it was clicked. Timing 1 is the
                    // value isTimingInvalid ties to the MAIN phase.
                    if (GameConst.CardLocation.isOnField(location)) {
                        showAvailableActionAbilities(source.getOwnerZone().getTopCard().getCardIndex(), 1);
                    } else if (location == GameConst.CardLocation.TRASH || location == GameConst.CardLocation.ENER) {
                        // Trash and ener clicks list the usable abilities of the whole zone, not
                        // just the clicked card.
                        showAvailableActionAbilities(cardIndex.getZoneByLocation(), 1);
                    } else if (location == GameConst.CardLocation.DECK_LRIG) {
                        // Clicking any card of the LRIG deck opens the list of usable LRIG deck
                        // abilities, whichever card was clicked.
                        showAvailableLRIGDeckAbilities(1);
                    } else if (location == GameConst.CardLocation.HAND) {
                        // Playing from hand also needs our own turn. The gate above lets clicks
                        // through during the opponent's cut-in, so this extra check keeps hand
                        // plays to our turn.
                        if (!Game.getCurrentGame().getGameRules().isOwnTurn()) return;

                        // Own lrig for later checks
                        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                        // The top card of our LRIG zone is read here only for the spell LRIG type
                        // comparison further down.
                        CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();

                        // Check if played card is a signi
                        if (cardIndex.getCardReference().getType().getPrimaryValue() == CardConst.CardType.SIGNI) {
                            // Look for signi effect abilities and play SIGNI (no effect) if none found
                            Optional<OverlayWindowEffectActivateAction> window = showAvailableActionAbilities(cardIndex, 1);
                            // With no abilities the SIGNI is played at once. Otherwise the
                            // window's confirm button is relabelled and rewired, so closing the
                            // window still plays the SIGNI without an effect, while picking an
                            // ability follows the window's own chosen-ability handler.
                            if (window.isEmpty()) {
                                ControlPutOnFieldSIGNI.attempt(source);
                            } else {
                                window.get().getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SIGNI_EFF_CANCEL"));
                                window.get().getConfirmButton().setOnAction(e -> {
                                    // The window is removed before the play attempt starts, so it
                                    // cannot be used again while the SIGNI play is in progress.
                                    OverlayWindow.removeFromFieldOverlay(window.get());
                                    ControlPutOnFieldSIGNI.attempt(source);
                                });
                            }

                        // Check if played card is a spell
                        } else if (cardIndex.getCardReference().getType().getPrimaryValue() == CardConst.CardType.SPELL) {
                            // Check LRIG types of hand spell
                            if (cardIndex.getIndexedInstance().getLRIGType().getPrimaryValue() != CardConst.CardLRIGType.NO_LRIG_LIMIT) {
                                if (!cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexLRIG.getIndexedInstance().getLRIGType())) {
                                    OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"));
                                    return;
                                }
                            }

                            // Gather spell ability if any
                            Optional<SpellAbility> ability = SpellAbility.findSpellAbility(cardIndex);
                            // The spell is offered only when it has a spell ability, its condition
                            // state is anything but BAD (WARN still passes), and the player's
                            // CAN_USE_SPELL rule check does not return BLOCK. Failing any of these
                            // shows the generic spell-use alert at the else branch.
                            if (!ability.isEmpty() && ability.get().getConditionState(cardIndex) != AbilityCondition.ConditionState.BAD &&
                            Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_SPELL).
                                    check(Game.getCurrentGame().getPlayerRole(), cardIndex) != RuleCheck.RuleCheckState.BLOCK) {
                                // Check spell cost
                                if (!AbilityCostList.canPayDataCostLists(ability.get().getCostLists())) {
                                    OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_COST"));
                                    return;
                                }

                                // Confirm usage
                                if (Main.getSettings().shouldAutoConfirmSpellUsage()) {
                                    onManualUseSpell(source);
                                } else {
                                    // The first button of the choice window confirms and the last
                                    // one cancels. Both remove the window, and only the first
                                    // sends the attempt.
                                    OverlayWindowChoice window = new OverlayWindowChoice(LanguageParser.getString("UI_GAME_WINDOW_SPELL_TITLE"), ability.get(), null);
                                    window.setAlias("spell");
                                    window.getButtonsList().getFirst().setOnAction(e -> {
                                        OverlayWindow.removeFromFieldOverlay(window);
                                        onManualUseSpell(source);
                                    });
                                    window.getButtonsList().getLast().setOnAction(e ->
                                            OverlayWindow.removeFromFieldOverlay(window));

                                    OverlayWindow.addToFieldOverlay(window);
                                }
                            } else {
                                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_USE"));
                            }
                        }
                    }
                }

                // CASE ATTACK(pre/def) PHASE ///////////////////////////////////////////////////////////////////////////
                case ATTACK_PRE, ATTACK_DEF -> {
                    // This cast relies on both ATTACK_PRE and ATTACK_DEF being represented by
                    // AttackPhasePreDef. The phase object is kept because its role user, not the
                    // turn owner, decides who may act.
                    AttackPhasePreDef phaseARTS = (AttackPhasePreDef) currentPhase;
                    // The gate matches the main phase one, except that without a cut-in the player
                    // must be the phase's role user rather than the turn player.
                    if ((getCurrentCutInResponse() == null && phaseARTS.getRoleUser() != Game.getCurrentGame().getPlayerRole()) ||
                            (getCurrentCutInResponse() != null && CardIndex.isOwnCard(getCurrentCutInResponse().getSourceCardIndex())) ||
                            Game.getCurrentGame().getActionQueue().isBusy() ||
                            !Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete()) return;

                    // Timing 2 is the value isTimingInvalid ties to ATTACK_PRE and ATTACK_DEF.
                    // Unlike the main phase, hand clicks here only list abilities and never play a
                    // card, and the LRIG trash can also be searched.
                    if (GameConst.CardLocation.isOnField(location) || location == GameConst.CardLocation.HAND) {
                        showAvailableActionAbilities(source.getOwnerZone().getTopCard().getCardIndex(), 2);
                    } else if (location == GameConst.CardLocation.TRASH || location == GameConst.CardLocation.TRASH_LRIG ||
                            location == GameConst.CardLocation.ENER) {
                        showAvailableActionAbilities(cardIndex.getZoneByLocation(), 2);
                    } else if (location == GameConst.CardLocation.DECK_LRIG) {
                        showAvailableLRIGDeckAbilities(2);
                    }
                }

                // CASE ATTACK(SIGNI/LRIG) PHASE
                case ATTACK_SIGNI, ATTACK_LRIG -> {
                    // Declaring an attack needs our own turn, an idle action queue, a card in a
                    // FieldZone and a face-up card. Cut-in state is not checked in this branch.
                    if (!Game.getCurrentGame().getGameRules().isOwnTurn() ||
                            Game.getCurrentGame().getActionQueue().isBusy() ||
                            !(source.getOwnerZone() instanceof FieldZone) ||
                            !source.getCardIndex().isFaceUp()) return;

                    // Get representative card index
                    if (source != source.getOwnerZone().getTopCard()) cardIndex = source.getOwnerZone().getTopCard().getCardIndex();

                    // Check LRIG-SIGNI validity
                    if ((currentPhase.getId() != GameConst.GamePhase.ATTACK_SIGNI || !GameConst.CardLocation.isSIGNI(cardIndex.getLocation())) &&
                    (currentPhase.getId() != GameConst.GamePhase.ATTACK_LRIG || cardIndex.getLocation() != GameConst.CardLocation.LRIG)) return;

                    // Check card and player attack bans/rule-checks
                    if (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK).check(cardIndex) == RuleCheck.RuleCheckState.BLOCK ||
                    Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_ATTACK).
                            check(Game.getCurrentGame().getPlayerRole(), cardIndex) == RuleCheck.RuleCheckState.BLOCK) {
                        OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_ATTACK"));
                        return;
                    }

                    // Check extra attack cost
                    List<AbilityCostList> dataCostListsAttack = ((AbilityCost) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).
                            check(cardIndex)).getSourceCostList().getSourceDataCostLists();
                    if (!AbilityCostList.canPayDataCostLists(dataCostListsAttack)) {
                        OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_ATTACK_COST"));
                        return;
                    }

                    // Check for attack other restrictions(for chosen card)
                    if ((cardIndex.getIndexedInstance().getAttackModifierFlags().getValue() & 0x10) == 0) {
                        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
                            ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                            if (FieldZone.isOccupied(zoneSIGNI)) {
                                CardIndex cardIndexZone = zoneSIGNI.getTopCard().getCardIndex();
                                if ((cardIndexZone.getIndexedInstance().getAttackModifierFlags().getValue() & 0x10) != 0 &&
                                        cardIndexZone.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK).check(cardIndexZone) == RuleCheck.RuleCheckState.OK &&
                                        ((AbilityCost) cardIndexZone.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).
                                                check(cardIndexZone)).getSourceCostList().getSourceDataCostLists().isEmpty()) {
                                    OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_ATTACK_FORCED_OTHER"), Color.RED);
                                    return;
                                }
                            }
                        }
                    }

                    // Prepare for network sync
                    this.isPlayerLocked = true;
                    try {
                        // Prepare the packet receiving
                        int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
                        // The expected action class name is registered for this order before the
                        // attempt is sent, so it is already set when the reply arrives.
                        Game.getCurrentGame().getActionQueue().prepareNextActionClassName(nextOrder, "ActionAttackPre");
                        GameSendActionAttempt attempt = new GameSendActionAttempt("ATK", nextOrder, String.valueOf(cardIndex.getId()));
                        // Replies come back under the token ATKX, and this handler stays installed
                        // until a reply passes the check below.
                        Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("ATKX", packet -> {
                            // Check packet as valid or invalid card use attempt
                            if (!(packet.getDataArgument(0).equals("!4") || packet.getDataArgument(0).equals(String.valueOf(nextOrder))) ||
                                    (packet.getDataArgsNum() > 1 && !packet.getDataArgument(1).equals("!1"))) return;

                            // Close redirection
                            Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("ATKX");
                            attempt.setReceivedPacketAsSatisfying();
                            this.isPlayerLocked = false;

                            // Perform card play locally
                            if (!packet.getDataArgument(0).equals("!4")) {
                                // The attacker is read again as the zone's current top card when
                                // the reply arrives, while the cost lists are the ones computed at
                                // click time.
                                Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, new ActionAttackPre(source.getOwnerZone().getTopCard().getCardIndex(), dataCostListsAttack));
                            } else {
                                showInvalidTimingAlert("Attack");
                            }
                        });

                        // Send card play attempt
                        attempt.send();
                    } catch (UnknownHostException ex) {
                        // Only the message is logged here; no attempt was sent.
                        System.err.println(ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Zone clicks matter only while a picker is active; otherwise they are ignored.
     */
    public void onZoneClicked(FieldZone source) {
        if (this.currentPicker != null) this.currentPicker.pick(source);
    }

    /**
     * Ener color clicks, like zone clicks, only feed an active picker.
     */
    public void onEnerColorClicked(EnerColor source) {
        if (this.currentPicker != null) this.currentPicker.pick(source);
    }

    /**
     * Performs the handling of choice event from picked spell card
     * and player's spell card manual usage.
     *
     * @param source The Card3D instance representing the spell to be used.
     */
    private void onManualUseSpell(Card3D source) {
        // Prepare for network sync
        this.isPlayerLocked = true;
        // Runs before the card id below is read for the packet.
        source.getOwnerZone().swapWithKnownAlternativeIfAvailable(source);
        try {
            // Prepare the packet receiving
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            Game.getCurrentGame().getActionQueue().prepareNextActionClassName(nextOrder, "ActionPutOnFieldSpell");
            // The packet data is the card index id alone, sent under the SPELL token with the
            // reply expected under SPELLX.
            GameSendActionAttempt attempt = new GameSendActionAttempt("SPELL", nextOrder, String.valueOf(source.getCardIndex().getId()));
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SPELLX", packet -> {
                // Check packet as valid or invalid card use attempt
                if (!(packet.getDataArgument(0).equals("!4") || packet.getDataArgument(0).equals(String.valueOf(nextOrder)))
                        || (packet.getDataArgsNum() > 1 && !packet.getDataArgument(1).equals("!1"))) return;

                // Close redirection
                Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SPELLX");
                attempt.setReceivedPacketAsSatisfying();
                this.isPlayerLocked = false;

                // Perform action locally
                if (!packet.getDataArgument(0).equals("!4")) {
                    // The spell action is built from source's card index as read when the reply
                    // arrives.
                    Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, new ActionPutOnFieldSpell(source.getCardIndex()));
                } else {
                    showInvalidTimingAlert("Use spell");
                }
            });

            // Send card play attempt
            attempt.send();
        } catch (UnknownHostException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Overload for a single card. An open cut-in whose source is ours shows nothing and returns
     * empty; any other open cut-in switches the timing to 4, which isTimingInvalid checks only
     * against the general conditions.
     */
    private Optional<OverlayWindowEffectActivateAction> showAvailableActionAbilities(CardIndex cardIndex, int useTiming) {
        // Update use timing in case of cut-in response
        if (getCurrentCutInResponse() != null) {
            if (CardIndex.isOwnCard(getCurrentCutInResponse().getSourceCardIndex())) return Optional.empty();
            else useTiming = 4;
        }

        // Show data
        return showAvailableActionAbilities(UtilAbilityAvailableControl.getAvailableActionAbilities(useTiming, cardIndex), useTiming);
    }

    /**
     * Zone overload with the same cut-in rule. It returns nothing because its callers never rewire
     * the window.
     */
    private void showAvailableActionAbilities(Zone zone, int useTiming) {
        // Update use timing in case of cut-in response
        if (getCurrentCutInResponse() != null) {
            if (CardIndex.isOwnCard(getCurrentCutInResponse().getSourceCardIndex())) {
                return;
            }
            else useTiming = 4;
        }

        // Show data
        showAvailableActionAbilities(UtilAbilityAvailableControl.getAvailableActionAbilities(useTiming, zone), useTiming);
    }

    /**
     * Builds the ability choice window from the given list and returns it, so the hand SIGNI path
     * can rewire its confirm button. An empty list creates no window and returns empty.
     */
    private Optional<OverlayWindowEffectActivateAction> showAvailableActionAbilities(List<Ability> cacheActionAbilities, int useTiming) {
        if (!cacheActionAbilities.isEmpty()) {
            // Show choices
            OverlayWindowEffectActivateAction window = new OverlayWindowEffectActivateAction(cacheActionAbilities);
            window.setAlias("action");
            OverlayWindow.addToFieldOverlay(window);
            // By default the confirm button only closes the window.
            window.getConfirmButton().setOnAction(e -> OverlayWindow.removeFromFieldOverlay(window));
            // arrayId is an index into the same list the window was built from, so that list must
            // not change while the window is open.
            window.setOnAbilityChosen(arrayId -> {
                // Re-check use timing
                if (isTimingInvalid(useTiming)) {
                    OverlayWindow.removeFromFieldOverlay(window);
                    return;
                }

                Ability ability = cacheActionAbilities.get(arrayId);

                // Wait for player confirmation
                if (Main.getSettings().shouldAutoConfirmActionActivation() ||
                ability.getConditionState(ability.getSourceCardIndex()) == AbilityCondition.ConditionState.WARN) {
                    onManualActivateAction(window, ability);
                } else {
                    // The ability list is removed while the confirm dialog is shown. Cancel
                    // unlocks it and adds it back so the player can choose again; confirm sends
                    // the chosen ability with the original window, which the reply handler closes.
                    OverlayWindow.removeFromFieldOverlay(window);
                    OverlayWindowChoice windowConfirm = new OverlayWindowChoice(LanguageParser.getString("UI_GAME_WINDOW_ACTION_TITLE"), ability, null);
                    windowConfirm.setAlias("action_confirm");
                    windowConfirm.getButtonsList().getFirst().setOnAction(e -> {
                        OverlayWindow.removeFromFieldOverlay(windowConfirm);
                        onManualActivateAction(window, ability);
                    });
                    windowConfirm.getButtonsList().getLast().setOnAction(e -> {
                        OverlayWindow.removeFromFieldOverlay(windowConfirm);
                        window.setLock(false);
                        OverlayWindow.addToFieldOverlay(window);
                    });
                    OverlayWindow.addToFieldOverlay(windowConfirm);
                }
            });

            return Optional.of(window);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Locks the ability window and disables its confirm button so nothing else can be picked while
     * waiting. The data is source card id and ability id joined by "|"; for example, card 12 with
     * ability 3 sends "12|3". The window is removed on any accepted reply, valid or "!4".
     */
    private void onManualActivateAction(OverlayWindowEffectActivateAction window, Ability ability) {
        // Prepare for network sync
        window.setLock(true);
        window.getConfirmButton().setDisable(true);
        this.isPlayerLocked = true;
        try {
            // Prepare the packet receiving
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            Game.getCurrentGame().getActionQueue().prepareNextActionClassName(nextOrder, "ActionEffectActivateAction");
            GameSendActionAttempt attempt = new GameSendActionAttempt("ACT", nextOrder, ability.getSourceCardId() + "|" + ability.getAbilityId());
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("ACTX", packet -> {
                // Check packet as valid or invalid card use attempt
                if (!(packet.getDataArgument(0).equals("!4") || packet.getDataArgument(0).equals(String.valueOf(nextOrder)))
                        || (packet.getDataArgsNum() > 1 && !packet.getDataArgument(1).equals("!1"))) return;

                // Close redirection
                Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("ACTX");
                attempt.setReceivedPacketAsSatisfying();
                OverlayWindow.removeFromFieldOverlay(window);
                this.isPlayerLocked = false;

                // Perform action locally
                if (!packet.getDataArgument(0).equals("!4")) {
                    Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, new ActionEffectActivateAction(ability.getSourceCardIndex(), ability.getAbilityId()));
                } else {
                    showInvalidTimingAlert("Activate action");
                }
            });

            // Send card play attempt
            attempt.send();
        } catch (UnknownHostException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * The same cut-in rule as above applies. Abilities come from the LRIG deck as a whole rather
     * than from one card, and the window gets its own alias.
     */
    private void showAvailableLRIGDeckAbilities(int useTiming) {
        // Update use timing in case of cut-in response
        if (getCurrentCutInResponse() != null) {
            if (CardIndex.isOwnCard(getCurrentCutInResponse().getSourceCardIndex())) return;
            else useTiming = 4;
        }

        List<Ability> cacheLRIGDeckAbilities = UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(useTiming);
        if (!cacheLRIGDeckAbilities.isEmpty()) {
            // Show choices
            OverlayWindowEffectActivateAction window = new OverlayWindowEffectActivateAction(cacheLRIGDeckAbilities);
            window.setAlias("action_lrig");
            OverlayWindow.addToFieldOverlay(window);
            window.getConfirmButton().setOnAction(e -> OverlayWindow.removeFromFieldOverlay(window));
            // useTiming may have been reassigned above, so it is copied into an effectively final
            // local that the lambda can capture.
            int refUseTiming = useTiming;
            window.setOnAbilityChosen(arrayId -> {
                // Re-check use timing
                if (isTimingInvalid(refUseTiming)) {
                    OverlayWindow.removeFromFieldOverlay(window);
                    return;
                }

                // The chosen ability's source card decides which of three routes follows: confirm
                // dialog, assist grow target pick, or direct send.
                Ability ability = cacheLRIGDeckAbilities.get(arrayId);
                CardIndex cardIndex = ability.getSourceCardIndex();
                boolean isAssistLRIG = cardIndex.getCardReference().getType().getPrimaryValue() == CardConst.CardType.LRIG_ASSIST;

                // Confirm choice in case of non-assist card usage
                if (!isAssistLRIG && !Main.getSettings().shouldAutoConfirmUseFromLRIGDeck() &&
                ability.getConditionState(cardIndex) != AbilityCondition.ConditionState.WARN) {
                    OverlayWindow.removeFromFieldOverlay(window);
                    OverlayWindowChoice windowConfirm = new OverlayWindowChoice(LanguageParser.getString("UI_GAME_WINDOW_LRIG_TITLE"), ability, null);
                    windowConfirm.setAlias("action_lrig_confirm");
                    windowConfirm.getButtonsList().getFirst().setOnAction(e -> {
                        OverlayWindow.removeFromFieldOverlay(windowConfirm);
                        onManualUseCardFromLRIGDeck(window, ability);
                    });
                    windowConfirm.getButtonsList().getLast().setOnAction(e -> {
                        OverlayWindow.removeFromFieldOverlay(windowConfirm);
                        window.setLock(false);
                        OverlayWindow.addToFieldOverlay(window);
                    });
                    OverlayWindow.addToFieldOverlay(windowConfirm);
                } else if (isAssistLRIG && cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_IGNORE_GROW_LRIG_TYPE).
                            check(cardIndex) != RuleCheck.RuleCheckState.BLOCK) {
                    OverlayWindow.removeFromFieldOverlay(window);
                    // Show assist grow choice window
                    OverlayWindowCard windowChoiceLRIG = new OverlayWindowCard(
                            LanguageParser.getString("UI_GAME_WINDOW_GROW_TITLE"),
                            LanguageParser.getString("UI_GAME_WINDOW_GROW_DESC_CHOICE"),
                            0,
                            1
                    );
                    windowChoiceLRIG.setAlias("grow");
                    windowChoiceLRIG.setConfirmButtonText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONFIRM"), LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL"));
                    windowChoiceLRIG.setShowPickedCount(false);
                    windowChoiceLRIG.setAutoConfirm(true);

                    PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                    List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
                    List<Card3D> listValidTargets = new ArrayList<>();
                    // Add available field assist-zone LRIG(left)
                    if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()) && cardIndex.getIndexedInstance().getLevel().getValue() == field.getLRIGAssistZoneLeft().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue() + 1) {
                        AnimationBorderIcon aniBorder = new AnimationBorderIcon(field.getLRIGAssistZoneLeft(), TargetFilter.TargetHint.GENERIC);
                        aniBorder.play();
                        listAniBorder.add(aniBorder);
                        listValidTargets.add(field.getLRIGAssistZoneLeft().getTopCard());
                    }
                    // Add available field assist-zone LRIG(right)
                    if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()) && cardIndex.getIndexedInstance().getLevel().getValue() == field.getLRIGAssistZoneRight().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue() + 1) {
                        AnimationBorderIcon aniBorder = new AnimationBorderIcon(field.getLRIGAssistZoneRight(), TargetFilter.TargetHint.GENERIC);
                        aniBorder.play();
                        listAniBorder.add(aniBorder);
                        listValidTargets.add(field.getLRIGAssistZoneRight().getTopCard());
                    }
                    // LRIG picker
                    CardPicker picker = new CardPicker(0, 1, listAniBorder);
                    picker.setOnPickValidate(listValidTargets::contains);
                    picker.setOnPickHandled((card3D, wasAdded) -> windowChoiceLRIG.updatePickedCount(picker.getPickedCount(), picker));
                    // If another picker is still set, this call leaves that one in place.
                    setCurrentPicker(picker);
                    // The picker and border animations are cleared before anything else, so later
                    // clicks go back to normal card handling.
                    windowChoiceLRIG.getConfirmButton().setOnAction(e -> {
                        setCurrentPicker(null);
                        AnimationBorderIcon.stopAll(listAniBorder);
                        OverlayWindow.removeFromFieldOverlay(windowChoiceLRIG);
                        if (picker.getPickedCount() == 0) {
                            window.setLock(false);
                            OverlayWindow.addToFieldOverlay(window);
                        } else {
                            Card3D card3D = picker.getPickedList().getFirst();
                            // The selected highlight is removed from the picked card by hand
                            // because the picker has already been cleared.
                            card3D.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                            onManualUseCardFromLRIGDeck(window, ability, card3D);
                        }
                    });

                    OverlayWindow.addToFieldOverlay(windowChoiceLRIG);
                } else {
                    onManualUseCardFromLRIGDeck(window, ability);
                }
            });
        }
    }

    /**
     * Used when no extra card was picked; the grow target is then found by LRIG type when the
     * reply arrives.
     */
    private void onManualUseCardFromLRIGDeck(OverlayWindowEffectActivateAction window, Ability ability) {
        onManualUseCardFromLRIGDeck(window, ability, null);
    }

    /**
     * The data is the source card id, plus "|" and the picked card id when there is one; for
     * example, 7 with a picked card 15 sends "7|15", and 7 alone sends "7".
     */
    private void onManualUseCardFromLRIGDeck(OverlayWindowEffectActivateAction window, Ability ability, Card3D chosenCardExtra) {
        // Prepare for network sync
        window.setLock(true);
        window.getConfirmButton().setDisable(true);
        this.isPlayerLocked = true;
        try {
            // Prepare the packet receiving
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            Game.getCurrentGame().getActionQueue().prepareNextActionClassName(nextOrder, "ActionPutOnFieldFromLRIGDeck");
            String data = String.valueOf(ability.getSourceCardId());
            if (chosenCardExtra != null) {
                data += "|" + chosenCardExtra.getCardIndex().getId();
            }
            GameSendActionAttempt attempt = new GameSendActionAttempt("ACTLRIG", nextOrder, data);
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("ACTLRIGX", packet -> {
                // Check packet as valid or invalid card use attempt
                if (!(packet.getDataArgument(0).equals("!4") || packet.getDataArgument(0).equals(String.valueOf(nextOrder)))
                        || (packet.getDataArgsNum() > 1 && !packet.getDataArgument(1).equals("!1"))) return;

                // Close redirection
                Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("ACTLRIGX");
                attempt.setReceivedPacketAsSatisfying();
                OverlayWindow.removeFromFieldOverlay(window);

                // Perform action locally
                if (!packet.getDataArgument(0).equals("!4")) {
                    // The queued action depends on the source card's type; types not listed reach
                    // default and queue nothing.
                    CardConst.CardType cardType = ability.getSourceCardIndex().getCardReference().getType().getPrimaryValue();
                    GameAction<?> action = null;
                    switch (cardType) {
                        case SPELL -> action = new ActionPutOnFieldSpell(ability.getSourceCardIndex());
                        case ARTS -> action = new ActionPutOnFieldARTS(ability.getSourceCardIndex());
                        case KEY -> action = new ActionPutOnFieldKey(ability.getSourceCardIndex());
                        case PIECE -> action = new ActionPutOnFieldPiece(ability.getSourceCardIndex());
                        case RESONA -> action = new ActionManualPutOnFieldResona(ability.getSourceCardIndex());
                        case LRIG_ASSIST -> {
                            // Check for current assist-LRIG match
                            CardIndex cardIndexCurrentAssistLRIG = null;
                            // With no picked card, the grow target is the first assist zone,
                            // checked left before right, whose top card's LRIG type matches the
                            // source card. If neither matches, break leaves action null and
                            // nothing is queued.
                            if (chosenCardExtra == null) {
                                PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                                // Check left field assist-zone LRIG
                                if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft())) {
                                    CardIndex cardIndexLRIGAssistLeft = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();
                                    if (ability.getSourceCardIndex().getIndexedInstance().getLRIGType().matches(cardIndexLRIGAssistLeft.getIndexedInstance().getLRIGType())) {
                                        cardIndexCurrentAssistLRIG = cardIndexLRIGAssistLeft;
                                    }
                                }
                                // Check right field assist-zone LRIG
                                if (cardIndexCurrentAssistLRIG == null && FieldZone.isOccupied(field.getLRIGAssistZoneRight())) {
                                    CardIndex cardIndexLRIGAssistRight = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();
                                    if (ability.getSourceCardIndex().getIndexedInstance().getLRIGType().matches(cardIndexLRIGAssistRight.getIndexedInstance().getLRIGType())) {
                                        cardIndexCurrentAssistLRIG = cardIndexLRIGAssistRight;
                                    }
                                }
                                if (cardIndexCurrentAssistLRIG == null) break;
                            } else {
                                cardIndexCurrentAssistLRIG = chosenCardExtra.getCardIndex();
                            }

                            // The last argument records whether the target was picked by the
                            // player.
                            action = new ActionManualGrow(cardIndexCurrentAssistLRIG, ability.getSourceCardIndex().getSourceCard3D(), chosenCardExtra != null);
                        }
                        default -> {}
                    }

                    if (action != null)
                        Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, action);
                } else {
                    showInvalidTimingAlert("Use card from LRIG deck");
                }

                // Unlike the other handlers, this one unlocks the player only after the action is
                // queued or the alert is closed.
                this.isPlayerLocked = false;
            });

            // Send card play attempt
            attempt.send();
        } catch (UnknownHostException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Checks invalid states for usage timing of effects/abilities/data
     * with no regard to effect-specific restrictions.
     *
     * @param useTiming The required timing to be checked validity of.
     * @return true if invalid timing or false otherwise.
     */
    private boolean isTimingInvalid(int useTiming) {
        // Timing 1 fails outside MAIN or, with no cut-in, on the opponent's turn. Timing 2 fails
        // outside ATTACK_PRE and ATTACK_DEF. Timing 4 fails only on the shared conditions: our own
        // cut-in, a busy queue or an incomplete effect processor. For example, timing 2 checked
        // during MAIN returns true.
        return (getCurrentCutInResponse() == null && useTiming == 1 && !Game.getCurrentGame().getGameRules().isOwnTurn()) ||
        (getCurrentCutInResponse() != null && CardIndex.isOwnCard(getCurrentCutInResponse().getSourceCardIndex())) ||
                Game.getCurrentGame().getActionQueue().isBusy() ||
        !Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete() ||
                (useTiming == 1 && Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() != GameConst.GamePhase.MAIN) ||
        (useTiming == 2 && Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() != GameConst.GamePhase.ATTACK_PRE &&
                Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() != GameConst.GamePhase.ATTACK_DEF);
    }

    /**
     * Serves two purposes: with an open cut-in it sends ENDCUT to end that response, otherwise it
     * sends PASS to advance the phase. A locked player or an active picker blocks both.
     */
    public void onManualPhaseNext() {
        // Check availability and ending of cut-in response
        if (this.isPlayerLocked || this.currentPicker != null) return;
        if (getCurrentCutInResponse() != null) {
            // Check player role
            if (CardIndex.isOwnCard(getCurrentCutInResponse().getSourceCardIndex())) {
                // A cut-in from our own card can be ended here only when the game has a fake
                // receiver; otherwise only the opponent's cut-in may be ended.
                if (Game.getCurrentGame().getFakeReceiver() == null)
                    return; // End current cut-in only for opponent's abilities
            }

            this.isPlayerLocked = true;
            try {
                // Prepare the packet receiving
                int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
                Game.getCurrentGame().getActionQueue().prepareNextActionClassName(nextOrder, "ActionEffectEndCutInResponse");
                GameSendActionAttempt attempt = new GameSendActionAttempt("ENDCUT", nextOrder, "");
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("ENDCUTX", packet -> {
                    // Check packet as valid or invalid card use attempt
                    if (!(packet.getDataArgument(0).equals("!4") || packet.getDataArgument(0).equals(String.valueOf(nextOrder)))
                            || (packet.getDataArgsNum() > 1 && !packet.getDataArgument(1).equals("!1"))) return;

                    // Close redirection
                    Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("ENDCUTX");
                    attempt.setReceivedPacketAsSatisfying();
                    // If something else has already cleared the lock, the reply is still
                    // acknowledged and the redirect removed, but no action is queued.
                    if (!this.isPlayerLocked) return;
                    this.isPlayerLocked = false;

                    // Perform next phase locally
                    if (!packet.getDataArgument(0).equals("!4")) {
                        Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, new ActionEffectEndCutInResponse());
                    } else {
                        showInvalidTimingAlert("End cut-in response");
                    }
                });

                // Send card play attempt
                attempt.send();
            } catch (UnknownHostException ex) {
                System.err.println(ex.getMessage());
            }

            return;
        } else if (Game.getCurrentGame().getActionQueue().isBusy()) {
            return;
        }

        // Check availability(by turn and phases(attack-pre not visible))
        Phase currentPhase = Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase();
        // Outside ATTACK_PRE and ATTACK_DEF it must be our own turn; inside them, the else branch
        // requires us to be the phase's role user.
        if (currentPhase.getId() != GameConst.GamePhase.ATTACK_PRE &&
                currentPhase.getId() != GameConst.GamePhase.ATTACK_DEF) {
            if (!Game.getCurrentGame().getGameRules().isOwnTurn()) return;

            // Check for attack bans and blocks
            if (currentPhase.getId() == GameConst.GamePhase.ATTACK_SIGNI) {
                // Check others SIGNI in the field
                PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
                for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
                    ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                    if (FieldZone.isOccupied(zoneSIGNI)) {
                        CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                        if ((cardIndex.getIndexedInstance().getAttackModifierFlags().getValue() & 0x10) != 0 &&
                                cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK).check(cardIndex) == RuleCheck.RuleCheckState.OK &&
                                Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_ATTACK).
                                        check(Game.getCurrentGame().getPlayerRole(), cardIndex) == RuleCheck.RuleCheckState.OK &&
                                ((AbilityCost) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).
                                        check(cardIndex)).getSourceCostList().getSourceDataCostLists().isEmpty()) {
                            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_ATTACK_FORCED"), Color.RED);
                            return;
                        }
                    }
                }
            }
        } else if (((AttackPhasePreDef) currentPhase).getRoleUser() != Game.getCurrentGame().getPlayerRole()) {
            return;
        }

        // Send end phase request
        this.isPlayerLocked = true;
        try {
            // Prepare the packet receiving
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            Game.getCurrentGame().getActionQueue().prepareNextActionClassName(nextOrder, "ActionPhaseAdvanceEnd");
            GameSendActionAttempt attempt = new GameSendActionAttempt("PASS", nextOrder, "");
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("PASSX", packet -> {
                // Check packet as valid or invalid card use attempt
                if (!(packet.getDataArgument(0).equals("!4") || packet.getDataArgument(0).equals(String.valueOf(nextOrder)))
                        || (packet.getDataArgsNum() > 1 && !packet.getDataArgument(1).equals("!1"))) return;

                // Close redirection
                Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("PASSX");
                attempt.setReceivedPacketAsSatisfying();
                // The same late-reply guard as for ENDCUT: a reply that arrives after the lock was
                // cleared elsewhere queues no phase advance.
                if (!this.isPlayerLocked) return;
                this.isPlayerLocked = false;

                // Perform next phase locally
                if (!packet.getDataArgument(0).equals("!4")) {
                    Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, new ActionPhaseAdvanceEnd());
                } else {
                    showInvalidTimingAlert("Advance phase");
                }
            });

            // Send card play attempt
            attempt.send();
        } catch (UnknownHostException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Retire is allowed only when unlocked with no picker, the queue idle, no cut-in, our own
     * turn, retire not yet used, and the MAIN phase.
     */
    public void onManualRetire() {
        // Check availability
        if (this.isPlayerLocked || this.currentPicker != null ||
                Game.getCurrentGame().getActionQueue().isBusy() || getCurrentCutInResponse() != null ||
                !Game.getCurrentGame().getGameRules().isOwnTurn() ||
                Game.getCurrentGame().getGameRules().wasRetireUsed() ||
                Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() !=
                        GameConst.GamePhase.MAIN) return;

        // Mark SIGNI zones available for retiring
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
            ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            // Trash borders are drawn on each occupied SIGNI zone whose top card is not RESONA
            // type. If there is no such zone, an alert is shown and no window opens.
            if (FieldZone.isOccupied(zoneSIGNI) && !zoneSIGNI.getTopCard().getCardIndex().getCardReference().getType().matches(CardConst.CardType.RESONA)) {
                AnimationBorderIcon aniBorder = new AnimationBorderIcon(zoneSIGNI, TargetFilter.TargetHint.TRASH);
                aniBorder.play();
                listAniBorder.add(aniBorder);
            }
        }

        if (listAniBorder.isEmpty()) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_RETIRE_ZONE"));
            return;
        }

        // Show choice window
        OverlayWindowCard window = new OverlayWindowCard(
                LanguageParser.getString("UI_GAME_WINDOW_RETIRE_TITLE"),
                LanguageParser.getString("UI_GAME_WINDOW_RETIRE_DESC"),
                0,
                3
        );
        window.setConfirmButtonText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONFIRM"), LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL"));
        // Card picker
        CardPicker picker = new CardPicker(0, 3);
        picker.setOnPickValidate((card3D) -> GameConst.CardLocation.isSIGNI(card3D.getCardIndex().getLocation()) &&
                card3D.getCardIndex().getUnderType().getFlagsUnderCategory() != 4 &&
                CardIndex.isOwnCard(card3D.getCardIndex()) &&
                card3D.getOwnerZone().getTopCard() == card3D &&
                !card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(null, CardConst.CardType.RESONA));
        picker.setOnPickHandled((card3D, wasAdded) -> window.updatePickedCount(picker.getPickedCount()));
        setCurrentPicker(picker);
        // Confirming with zero picks acts as cancel: it clears the borders, the picker and the
        // window, and sends nothing.
        window.getConfirmButton().setOnAction(e -> {
            // Check retire amount to cancel in case of zero
            if (picker.getPickedCount() == 0) {
                AnimationBorderIcon.stopAll(listAniBorder);
                setCurrentPicker(null);
                OverlayWindow.removeFromFieldOverlay(window);
                return;
            }

            // Prepare card ids string for the packet
            currentPicker.setLock(true);
            window.getConfirmButton().setDisable(true);
            // Picked ids are joined with "|"; for example, ids 4 and 9 give "4|9". Zero picks
            // returned earlier, so the empty value is never sent from here.
            StringJoiner packetData = new StringJoiner("|");
            packetData.setEmptyValue("");
            for (Card3D card3D : picker.getPickedList()) packetData.add(String.valueOf(card3D.getCardIndex().getId()));

            // Prepare for network sync
            this.isPlayerLocked = true;
            try {
                // Prepare the packet receiving
                int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
                Game.getCurrentGame().getActionQueue().prepareNextActionClassName(nextOrder, "ActionRetire");
                GameSendActionAttempt attempt = new GameSendActionAttempt("RET", nextOrder, packetData.toString());
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("RETX", packet -> {
                    // Check packet as valid or invalid card use attempt
                    if (!(packet.getDataArgument(0).equals("!4") || packet.getDataArgument(0).equals(String.valueOf(nextOrder)))
                            || (packet.getDataArgsNum() > 1 && !packet.getDataArgument(1).equals("!1"))) return;

                    // Close redirection
                    Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("RETX");
                    attempt.setReceivedPacketAsSatisfying();
                    AnimationBorderIcon.stopAll(listAniBorder);
                    // Borders, picker and window are cleared for both accepted and "!4" replies
                    // before the result is handled.
                    setCurrentPicker(null);
                    OverlayWindow.removeFromFieldOverlay(window);
                    this.isPlayerLocked = false;

                    // Perform action locally
                    if (picker.getPickedCount() > 0) {
                        CardIndex[] listCardIndexes = new CardIndex[picker.getPickedCount()];
                        for (int i = 0; i < picker.getPickedCount(); i++) {
                            Card3D pickedCard = picker.getPickedList().get(i);
                            pickedCard.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                            listCardIndexes[i] = pickedCard.getCardIndex();
                        }

                        if (!packet.getDataArgument(0).equals("!4")) {
                            // The used flag is checked again and set before queuing, so a second
                            // accepted reply in the same turn queues no second ActionRetire.
                            if (!Game.getCurrentGame().getGameRules().wasRetireUsed()) {
                                Game.getCurrentGame().getGameRules().setRetireAsUsed();
                                Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, new ActionRetire(listCardIndexes));
                            }
                        } else {
                            showInvalidTimingAlert("Retire");
                        }
                    }
                });

                // Send card play attempt
                attempt.send();
            } catch (UnknownHostException ex) {
                System.err.println(ex.getMessage());
            }

        });

        OverlayWindow.addToFieldOverlay(window);
    }

    /**
     * A non-null picker is refused while another is active, but null always clears the current
     * one.
     */
    public void setCurrentPicker(Picker<?> picker) {
        // Aborting to not override an active picker without having the currently active one removed(set as null) by the user
        if (picker != null && this.currentPicker != null) return;
        this.currentPicker = picker;
        // Handle fake-receiver picker processing
        if (this.currentPicker != null && Game.getCurrentGame().getFakeReceiver() != null)
            Game.getCurrentGame().getFakeReceiver().processPicker(this.currentPicker);
    }

    public Picker<?> getCurrentPicker() {
        return this.currentPicker;
    }

    /**
     * Lets code outside this class set or clear the same lock that the reply handlers clear.
     */
    public void setPlayerLock(boolean lock) {
        this.isPlayerLocked = lock;
    }

    /**
     * showAndWait blocks until the player closes the warning; the header joins the localized
     * timing text and the action name with " - ".
     */
    public void showInvalidTimingAlert(String actionText) {
        Alert alert = new Alert(Alert.AlertType.WARNING, LanguageParser.getString("UI_ALERT_TIMING"), new ButtonType[0]);
        alert.setHeaderText(LanguageParser.getString("UI_ALERT_TIMING_HEADER") + " - " + actionText);
        alert.showAndWait();
    }

    private static CutInResponse getCurrentCutInResponse() {
        // Null means no cut-in response is open, which every gate in this class treats as the
        // normal, non cut-in case.
        return Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse();
    }

    /**
     * Checks if using an overlay window is allowed for the player(mainly
     * used to prevent accessing other player's some gameplay windows).
     *
     * @param rolePlayer The role of the player to be checked for permission to
     *                   use a window.
     * @return true if allowed or false otherwise.
     */
    public static boolean isChoosingPlayer(Game.GamePlayerRole rolePlayer) {
        // In a neutral perspective game this is false for every role.
        return Game.getCurrentGame().getPlayerRole() == rolePlayer && !Game.getCurrentGame().isNeutralPerspectiveGame();
    }
}
