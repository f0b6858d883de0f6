/*
 * Builds the hover popup for one ability. It is a white box, at most 320 by 100, that shows the
 * ability's description rendered by the description parser in a WebView. A white triangle to the
 * left of the box points back toward the entry. The caller adds the popup to the overlay pane and
 * positions it.
 */
package open.batoru.game.overlay.effects;

import javafx.geometry.Insets;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebView;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.ability.Ability;
import open.batoru.ui.UIConst;

public class OverlayEffectsSidebarBalloon extends Pane {
    public OverlayEffectsSidebarBalloon(Ability ability) {
        Pane container = new Pane();
        StackPane content = new StackPane();

        content.setPadding(new Insets(5.0));
        content.setBackground(UIConst.Style.BACKGROUND_WHITE);
        content.setMaxSize(320.0, 100.0);

        WebView descriptionWebView = new WebView();
        descriptionWebView.setContextMenuEnabled(false);
        // Scripts are disabled, so the view only displays the parsed description.
        descriptionWebView.getEngine().setJavaScriptEnabled(false);
        descriptionWebView.setFontSmoothingType(FontSmoothingType.LCD);
        descriptionWebView.getEngine().loadContent(DescriptionParser.DEFAULT.parseDescription(
                DescriptionParser.getAbilityDescription(ability)));
        content.getChildren().add(descriptionWebView);

        // Vertices at (0,10), (-10,0) and (0,-10) put the tip 10 pixels left of the box edge; the
        // triangle is then moved down 20 from the box's top.
        Polygon tri = new Polygon(0, 10, -10, 0, 0, -10);
        tri.setFill(Color.WHITE);
        tri.setLayoutY(20);

        container.getChildren().addAll(tri, content);
        getChildren().add(container);
    }
}
