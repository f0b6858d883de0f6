package open.batoru.catalog;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import open.batoru.Main;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;

/**
 * The card information window: the full card image beside its name, data and text.
 */
public class CardInformation extends Stage
{
    public CardInformation(Button sourceButton, String imageSet)
    {
        // The caller disables its button while this window is pending, so it is enabled again
        // once the window is gone.
        setOnHidden(event -> sourceButton.setDisable(false));
        initOwner(Main.getStage());

        Card cardObject = CardLoader.getCardByImageSet(imageSet);
        setTitle(cardObject.getName());

        WebView descriptionWebView = new WebView();
        descriptionWebView.setContextMenuEnabled(false);
        descriptionWebView.getEngine().setJavaScriptEnabled(false);
        descriptionWebView.getEngine().loadContent(
                DescriptionParser.getThemedDescriptionParser().parseDescription(cardObject, true));

        HBox root = new HBox(10, new ImageView(Main.getImageCache().getCardImage(imageSet)), descriptionWebView);
        root.setPadding(new Insets(10));
        setScene(new Scene(root, 720, 369));
    }
}
