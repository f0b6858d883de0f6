package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionReturnToDeck;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventUseARTS;

/***
 * Base class for ARTS abilities, which can use the Encore ability property to return the card to the top of the
 * deck instead of trashing it after use.
 */
public class ARTSAbility extends CheckZoneAbility {
    private final List<AbilityCostList> listCostsEncore = new ArrayList<>();
    /**
     * This flag applies to a single use and is cleared when the ability ends.
     */
    private boolean hasUsedEncore;

    /***
     * Inits with a specified effect source.
     * @param effect The specified effect source.
     */
    public ARTSAbility(AbilityEffectNoSource effect) { super(effect); }

    @Override
    public void onAbilityEnd(boolean wasResolved) {
        // EventUseARTS is only raised for a resolved use. The trash or return step below runs
        // whether or not the use resolved.
        if (wasResolved) Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
                new EventUseARTS(getSourceCardIndex()));
        // With Encore the card goes back to the top of the deck instead of the trash
        if (getSourceCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE)
            Game.getCurrentGame().getActionQueue().addAction(!hasUsedEncore ? new ActionTrash(getSourceCardIndex()) :
                    new ActionReturnToDeck(getSourceCardIndex(), Deck.DeckPosition.TOP));
        // The flag is cleared after the superclass end handling, so that handling can still read
        // whether Encore was used. The next use then starts without Encore.
        super.onAbilityEnd(wasResolved);
        hasUsedEncore = false;
    }

    /***
     * Sets the Encore cost requirement which is checked separately from the normal cost requirement.
     * @param cost The Encore AbilityCost requirement.
     */
    public void setEncoreCost(AbilityCost cost) {
        // Each call adds another cost list rather than replacing one, so several Encore costs can
        // accumulate, each tagged with this ability as its source.
        AbilityCostList costList = new AbilityCostList(cost);
        costList.setSourceAbility(this);
        listCostsEncore.add(costList);
    }

    /***
     * Returns all the set Encore costs in the form of an AbilityCost list.
     * @return The list of set Encore costs.
     */
    public final List<AbilityCostList> getEncoreCostLists() { return listCostsEncore; }

    /***
     * Marks the Encore as used for the current use of this ability.
     */
    public void setHasUsedEncore() { hasUsedEncore = true; }

    /***
     * Determines if the Encore has been used for the current use of this ability.
     * @return Whether the Encore has been used or not.
     */
    public boolean hasUsedEncore() { return hasUsedEncore; }

    @Override
    public void onAbilityInit() {
        // Use timing is copied from the card's current flags at init time. Later changes to those
        // flags are not picked up until the next init.
        setActiveUseTiming(getSourceCardIndex().getIndexedInstance().getUseTimingFlags().getValue());
        super.onAbilityInit();
    }

    /***
     * Finds an ARTS-card-class-specific ability from the specified card.
     * @param cardIndex The specified card.
     * @return The ARTS-card-class-specific ability if found.
     */
    public static Optional<ARTSAbility> findARTSAbility(CardIndex cardIndex) {
        // This returns the first ARTSAbility in list order, or an empty Optional when the card has
        // none.
        return cardIndex.getIndexedInstance().getAbilityList().stream()
                .filter(ability -> ability instanceof ARTSAbility).findFirst().map(ability -> (ARTSAbility) ability);
    }
}
