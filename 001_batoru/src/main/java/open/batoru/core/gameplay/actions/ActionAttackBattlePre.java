/*
 * Turns an attacking SIGNI's allowed target positions into battles or damage. For each allowed
 * position holding a face-up opposing card, battle abilities are queued from both sides and the
 * card is collected. The opposite position is the exception: when it is allowed but empty, face
 * down, or skipped by attack modifier flag 2, the attack deals damage. After those abilities and
 * the rule processing resolve, one ActionAttackBattle is queued per collected card, along with the
 * damage if any. The attack's end, which clears the attacking flag and fires post-attack triggers,
 * is then hooked onto the damage action or onto the last battle, or called at once.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventAttackBattle;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.ui.UI;

public class ActionAttackBattlePre extends GameAction<CardIndex> {
    private final CardIndex cardIndex;
    private final SIGNIZoneRuleCheck.SIGNIZonePositionGroup groupAtkTargets;
    private final EventAttack eventAttack;

    /**
     * True only when the opposite position is allowed but no battle happens there. Empty allowed
     * non-opposite positions never cause damage.
     */
    private boolean shouldDoDamage;

    public ActionAttackBattlePre(CardIndex cardIndex, SIGNIZoneRuleCheck.SIGNIZonePositionGroup groupAtkTargets, EventAttack eventAttack) {
        this.cardIndex = cardIndex;
        this.groupAtkTargets = groupAtkTargets;
        this.eventAttack = eventAttack;
    }

    @Override
    protected void dispatch() {
        final GameConst.SIGNIZonePosition zonePositionOwn = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(cardIndex.getLocation());

        // Null means the attacker is no longer in a SIGNI zone, so there is no battle and no
        // damage.
        if (zonePositionOwn == null) {
            setAsCompleted();
            return;
        }

        final Game.GamePlayerRole rolePlayerOpponent = Game.GamePlayerRole.getOpponentRole(cardIndex.getIndexedInstance().getCurrentOwner());

        final List<CardIndex> cardsToBattle = new ArrayList<>();
        // Goes through the positions in enum order and keeps only those the target group marks
        // ALLOW.
        Arrays.stream(GameConst.SIGNIZonePosition.values())
                // Pre-filter them by the attacking rules
                .filter(zonePosition -> groupAtkTargets.getState(zonePosition)
                        == SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW).forEach(zonePosition -> {
                    final Card3D card3DOP = UI.getTabGame().getFieldScene().getGameField()
                            .getPlayerFieldByRole(rolePlayerOpponent).getSIGNIZone(zonePosition).getTopCard();
                    final boolean isOppositeZone = zonePosition == GameConst.SIGNIZonePosition.getOppositeSIGNIPosition(zonePositionOwn);
                    // Attack modifier flag 2 skips the battle against the opposite SIGNI
                    if (Card3D.isFaceUpOnField(card3DOP)
                            && ((cardIndex.getIndexedInstance().getAttackModifierFlags().getValue() & 2) == 0 || !isOppositeZone)) {
                        setLogEntry(LogEntryCard.newSIGNIAttackBattleLogEntry(cardIndex, card3DOP.getCardIndex()));
                        // Two events are queued, one from each card's side, and they resolve when
                        // resolveWaitingEffects runs below.
                        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventAttackBattle(cardIndex, card3DOP.getCardIndex()),
                                new EventAttackBattle(card3DOP.getCardIndex(), cardIndex));
                        cardsToBattle.add(card3DOP.getCardIndex());
                    } else if (isOppositeZone) {
                        shouldDoDamage = true;
                    }
                });

        // These callbacks run once the battle abilities resolved by resolveWaitingEffects and the
        // rule processing that follows are finished.
        Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() -> {
            Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
                ActionAttackBattle prevAction = null;
                if (!cardsToBattle.isEmpty()) {
                    // Battles are chained through setAtOnce, and every battle except the last is
                    // marked mid-effect.
                    for (int i = 0; i < cardsToBattle.size(); i++) {
                        final ActionAttackBattle action = new ActionAttackBattle(cardIndex, cardsToBattle.get(i));
                        action.setAtOnce(prevAction, i, cardsToBattle.size());
                        prevAction = action;
                        if (i != cardsToBattle.size() - 1) {
                            action.treatAsMidEffAction();
                        }
                        Game.getCurrentGame().getActionQueue().addAction(action);
                    }
                }

                // The opposite zone wasn't battled, so the attack deals damage
                if (shouldDoDamage) {
                    Platform.runLater(() -> {
                        setLogEntry(LogEntryCard.newSIGNIAttackBattleLogEntry(cardIndex));
                    });
                    // When damage completes, the attack ends with damage dealt after rule
                    // processing and then effect processing. An override ends it with no damage
                    // and skips resolving waiting effects. Any battles queued above get no end
                    // hook in this case.
                    final ActionDamage action = new ActionDamage(rolePlayerOpponent);
                    action.setSourceCardIndex(cardIndex);
                    action.setOnActionCompleted(() -> Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
                        Game.getCurrentGame().getGameRules().getEffectProcessor()
                                .setOnEffectProcessingFinished(
                                        () -> callOnAttackEnd(true, false));
                    }));
                    action.setOnActionOverridden(() -> {
                        callOnAttackEnd(false, true);
                    });
                    Game.getCurrentGame().getActionQueue().addAction(action);
                } else if (prevAction == null) {
                    callOnAttackEnd(false, false);
                } else {
                    // With no damage, the end is tied to the last battle action, so it runs after
                    // every queued battle.
                    prevAction.setOnActionCompleted(() -> Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
                        Game.getCurrentGame().getGameRules().getEffectProcessor()
                                .setOnEffectProcessingFinished(
                                        () -> callOnAttackEnd(false, false));
                    }));
                    prevAction.setOnActionOverridden(() -> {
                        callOnAttackEnd(false, true);
                    });
                }
            });
        });
        // Starts resolving the battle abilities queued above. That resolution is what eventually
        // triggers the callbacks.
        Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        setAsCompleted();
    }

    /**
     * Clears the flag that ActionAttack set. Post-attack triggers receive whether damage was
     * dealt. After an override, waiting effects are not resolved here.
     */
    private void callOnAttackEnd(boolean didAttackDealDamage, boolean isOverridden) {
        ActionAttack.setIsAttackingFlags(cardIndex, false);
        if (eventAttack.hasPostAttackTriggers()) {
            eventAttack.callPostAttackTriggers(didAttackDealDamage);
            if (!isOverridden) {
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            }
        }
    }
}
