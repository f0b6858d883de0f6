package open.batoru.data.ability;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.ModifiableInteger;

/**
 * A mode-changeable ability.
 */
public class ModalAbility extends Ability{

    /**The minimum pick count.*/
    private ModifiableInteger minPicks;
    /**The maximum pick count.*/
    private ModifiableInteger maxPicks;
    /**Tracks allowed mode repeats, or null if repeats are not allowed.*/
    private ModalChoiceRepeatTracker repeatChoiceTracker;
    /**The chosen result.*/
    private int chosenResult;
    /**The handler on modes chosen.*/
    private ModalFunctionalHandler handlerOnModesChosenPre;

    /**
     * Sets the mode choice with the same 'count' pick limit range (min and max are the same).
     * @param count The pick limit.
     */
    public void setModeChoice(int count){
        // Minimum and maximum both take the same value, so exactly 'count' modes must be picked.
        setModeChoice(count, count);
    }

    /**
     * Sets the mode choice.
     * @param countMin The minimum pick count.
     * @param countMax The maximum pick count.
     */
    public void setModeChoice(int countMin, int countMax){
        // The first call creates both counters. Later calls only change the base value and keep
        // the same objects, so holders of the objects returned by the getters still see the new
        // limits.
        if (minPicks == null)
            minPicks = new ModifiableInteger(countMin);
        else minPicks.setBaseValue(countMin);
        if (maxPicks == null)
            maxPicks = new ModifiableInteger(countMax);
        else maxPicks.setBaseValue(countMax);
    }

    /**
     * Sets if a mode 'repeat' choice is available for this ability.
     */
    public void setModeChoiceAllowRepeat(boolean set){
        // Enabling always installs a fresh tracker, which drops any repeat counts stored before.
        // Disabling removes the tracker.
        repeatChoiceTracker = set ? new ModalChoiceRepeatTracker() : null;
    }

    /**
     * @return The {@link ModalChoiceRepeatTracker}.
     */
    public ModalChoiceRepeatTracker getModalChoiceRepeatTracker(){
        // Returns null when repeats are not allowed.
        return repeatChoiceTracker;
    }

    /**
     * Sets the mode 'pre' choice handler.
     * @param handleOnModesChosenPre The mode 'pre' choice handler.
     */
    public void setOnModesChosenPre(ModalFunctionalHandler handleOnModesChosenPre){
        handlerOnModesChosenPre = handleOnModesChosenPre;
    }

    /**
     * Handles the mode 'pre' choice timming.
     * Also prepares the repeat tracker, if any, for the modes found in the ability description.
     */
    public void onModesChosenPre(){
        if (handlerOnModesChosenPre != null)
            handlerOnModesChosenPre.handle();
        // The tracker is sized only after the handler has run, and sizing replaces its array. Any
        // repeat counts written before this point are therefore discarded.
        if (repeatChoiceTracker != null)
            repeatChoiceTracker.prepareAvailableChoices(getTotalModalChoices());
    }

    /**
     * Counts non-overlapping "$$" markers. For example, "a $$x $$y" gives 2, "$$$$" gives 2 and
     * "$$$" gives 1.
     */
    private int getTotalModalChoices(){
        String description = DescriptionParser.getAbilityDescription(this);
        int index = 0, count = 0;
        //Each mode is marked by "$$" in the description
        while ((index = description.indexOf("$$", index)) != -1){
            ++count;
            index += 2;
        }
        return count;
    }

    /**
     * Call this to process the mode effects taking into account the 
     * 'repeat choice' feature with this ability.
     * @param bitsChosenMode The chosen mode.
     * @param repeatableAction The 'repeatable' action to call depending on 
     * the number of times the mode choice is tracked to be available for the ability.
     */
    public void callRepeatChoice(int bitsChosenMode, ModalFunctionalHandler repeatableAction){
        // With no mode bits set (zero or negative) or no tracker, the action runs exactly once.
        // Otherwise the tracker must already be prepared by onModesChosenPre, or reading its size
        // fails.
        if (bitsChosenMode > 0 && repeatChoiceTracker != null){
            // Only the lowest set bit selects the mode index. For example, 0b0100 gives index 2
            // and 0b0110 gives index 1; higher bits are ignored.
            final int bits = Integer.numberOfTrailingZeros(bitsChosenMode);
            // A mode index outside the prepared range runs the action zero times.
            if (bits >= repeatChoiceTracker.getAvailableChoices())
                return;
            // Runs once plus the stored repeat count, so 2 stored repeats mean 3 runs.
            for (int i = 0; i < 1 + repeatChoiceTracker.getChoiceRepeats(bits); ++i)
                repeatableAction.handle();
        }else repeatableAction.handle();
    }

    @Override
    public void resetFlags(){
        super.resetFlags();
        // The pick counters stay null until setModeChoice is called.
        if (minPicks != null)
            minPicks.resetValue();
        if (maxPicks != null)
            maxPicks.resetValue();
    }

    /**@return The minimum pick count.*/
    public ModifiableInteger getModeChoiceMinPicks(){
        return minPicks;
    }

    /**@return The maximum pick count.*/
    public ModifiableInteger getModeChoiceMaxPicks(){
        return maxPicks;
    }

    /**Sets the integer specifying the mode list that was chosen.*/
    public void setModeChosenResult(int modes){
        chosenResult = modes;
    }

    /**@return The integer specifying the mode list that was chosen.*/
    public int getChosenModes(){
        return chosenResult;
    }

    @FunctionalInterface public static interface ModalFunctionalHandler{
        public void handle();
    }

}
