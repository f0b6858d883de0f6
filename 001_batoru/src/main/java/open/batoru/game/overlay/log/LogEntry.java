package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import open.batoru.Main;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Deck;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.Ability;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/**
 * Base overlay for one game log entry. Subclasses add their own child nodes, and disable() and
 * enable() dim and restore whatever children exist at that moment.
 */
public abstract class LogEntry
extends StackPane
{
	/**
	 * Text used to indicate that a log entry has been disabled.
	 */
	private Text textDisabled;
	
	/**
	 * Creates a new, empty log entry overlay.
	 */
	public LogEntry()
	{
		super();
		
		setBorder(UIConst.Style.BORDER_GAME_LOG_ENTRY);
	}
	
	/**
	 * Disables a log entry overlay.
	 */
	public void disable()
	{
		// Each child's user data is overwritten with its current opacity. Children added after
		// this call are not dimmed.
		getChildren().forEach(node ->
		{
			// Set the original node opacity as user data, to be retrieved in enable():
			node.setUserData(node.getOpacity());
			node.setOpacity(0.75);
		});
		
		// Create a text indicating that the log entry is disabled:
		textDisabled = new Text("\u2718");
		Font fontDisabled = Font.loadFont("file:fonts/Symbola-12.ttf", 84);
		textDisabled.setFont(fontDisabled != null ? fontDisabled : Font.font(84));
		textDisabled.setFill(Color.RED);
		textDisabled.setStroke(Color.DARKRED);
		textDisabled.setStrokeWidth(3);
		getChildren().add(textDisabled);
		StackPane.setAlignment(textDisabled, Pos.CENTER);
	}
	
	/**
	 * Enables a previously disabled log entry overlay.
	 */
	public void enable()
	{
		// Only acts after disable() has created the cross text. Children without user data keep
		// their current opacity.
		if(textDisabled != null)
		{
			getChildren().forEach(node ->
			{
				if(node.getUserData() != null)
				{
					// Assumes any non-null user data on a child is the Double stored by disable().
					// Other user data would throw a ClassCastException here.
					node.setOpacity((Double)node.getUserData());
				}
			});
			
			// The cross text has no user data, so the loop above leaves its opacity alone before
			// it is removed.
			getChildren().remove(textDisabled);
		}
	}
	
	/**
	 * Creates a gradient background to be set on a game log entry. It is a StackPane of limited width,
	 * aligned to the left or right, filled with a linear gradient going from its default color at that
	 * side to transparent at the other side.
	 * 
	 * @param isLeft whether it will be set left of its container (otherwise, it will have right alignment).
	 * @param isGreen whether its default color will be green (otherwise, it will use red).
	 * @return the StackPane generated with the provided background.
	 */
	public static StackPane createGradientBackground(boolean isLeft, boolean isGreen)
	{
		StackPane containerBackground = new StackPane();
		// The gradient strip's width is capped so it only tints one edge of the entry instead of
		// stretching across the whole StackPane.
		containerBackground.setMaxWidth(51.580000000000005);
		containerBackground.setBackground(new Background(new BackgroundFill(
				new LinearGradient(
						isLeft ? 0.0 : 1.0, 0.0, isLeft ? 1.0 : 0.0, 0.0, true, CycleMethod.NO_CYCLE,
						new Stop[] { new Stop(0, (isGreen ? Color.rgb(0, 255, 0, 0.25) :
								Color.rgb(255, 0, 0, 0.25))), new Stop(1, Color.TRANSPARENT) }),
				null, null)));
		StackPane.setAlignment(containerBackground, isLeft ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
		
		return containerBackground;
	}
	
	/**
	 * Creates an image view to be used as the card image of a game log entry.
	 * 
	 * @param cardIndex CardIndex that the image will represent.
	 * @return the ImageView created.
	 */
	public static ImageView createCardImage(CardIndex cardIndex)
	{
		String imageSet = null;
		Image image;
		
		// Image choice: an indexed instance shows its face image. A reference without an instance
		// shows the main deck or LRIG back. An index without a reference shows the main back. A
		// null index gives no image.
		if(cardIndex != null && cardIndex.getCardReference() != null)
		{
			if(cardIndex.getIndexedInstance() != null)
			{
				imageSet = cardIndex.getImageSet();
				image = Main.getImageCache().getCardImage(imageSet);
			}
			else
			{
				image = Deck.isMainDeckCard(cardIndex.getCardReference()) ? Main.getImageCache().getMainCardBackImage() :
					Main.getImageCache().getLRIGCardBackImage();
			}
		}
		else if(cardIndex != null)
		{
			image = Main.getImageCache().getMainCardBackImage();
		}
		else
		{
			image = null;
		}
		
		// Create the ImageView, set its dimensions, and rotate if necessary:
		ImageView cardImage = new ImageView(image);
		cardImage.setFitWidth(63.0);
		cardImage.setFitHeight(87.0);
		// The clip uses the same 63x87 size as the fit dimensions, so only the corners are
		// rounded.
		Rectangle clip = new Rectangle(63.0, 87.0);
		clip.setArcWidth(9.0);
		clip.setArcHeight(9.0);
		cardImage.setClip(clip);
		
		// Rotation and hover are only set up when a card reference exists. Face-down or missing
		// cards get neither.
		if(cardIndex != null && cardIndex.getCardReference() != null) 
		{
			// imageSet is still null here unless an indexed instance was found above.
			if(CardConst.CardType.isCardInHorizontalOrientation(cardIndex.getCardReference().getType()) ||
					CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.VERTICAL)
			{
				cardImage.setRotate(90);
			}
		
			// Create handler for on-hover action:
			String refImageSet = imageSet;
			cardImage.setOnMouseEntered(event ->
			{
				// Begin by setting the right card in the preview:
				if(cardIndex.getIndexedInstance() != null)
					UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
				else if(refImageSet != null)
					UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(refImageSet);
				
				// Then, attempt to install a zone highlighter:
				Zone zone = cardIndex.getSourceCard3D().getOwnerZone();
				// Only field zones can install a highlighter. Other zones are left untouched.
				if(zone instanceof FieldZone)
					((FieldZone)zone).installZoneHighlighter();
			});
			cardImage.setOnMouseExited(event -> {
				if(cardIndex.getSourceCard3D().getOwnerZone() instanceof FieldZone fieldZone)
					fieldZone.uninstallZoneHighlighter();
			});
		}
		
		return cardImage;
	}
	
	/**
	 * Creates a panel containing a WebView used to display an ability description on a game log entry.
	 * 
	 * @param sourceAbility source Ability used to generate the description.
	 * @see #createCardAbilityDescription(Ability, String)
	 */
	public static StackPane createCardAbilityDescription(Ability sourceAbility)
	{
		// An empty header leaves only the ability description.
		return createCardAbilityDescription(sourceAbility, "");
	}
	
	/**
	 * Creates a panel containing a WebView used to display an ability description on a game log entry.
	 * 
	 * @param sourceAbility source Ability used to generate the description.
	 * @param header initial plain text header to append before the description.
	 * @return the StackPane containing the WebView.
	 */
	public static StackPane createCardAbilityDescription(Ability sourceAbility, String header)
	{
		// Create the container for the WebView:
		StackPane container = new StackPane();
		container.setPadding(new Insets(5));
		container.setAlignment(Pos.BOTTOM_CENTER);
		// Fixed 80-pixel height keeps description panels uniform. LogEntryAbility shrinks it to 70
		// when an action line sits above it.
		container.setMinHeight(80.0);
		container.setMaxHeight(80.0);
		
		// Create the WebView:
		WebView webView = new WebView();
		webView.setContextMenuEnabled(false);
		// The description HTML is shown as static content only.
		webView.getEngine().setJavaScriptEnabled(false);
		webView.setFontSmoothingType(FontSmoothingType.LCD);
		webView.getEngine().loadContent(DescriptionParser.GAME.parseDescription(
				header + DescriptionParser.getAbilityDescription(sourceAbility)));
		container.getChildren().add(webView);
		
		return container;
	}
}
