/*
 * Collects the actions that replace an event. Every action enters through addAction, which ties it
 * to the shared OverrideResult and marks it non-overridable. When the NON_MANDATORY flag is set,
 * prepareOverrideActionList first adds a choice action at index 0, and getAction and
 * getTotalAddedActions skip that slot so handlers count only their own actions. The add helpers
 * choose a manual action when PlayerControl.isChoosingPlayer holds for the role and a plain action
 * otherwise. They also highlight that player's field and clear the highlight when the action
 * completes.
 */
package open.batoru.core.gameplay.actions.override;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionDiscard;
import open.batoru.core.gameplay.actions.ActionEnerPay;
import open.batoru.core.gameplay.actions.ActionManualChoice;
import open.batoru.core.gameplay.actions.ActionManualDiscard;
import open.batoru.core.gameplay.actions.ActionManualEnerPay;
import open.batoru.core.gameplay.actions.ActionManualSearchDeck;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.FieldData;
import open.batoru.game.GameField;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationBorderIcon;

public class OverrideActionList {

    private final OverrideResult sourceOverrideResult;
    private final int overrideFlags;
    private final Ability sourceAbilityRC;

    /**
     * Bit values combined with |, where MANDATORY means no bit is set. For example, NON_MANDATORY
     * | PRESERVE_SOURCES is 5.
     */
    public static class OverrideFlag {
        public static final int MANDATORY = 0;
        public static final int NON_MANDATORY = 1;
        public static final int DONT_BLOCK = 2;
        public static final int PRESERVE_SOURCES = 4;
    }
    /**
     * Filled in call order; with NON_MANDATORY set, the choice action sits at index 0.
     */
    private final List<GameAction<?>> listActions = new ArrayList<>();

    public OverrideActionList(OverrideResult sourceOverrideResult, Ability sourceAbilityRC, int overrideFlags) {
        this.sourceOverrideResult = sourceOverrideResult;
        this.sourceAbilityRC = sourceAbilityRC;
        this.overrideFlags = overrideFlags;
    }

    public GameEvent getSourceEvent() {
        return sourceOverrideResult.getCurrentOverrideAction().getSourceEvent();
    }

    /**
     * Every add helper, including the optional choice, goes through here, so each listed action
     * carries the same OverrideResult.
     */
    public void addAction(GameAction<?> action) {
        action.setSourceOverrideResult(sourceOverrideResult);
        action.setAsNonOverridableAction();
        listActions.add(action);
    }

    public GameAction<?> getAction(int arrayId) {
        // Skips the choice slot when NON_MANDATORY is set. For example, with the list [choice,
        // target, pay], index 0 gives target, index 1 gives pay and index 2 gives null.
        return getAction(arrayId, (overrideFlags & OverrideActionList.OverrideFlag.NON_MANDATORY) != 0 ? 1 : 0);
    }

    public GameAction<?> getAction(int arrayId, int offset) {
        // The left test reduces to arrayId >= 0, so negative ids and ids past the end both return
        // null instead of throwing.
        return arrayId + offset >= offset && (arrayId + offset) < listActions.size()
                ? listActions.get(arrayId + offset) : null;
    }

    public int getTotalAddedActions() {
        // Example: three listed actions with NON_MANDATORY set give 2, which are the ones the
        // handler added.
        return getTotalActions() - ((overrideFlags & OverrideActionList.OverrideFlag.NON_MANDATORY) != 0 ? 1 : 0);
    }

    public int getTotalActions() {
        return listActions.size();
    }

    public int getOverrideFlags() {
        return overrideFlags;
    }

    public boolean shouldPreserveSources() {
        return (overrideFlags & OverrideActionList.OverrideFlag.PRESERVE_SOURCES) != 0;
    }

    public final void addNonMandatoryAction(GameAction<?> action) {
        action.treatAsNonMandatoryAction();
        addAction(action);
    }

    /**
     * Picks exactly one card for the owner of the ability's source card, with default choice logic
     * and no condition.
     */
    public final GameAction<CardIndex> addTargetAction(TargetFilter filter) {
        return addTargetAction(
                sourceAbilityRC.getSourceCardIndex().getIndexedInstance().getCurrentOwner(),
                1,1, AbilityConst.ChoiceLogic.DEFAULT, filter, null
        );
    }

    /**
     * minPicks serves as both bounds, so exactly that many cards are picked.
     */
    public final GameAction<CardIndex> addTargetAction(int minPicks, TargetFilter filter) {
        return addTargetAction(
                sourceAbilityRC.getSourceCardIndex().getIndexedInstance().getCurrentOwner(),
                minPicks, minPicks, AbilityConst.ChoiceLogic.DEFAULT, filter,null
        );
    }

    public final GameAction<CardIndex> addTargetAction(int minPicks, int maxPicks, TargetFilter filter) {
        return addTargetAction(
                sourceAbilityRC.getSourceCardIndex().getIndexedInstance().getCurrentOwner(),
                minPicks, maxPicks, AbilityConst.ChoiceLogic.DEFAULT, filter,null
        );
    }

    /**
     * Sets the source ability and target role on the given filter object itself, so the caller's
     * filter is changed.
     */
    public final GameAction<CardIndex> addTargetAction(Game.GamePlayerRole rolePlayer, int minPicks,
                                                       int maxPicks, AbilityConst.ChoiceLogic choiceLogic,
                                                       TargetFilter filter, ConditionHandler<CardIndex> condition) {
        filter.setSourceAbility(sourceAbilityRC);
        filter.setTargetRole(rolePlayer);

        GameField.highlightPlayerField(rolePlayer);

        GameAction<CardIndex> action;

        if(PlayerControl.isChoosingPlayer(rolePlayer)) {
            // A filter that hints at the trash or LRIG trash uses a search of that location
            // instead of picking on the field. When both are hinted, TRASH takes precedence.
            if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH)
                    || filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH_LRIG)) {
                GameConst.CardLocation location;
                if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH))
                    location = GameConst.CardLocation.TRASH;
                else if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH_LRIG))
                    location = GameConst.CardLocation.TRASH_LRIG;
                else
                    throw new IllegalArgumentException();

                action = new ActionManualSearchDeck(minPicks, maxPicks, filter, condition, rolePlayer, location);
            } else
                action = new ActionManualTargetCard(minPicks, maxPicks,
                        filter, condition, choiceLogic);
        }
        else {
            // For a role that is not choosing, only the filter is passed on; pick counts, choice
            // logic and condition are not.
            action = new ActionPlayerChoiceCard(filter);
        }

        action.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
        action.treatAsMidEffAction();

        addAction(action);

        return action;
    }

    /**
     * Discards exactly minPicks cards for the source card's owner, with no filter or condition.
     */
    public final GameAction<CardIndex> addDiscardAction(int minPicks) {
        return addDiscardAction(
                sourceAbilityRC.getSourceCardIndex().getIndexedInstance().getCurrentOwner(),
                minPicks, minPicks, AbilityConst.ChoiceLogic.DEFAULT, null,null
        );
    }

    public final GameAction<CardIndex> addDiscardAction(Game.GamePlayerRole rolePlayer, int minPicks,
                                                        int maxPicks, AbilityConst.ChoiceLogic choiceLogic,
                                                        TargetFilter filter, ConditionHandler<CardIndex> condition) {

        // A null filter is passed on unchanged. Otherwise the filter is tied to the ability,
        // replaced by the filter that fromHand returns, and hinted as a discard.
        if(filter != null) {
            filter.setSourceAbility(sourceAbilityRC);
            filter = filter.fromHand();
            filter.setTargetHint(TargetFilter.TargetHint.DISCARD);
        }

        GameField.highlightPlayerField(rolePlayer);

        GameAction<CardIndex> action;

        // The non-choosing side gets an ActionDiscard built without counts, logic or filter.
        if(PlayerControl.isChoosingPlayer(rolePlayer))
            action = new ActionManualDiscard(minPicks, maxPicks, choiceLogic, filter, condition);
        else
            action = new ActionDiscard();

        action.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
        action.treatAsMidEffAction();

        addAction(action);

        return action;
    }

    /**
     * Pays the ener cost parsed from costString for the source card's current owner. Both branches
     * receive the same ability and cost.
     */
    public final GameAction<ActionEnerPay.PaidEnerData> addEnerPayAction(String costString) {
        Game.GamePlayerRole rolePlayer = sourceAbilityRC.getSourceCardIndex().getIndexedInstance().getCurrentOwner();

        GameField.highlightPlayerField(rolePlayer);

        EnerCost cost = new EnerCost(costString);
        cost.setSourceAbility(sourceAbilityRC);

        GameAction<ActionEnerPay.PaidEnerData> action;

        if(PlayerControl.isChoosingPlayer(rolePlayer)) {
            action = new ActionManualEnerPay(true);
        }
        else
            action = new ActionEnerPay();

        action.setSourceAbility(sourceAbilityRC);
        action.setSourceCost(cost);

        action.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
        action.treatAsMidEffAction();

        addAction(action);

        return action;
    }

    /**
     * Package-private because prepareOverrideActionList adds it before the handler runs, which
     * places it at index 0 where getAction expects it.
     */
    void addNonMandatoryChoiceAction() {
        Game.GamePlayerRole rolePlayer = sourceAbilityRC.getSourceCardIndex().getIndexedInstance().getCurrentOwner();
        // Shared by the dispatch and completion callbacks: borders started on dispatch are stopped
        // and forgotten on completion.
        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();

        final GameAction<Integer> action;

        if(PlayerControl.isChoosingPlayer(rolePlayer))
            action = new ActionManualChoice(sourceAbilityRC);
        else
            action = new ActionPlayerChoiceInteger();

        action.setOnActionDispatched(() -> {
            GameField.highlightPlayerField(rolePlayer);

            // When the override watches a caller card other than the ability's own card, that
            // caller's zone also gets a lime-green GUARD border.
            if(sourceOverrideResult.getCurrentOverrideAction().getOverrideScope()
                    == OverrideAction.OverrideScope.CALLER
                    && getSourceEvent().getCallerCardIndex() != sourceAbilityRC.getSourceCardIndex()) {
                AnimationBorderIcon aniBorder = new AnimationBorderIcon(
                        getSourceEvent().getCallerCardIndex().getSourceCard3D().getOwnerZone(), TargetFilter.TargetHint.GUARD);

                aniBorder.colorize(Color.LIMEGREEN);
                aniBorder.play();

                listAniBorder.add(aniBorder);
            }

            // Falls back to the ability owner's LIFE_CLOTH zone when the source card's location
            // maps to no zone.
            Zone zone = sourceAbilityRC.getSourceCardIndex().getZoneByLocation();
            if(zone == null)
                zone = FieldData.getZoneByLocation(
                        sourceAbilityRC.getAbilityOwner(), GameConst.CardLocation.LIFE_CLOTH);

            AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, TargetFilter.TargetHint.ACTIVATE);

            aniBorder.play();

            listAniBorder.add(aniBorder);
        });
        action.setOnActionCompleted(() -> {
            GameField.highlightPlayerField(null);
            AnimationBorderIcon.stopAll(listAniBorder);
            listAniBorder.clear();
            // Only a chosen value of 1 stays in the data table; any other value leaves the table
            // empty.
            if(action.getDataTable().get() != 1)
                action.getDataTable().clear();
        });

        action.treatAsMidEffAction();

        addAction(action);
    }

}
