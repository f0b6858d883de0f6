/*
 * Base for windows where the player picks an ability effect by index. It stores the
 * OnAbilityChosenHandler and a lock flag that subclasses read through isLocked.
 */
package open.batoru.game.overlay.window;

import java.util.List;

public abstract class OverlayWindowChoiceEffect extends OverlayWindow {

    private OnAbilityChosenHandler handler;
    private boolean isLocked;

    public OverlayWindowChoiceEffect(String title, String description) {
        super(title, description);
    }

    public void setOnAbilityChosen(OnAbilityChosenHandler handler) {
        this.handler = handler;
    }

    public OnAbilityChosenHandler getOnAbilityChosenHandler() {
        return handler;
    }

    public void setLock(boolean lock) {
        isLocked = lock;
    }

    public boolean isLocked() {
        return isLocked;
    }

    @FunctionalInterface
    public interface OnAbilityChosenHandler {
        void handle(int choiceId);
    }
    
    /**
     * The first choice is parsed as the effect index; it is dropped when no handler is set.
     */
    @Override
	public void forceFakeChoice(List<String> choices) {
    	if (handler != null)
    		handler.handle(Integer.parseInt(choices.getFirst()));
	}

}
