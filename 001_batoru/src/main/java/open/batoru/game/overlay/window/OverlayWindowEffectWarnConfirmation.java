package open.batoru.game.overlay.window;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import open.batoru.parsers.LanguageParser;

/**
 * Asks a yes/no question, with the given description placed above the standard warning text.
 */
public class OverlayWindowEffectWarnConfirmation extends OverlayWindow {
    private WindowOnConfirmedHandler handler;

    public OverlayWindowEffectWarnConfirmation(String description) {
        super(LanguageParser.getString("UI_GAME_WINDOW_WARN_TITLE"),
                (description + "\n" + LanguageParser.getString("UI_GAME_WINDOW_WARN_DESC")));

        // add options
        VBox containerButtons = new VBox();
        containerButtons.setAlignment(Pos.CENTER);
        containerButtons.setSpacing(50);

        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_YES"));
        Button buttonCancel = createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_NO"));

        // init both buttons here
        // "confirm" ==> yes
        getConfirmButton().setOnAction(event -> {
            if (handler != null)
                handler.handle(true);
        });
        buttonCancel.setOnAction(event -> {
            if (handler != null)
                handler.handle(false);
        });
        addWindowButton(buttonCancel);
    }

    /**
     * Replaces any earlier handler. Yes reports true and no reports false.
     */
    public void setOnConfirm(WindowOnConfirmedHandler handler) {
        this.handler = handler;
    }

    @FunctionalInterface
    public interface WindowOnConfirmedHandler {
        void handle(boolean confirmed);
    }
}
