package open.batoru.data.ability;

/**
 * Handles mode choice results that allow 'repeat action' feature.
 */
public class ModalChoiceRepeatTracker{

    /** The array containing the allowed choice repeat values per each choice index.*/
    private int[] chosenRepeatCount;

    /**
     * Prepare the tracker to be able to handle 'totalChoices' different choice indices.
     */
    public void prepareAvailableChoices(int totalChoices){
        // Creates a new array, so every repeat count restarts at zero.
        chosenRepeatCount = new int[totalChoices];
    }

    /**@return The array size.*/
    public int getAvailableChoices(){
        // Throws until prepareAvailableChoices has been called, because the array is null before
        // then.
        return chosenRepeatCount.length;
    }

    /**
     * Increases the 'available repeats' count of a specific mode choice list index.
     * @param modeId The'result' mode index.
     * @param count how much available repeat counts the result has.
     */
    public void incrementChoiceRepeats(int modeId, int count){
        // Adds to the stored count rather than replacing it. modeId must be below the prepared
        // size.
        chosenRepeatCount[modeId] += count;
    }

    /**
     * @return The total allowed 'mode counts' of a specific mode choice list index.
     * @param modeId The'result' mode index.
     * Will return 0 if no count is stored.*/
    public int getChoiceRepeats(int modeId){
        return chosenRepeatCount[modeId];
    }

    /**
     * Exports data containing all currently chosen modes with their respective repeat counts.
     * Will produce the output with a specific format: {@code '|modeId|repeatCount'} format per chosen mode.
     * @return The mode data.
     */
    public String exportChoiceRepeatsData(){
        final StringBuilder data = new StringBuilder();
        for (int i=0; i<chosenRepeatCount.length; ++i){
            // Modes with zero repeats are left out. For example, counts {0,2,1} export as
            // "|1|2|2|1", and all zeros give an empty string.
            if (chosenRepeatCount[i] > 0)
                data.append("|").append(i).append("|").append(chosenRepeatCount[i]);
        }
        return data.toString();
    }

}
