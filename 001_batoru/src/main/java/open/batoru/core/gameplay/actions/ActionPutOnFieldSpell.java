/*
 * Checks that a spell card may be used by a given player, moves it to that player's check zone and
 * fires its enter and use-spell events. dispatch rejects the card when it is not a spell, when its
 * LRIG type does not fit, when its condition or the CAN_USE_SPELL rule check fails, or when its
 * cost cannot be paid, and shows a red alert for all but the first case. An optional cost modifier
 * changes the card's cost before the payability check. The cost is restored on a cost failure, or
 * after the spell's ability ends once the spell is used. When a move animation is needed, its
 * tracker calls dispatchUseSpell, which processes the events and completes the action.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.events.EventEnter;
import open.batoru.data.ability.events.EventUseSpell;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionPutOnFieldSpell extends GameAction<CardIndex> {
    private CardIndex cardIndex;
    private Game.GamePlayerRole rolePlayerUser;
    private CostModifier costModifier;

    public ActionPutOnFieldSpell(CardIndex cardIndex) {
        // Uses the card's current owner as the user and applies no cost modifier.
        this(cardIndex, cardIndex.getCurrentOwnerSafe(), null);
    }

    public ActionPutOnFieldSpell(CardIndex cardIndex, Game.GamePlayerRole rolePlayerUser, CostModifier costModifier) {
        this.cardIndex = cardIndex;
        this.rolePlayerUser = rolePlayerUser;
        this.costModifier = costModifier;
    }

    /**
     * Card and user are unknown here; onDataReceived fills them in from the packet.
     */
    public ActionPutOnFieldSpell(PacketParser pp) {
        setReceivedPacketData(pp);
    }

    @Override
    protected void dispatch() {
        // Without received data and without a card or its instance, the card is requested and
        // dispatch returns without completing.
        if (!isDataReceived() && (cardIndex == null || cardIndex.getIndexedInstance() == null)) {
            requestData();
            return;
        }
        // The null check also catches received data that named no known card.
        if (cardIndex == null || !cardIndex.getCardReference().getType().matches(CardConst.CardType.SPELL)) {
            setAsCompleted();
            return;
        }
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayerUser);
        CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();
        // A spell whose primary LRIG type is NO_LRIG_LIMIT skips this test; any other spell must
        // match the LRIG type of the top card in the user's LRIG zone.
        if (cardIndex.getIndexedInstance().getLRIGType().getPrimaryValue() != CardConst.CardLRIGType.NO_LRIG_LIMIT &&
                !cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexLRIG.getIndexedInstance().getLRIGType())) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"), Color.RED, 600);
            setAsCompleted();
            return;
        }
        Optional<SpellAbility> abilitySpell = SpellAbility.findSpellAbility(cardIndex);
        // Also rejects when no spell ability is found, which the later abilitySpell.get() calls
        // rely on.
        if (abilitySpell.isEmpty() || abilitySpell.get().getConditionState(cardIndex) == AbilityCondition.ConditionState.BAD
                || Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_SPELL).check(rolePlayerUser, cardIndex) == RuleCheck.RuleCheckState.BLOCK) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_USE"), Color.RED, 600);
            setAsCompleted();
            return;
        }
        // The cost is changed before constant abilities are updated and payability is checked, so
        // both see the modified cost.
        if (costModifier != null) {
            costModifier.modify(cardIndex.getIndexedInstance().getCost(), cardIndex, null);
        }
        // The card counts as stolen when its user is not its original owner; flag value 512 is
        // added now and taken off again with -512 if the cost cannot be paid.
        boolean isStolen = rolePlayerUser != CardIndex.getOriginalOwner(cardIndex.getId());
        if (isStolen) {
            cardIndex.getIndexedInstance().getCardStateFlags().addValue(512);
        }
        // Recomputed after the flag and cost changes above so the cost check sees their effects.
        Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        if (!AbilityCostList.canPayDataCostLists(abilitySpell.get().getCostLists())) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_COST"), Color.RED, 600);
            // Undoes the flag and the cost change in the reverse order they were applied, before
            // completing.
            if (isStolen) cardIndex.getIndexedInstance().getCardStateFlags().addValue(-512);
            if (costModifier != null) costModifier.restore(cardIndex.getIndexedInstance().getCost());
            setAsCompleted();
            return;
        }
        if (costModifier != null) {
            // After a successful check the cost is restored only when the spell's ability ends,
            // whether or not it resolved.
            abilitySpell.get().setOnAbilityEnd(wasResolved -> costModifier.restore(cardIndex.getIndexedInstance().getCost()));
        }
        // The data table holds the used card once the spell passes every check.
        getDataTable().add(cardIndex);
        // A card already in the check zone skips the move animation and goes straight to the
        // events.
        if (cardIndex.getLocation() != GameConst.CardLocation.CHECK_ZONE) {
            AnimationTracker tracker = new AnimationTracker(1);
            tracker.setOnTrackerAllFinished(this::dispatchUseSpell);
            AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), field.getCheckZone());
            // A stolen card is turned by 180 degrees around the Z axis during the move.
            if (isStolen) aniMove.setRotationOffset(new Vector3D(0, 0, 180));
            aniMove.setAnimationTracker(tracker);
            aniMove.play();
        } else dispatchUseSpell();
    }

    /**
     * Processes the enter and use-spell events together, then resolves waiting effects only for
     * the last action of an at-once group.
     */
    private void dispatchUseSpell() {
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventEnter(cardIndex, getSourceCardIndex(), getSourceAbility()), new EventUseSpell(cardIndex, getSourceAbility()));
        if (isLastAtOnce()) {
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        }
        setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 1 carries the card; if it matches no Card3D, cardIndex keeps its earlier value.
        Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
        receivedCard3D.ifPresent(card3D -> cardIndex = card3D.getCardIndex());
        // A user set by the constructor is kept; otherwise the card's current owner is used.
        if (rolePlayerUser == null && cardIndex != null) rolePlayerUser = cardIndex.getCurrentOwnerSafe();
    }
}
