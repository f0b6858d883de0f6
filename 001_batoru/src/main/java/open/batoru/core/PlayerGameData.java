package open.batoru.core;

/**
 * Encapsulates temporary data that alters the Player's gameplay for each game.
 */
public class PlayerGameData {
    /**
     * If true, then the player must reorder at once before allowing another game action.
     */
    private boolean shouldReorderAtOnce;

    /**
     * Sets whether the player should reorder at once before allowing another game action.
     * 
     * @param set whether to reorder at once
     */
    public void setShouldReorderAtOnce(boolean set) {
        // Nothing else in this class changes the flag, so it stays set until it is cleared here.
        // Code that acts on it has to reset it.
        this.shouldReorderAtOnce = set;
    }

    /**
     * Checks whether the player should reorder at once before allowing another game action.
     * 
     * @return true if the player should reorder at once
     */
    public boolean shouldReorderAtOnce() {
        return shouldReorderAtOnce;
    }
}
