/*
 * Renders the current deck to a PNG chosen in a save dialog. saveSnapshot builds an off-screen
 * VBox holding the deck file name, a line of non-zero card counts read from the deck tab's card
 * count bar, and two FlowPanes of 250x349 card images from newDeckList, main deck first and then
 * LRIG. It draws the VBox into a fixed-size image, so the output reflects whatever deck is loaded
 * at the time of the call.
 */
package open.batoru.ui.deck;

import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import open.batoru.Main;
import open.batoru.core.Deck;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class DeckSnapshot
{
	private static final int SPACE = 10;
	/**
	 * The image is WIDTH by HEIGHT_MAIN + HEIGHT_LRIG, which is 3120x1865, so content laid out
	 * beyond that is cut off.
	 */
	private static final int WIDTH = 3120; //hardcode
	private static final int HEIGHT_MAIN = 1441; //hardcode
	private static final int HEIGHT_LRIG = 424; //hardcode

	/**
	 * Loaded once when the class initializes, from paths relative to the working directory, and
	 * shared by every tile.
	 */
	private static final Image IMAGE_GUARD = new Image("file:images/textures/gfx/guard.png");
	private static final Image IMAGE_LIFEBURST = new Image("file:images/textures/gfx/lifeburst.png");

	public static void saveSnapshot()
	{
		// CONTAINER
		final VBox container = new VBox(); //hardcode
		container.setPadding(new Insets(SPACE));
		container.setAlignment(Pos.CENTER);
		container.setMinSize(WIDTH, HEIGHT_MAIN + HEIGHT_LRIG);

		// DECK NAME
		final Text textDeckName = new Text(Main.getSettings().getCurrentDeckFileName());
		textDeckName.setFont(Font.font(LanguageParser.getString("UI_FONT"), 36));

		// CARD COUNT BAR
		final StringBuilder builder = new StringBuilder();
		final CardCountBar bar = UI.getTabDeck().getCardCountBar();
		// Each child of the bar is cast to Text, so the bar must hold only Text nodes. Entries
		// ending in " 0" are skipped, so "X 0" is left out and "X 4" kept, and each kept entry is
		// followed by four spaces.
		for(int i = 0; i < bar.getNode().getChildren().size(); i++)
		{
			final Text text = (Text)bar.getNode().getChildren().get(i);
			if(!text.getText().endsWith(" 0"))
				builder.append(text.getText()).append("    ");
		}
		final Text textCount = new Text(builder.toString());
		textCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), 21));

		// DECK MAIN
		final FlowPane flowMain = newDeckList(Deck.DeckType.MAIN);
		flowMain.setPadding(new Insets(5, 5, 0, 5));
		flowMain.setMinSize(WIDTH, HEIGHT_MAIN); //hacked height to fit all cards

		// DECK LRIG
		final FlowPane flowLRIG = newDeckList(Deck.DeckType.LRIG);
		flowLRIG.setPadding(new Insets(0, 5, 0, 5));
		flowLRIG.setMinSize(WIDTH, HEIGHT_LRIG); //hacked height to fit all cards

		// ADD ALL
		container.getChildren().addAll(textDeckName, textCount, flowMain, flowLRIG);

		// SNAPSHOT
		final WritableImage snapshot = new WritableImage(WIDTH, HEIGHT_MAIN + HEIGHT_LRIG); //hardcode
		// The VBox is never placed in a scene, so the snapshot call lays it out and renders it
		// into the preallocated image before the dialog opens.
		container.snapshot(new SnapshotParameters(), snapshot);

		try
		{
			final FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Snapshot");
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Image File (PNG)", "*.png"));
			fileChooser.setInitialDirectory(new File("."));
			// The default name drops the .deck suffix, so "mydeck.deck" becomes "snapshot-mydeck".
			fileChooser.setInitialFileName("snapshot-"+Main.getSettings().getCurrentDeckFileName().replace(".deck", ""));
			File newFile = fileChooser.showSaveDialog(Main.getStage());
			if(newFile!=null){
				// A cancelled dialog returns null and nothing is written; otherwise .png is
				// appended when the chosen path lacks it.
				if(!newFile.getPath().endsWith(".png"))
					newFile = new File(newFile.getPath() + ".png");
				ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", newFile);
			}
		}
		catch (IOException ex)
		{
			// Write failures are printed and reported to the user in an alert.
			System.err.println(ex.getMessage());
			new Alert(Alert.AlertType.ERROR, "Could not save snapshot: " + ex.getMessage()).showAndWait();
		}
	}

	private static FlowPane newDeckList(Deck.DeckType deckType)
	{
		// Horizontal gaps of 10 wrap the tiles into rows within the minimum width the caller sets.
		final FlowPane flow = new FlowPane(Orientation.HORIZONTAL, 10, 10);

		for(final String imageSet : Main.getSettings().getCurrentDeck().getCachedArray(deckType))
		{
			StackPane container = new StackPane();

			final ImageView image = new ImageView(Main.getImageCache().getCardImage(imageSet));
			image.setFitWidth(250);
			image.setFitHeight(349);

			// The clip matches the fit size, giving rounded corners with a 24 arc.
			final Rectangle clip = new Rectangle(250, 349);
			clip.setArcWidth(24);
			clip.setArcHeight(24);
			image.setClip(clip);
			container.getChildren().add(image);

			final Card cardObject = CardLoader.getCardByImageSet(imageSet);
			// The icons stack over the image at StackPane's default centre alignment.
			if(cardObject.canGuard())
			{
				final ImageView iconGuard = new ImageView(IMAGE_GUARD);
				container.getChildren().add(iconGuard);
			}
			if(cardObject.hasLifeBurst())
			{
				final ImageView iconLifeBurst = new ImageView(IMAGE_LIFEBURST);
				container.getChildren().add(iconLifeBurst);
			}

			flow.getChildren().add(container);
		}

		return flow;
	}
}
