/*
 * Shows a player's deck, LRIG deck or trash as a card list, with a title assembled from several
 * language strings. For the main trash, it also shows how many cards have a life burst out of the
 * total. Both counts are taken once at construction.
 */
package open.batoru.game.overlay.window;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldData;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowViewDeck extends OverlayWindowCardList {
    public OverlayWindowViewDeck(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location) {
        // The title adds an opponent part when the role differs from the local player's, an LRIG
        // part for DECK_LRIG or TRASH_LRIG, and the trash action description for either trash,
        // otherwise the deck label. For example, the opponent's TRASH_LRIG gets view + opponent +
        // LRIG + trash description.
        super(LanguageParser.getString("UI_GAME_WINDOW_VIEW_TITLE") +
                        (rolePlayer == Game.getCurrentGame().getPlayerRole() ? "" : LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE_OP")) +
                        (location != GameConst.CardLocation.DECK_LRIG && location != GameConst.CardLocation.TRASH_LRIG ?
                                "" : LanguageParser.getString("UI_GAME_WINDOW_VIEW_TITLE_LRIG")) +
                        (location != GameConst.CardLocation.TRASH && location != GameConst.CardLocation.TRASH_LRIG ?
                                LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE_DECK") :
                                TargetFilter.TargetHint.TRASH.getActionDescription()),
                null, FieldData.getZoneByLocation(rolePlayer, location).getZoneCardList());

        // Only the main trash gets the count row; with 12 cards of which 4 have a life burst, it
        // reads "4" followed by "/ 12".
        if (location == GameConst.CardLocation.TRASH) {
            HBox contentLB = new HBox();
            contentLB.setAlignment(Pos.CENTER_LEFT);
            contentLB.setPadding(new Insets(-5, 0, 0, 5));
            contentLB.setSpacing(5);
            ImageView imageLB = new ImageView(Main.getImageCache().getLifeBurstIcon());

            Text textLBCount = createText();
            textLBCount.setFill(Color.KHAKI);
            textLBCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
            textLBCount.setText(String.valueOf(getCardList().stream().filter(card3D -> card3D.
                    getCardIndex().getCardReference().hasLifeBurst()).count()));

            Text textTotalCount = createText();
            textTotalCount.setText("/ " + getCardList().size());
            textTotalCount.setFont(textLBCount.getFont());

            contentLB.getChildren().addAll(imageLB, textLBCount, textTotalCount);
            getContentNode().getChildren().addAll(contentLB);
        }
    }
}
