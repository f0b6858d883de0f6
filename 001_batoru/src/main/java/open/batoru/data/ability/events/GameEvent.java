/*
 * Describes one game event: its id, snapshots of the calling and source card indexes taken when it
 * is built, and the ability and cost that caused it. It also carries batch information saying how
 * many events fire together and whether this one is the last. One of three setAtOnce overloads
 * fills that in. getNumAtOnce then returns either the stored count or, when a GameAction was
 * attached, the number of non-null entries in that action's data table. isAtOnce and isExactAtOnce
 * pass only for the last event of a batch.
 */
package open.batoru.data.ability.events;

import java.util.Objects;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public abstract class GameEvent {

    private final GameConst.GameEventId id;
    private final CardIndexSnapshot caller, source;
    private final Ability sourceAbility;
    private final AbilityCost sourceCost;

    private GameAction<?> sourceActionDataHolder;

    private int numAtOnce = 1;
    private boolean isLastAtOnce = true;

    public GameEvent(GameConst.GameEventId id, CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost) {
        this.id = id;
        // A snapshot is built from each index at creation, and getCallerCardIndex and
        // getSourceCardIndex recover the index from it; a null index stays null.
        this.caller = caller != null ? new CardIndexSnapshot(caller) : null;
        this.source = source != null ? new CardIndexSnapshot(source) : null;

        this.sourceAbility = sourceAbility;

        // A cost that reports isEffect is dropped, so getSourceCost returns null both for such
        // costs and for a missing one.
        this.sourceCost = sourceCost != null && !sourceCost.isEffect() ? sourceCost : null;
    }

    final public GameConst.GameEventId getId() {
        return id;
    }

    final public CardIndexSnapshot getCaller() {
        return caller;
    }

    final public CardIndexSnapshot getSource() {
        return source;
    }

    final public CardIndex getCallerCardIndex() {
        return caller != null ? caller.getSourceCardIndex() : null;
    }

    final public CardIndex getSourceCardIndex() {
        return source != null ? source.getSourceCardIndex() : null;
    }

    final public Ability getSourceAbility() {
        return sourceAbility;
    }

    final public AbilityCost getSourceCost() {
        return sourceCost;
    }

    /**
     * numAtOnce is not set here; the count comes from the action's data table instead. With
     * numCurrent 2 and numTotal 3 the event is last.
     */
    public void setAtOnce(GameAction<?> sourceActionDataHolder, int numCurrent, int numTotal) {
        this.sourceActionDataHolder = sourceActionDataHolder;

        this.isLastAtOnce = numCurrent == numTotal - 1;
    }

    public void setAtOnce(GameAction<?> action) {
        // An action not yet holding its data is counted too, as it is about to succeed.
        this.numAtOnce = action.getNumAtOnce() + (action.isSuccessful() ? 0 : 1);
        this.isLastAtOnce = action.isLastAtOnce();
    }

    /**
     * numCurrent is zero-based: numCurrent 2 with numTotal 3 gives numAtOnce 3 and marks the event
     * last.
     */
    public void setAtOnce(int numCurrent, int numTotal) {
        this.numAtOnce = numCurrent + 1;
        this.isLastAtOnce = numAtOnce == numTotal;
    }

    /**
     * Package-private so GameEventAccumulator can compare batch sizes between consecutive events.
     */
    int getNumAtOnce() {
        return sourceActionDataHolder == null ? numAtOnce :
                (int) sourceActionDataHolder.getDataTable().stream().filter(Objects::nonNull).count();
    }

    final public boolean isAtOnce(int num) {
        // Only the last event of a batch passes. With a count of 2, any num up to 2 is accepted.
        return isLastAtOnce && getNumAtOnce() >= num;
    }

    /**
     * Needs equality, so a batch of 3 fails num 2 here but passes isAtOnce(2).
     */
    final public boolean isExactAtOnce(int num) {
        return isLastAtOnce && getNumAtOnce() == num;
    }

}
