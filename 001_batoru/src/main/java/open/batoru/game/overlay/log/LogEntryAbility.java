package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.data.ability.events.EventActivateAbility;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/**
 * Log entry for ability trigger, resolution, gain and loss. An extra node with the source ability
 * description exists only when the described ability differs from its source.
 */
public class LogEntryAbility
extends LogEntry
implements OverlayGameLog.ExtraNodeProvider
{
	/**
	 * Extra node showing the source ability description of this log entry.
	 * It will be null if the entry has no extra node.
	 */
	private StackPane nodeExtra;
	
	/**
	 * Last GameEvent referred by the log entry.
	 * Only set for trigger log entries; null otherwise.
	 */
	private GameEvent lastEvent;
	
	/**
	 * Ability instance used as the source of the last GameEvent.
	 * Only set for trigger log entries; null otherwise.
	 */
	private Ability lastAbility;
	
	/**
	 * Enumeration telling whether an attached ability was gained or lost.
	 */
	public enum AbilityState
	{
		GAINED,
		LOST;
	}
	
	/**
	 * Creates a properly initialized LogEntryAbility from an effect gain event.
	 * 
	 * @param event GameEvent to be used as source of data for the entry creation.
	 * @param abilityState AbilityState telling whether the ability was gained or lost.
	 * @return the created LogEntryAbility if the provided event holds an ability which is applied to another card,
	 * otherwise it returns null.
	 */
	public static LogEntryAbility newAttachedAbilityLogEntry(EventAbilityGain event, AbilityState abilityState)
	{
		// Both the caller card and the attach source are required. Otherwise no entry is created
		// and null is returned.
		if(event.getCallerCardIndex() != null && event.getGainedAbility().getSourceAttachAbility() != null)
		{
			// For cards that have gained abilities, begin by creating a text header containing the
			// appropriate message before its displayed effect description:
			StringBuilder header = new StringBuilder();
			// The attach header is passed as the description prefix, so it appears inside the
			// WebView rather than as action text.
			DescriptionParser.appendCardAttachedAbilityHeader(header, event.getCallerCardIndex(),
					event.getGainedAbility().getSourceAttachAbility());
			
			// Finally, create the effect event entry using the source ability from the callback.
			return new LogEntryAbility(event.getCallerCardIndex(), event.getSourceAbility(),
					event.getGainedAbility(), abilityState == AbilityState.GAINED ? "\u2795 " +
					LanguageParser.getString("UI_GAME_LOG_ABILITY_GAIN") + ":" : "\u2796 " +
					LanguageParser.getString("UI_GAME_LOG_ABILITY_LOST") + ":", header.toString());
		}
		else
		{
			// The provided event requires caller information and a gained ability fit for card attachment.
			// If they are not found, do nothing and return null.
			return null;
		}
	}
	
	/**
	 * Creates a LogEntryAbility from an ability event callback. It checks whether the last log entry is a trigger entry
	 * with the same caller and source ability as the callback. If both match, it creates a simplified log entry
	 * indicating resolution. Otherwise, it creates a full log entry describing the resolution of the ability provided.
	 * 
	 * @param event GameEvent to be used as source of data for the entry creation.
	 * @return the created LogEntryAbility, or null if the event has no caller card.
	 */
	public static LogEntryAbility newEffectResolutionLogEntry(EventActivateAbility event)
	{
		if(event.getCallerCardIndex() == null)
		{
			// The provided event requires caller information to create a proper entry.
			// If not found, do nothing and return null.
			return null;
		}
		
		// Retrieve the previous log entry and verify if we need to create a full log entry:
		var gameLog = UI.getTabGame().getFieldSceneOverlay().getGameLog();
		LogEntryAbility entry;
		// A simplified entry is used only when the last entry is a trigger entry for the same
		// caller index and source ability. Both are compared by reference. Simplified entries keep
		// a null lastEvent, so a second resolution in a row gets a full entry.
		if(!(gameLog.getLastLogEntry() instanceof LogEntryAbility) ||
				((LogEntryAbility)gameLog.getLastLogEntry()).getLastEvent() == null ||
				((LogEntryAbility)gameLog.getLastLogEntry()).getLastEvent().getCallerCardIndex() != event.getCallerCardIndex() ||
				((LogEntryAbility)gameLog.getLastLogEntry()).getLastAbility() != event.getSourceAbility())
		{
			// The previous entry is not the trigger of this same ability, so describe the ability in full:
			entry = new LogEntryAbility(event.getCallerCardIndex(), event.getSourceAbility(),
					event.getSourceAbility(), "\ud83d\uddf2 " + LanguageParser.getString("UI_GAME_LOG_ABILITY_RESOLVE") + ":");
		}
		else
		{
			// The previous entry already shows the triggered ability, so a simplified entry is enough:
			entry = new LogEntryAbility(event.getCallerCardIndex());
		}
		
		// Finally, set relevant background properties describing ability resolution:
		entry.setBackground(new Background(new BackgroundFill(Color.rgb(128, 128, 0, 0.2), null, null)));
		// Both branches get the same olive background as trigger entries, so a trigger and its
		// resolution read as one group.
		return entry;
	}
	
	/**
	 * Creates a properly initialized LogEntryAbility from an ability and a game event.
	 * 
	 * @param ability Ability to be used as source of the triggered effect.
	 * @param event GameEvent holding relevant data for the trigger notification.
	 * @return the created LogEntryAbility describing the ability provided.
	 */
	public static LogEntryAbility newEffectTriggerLogEntry(Ability ability, GameEvent event)
	{
		// Create the actual entry to be used as trigger notification:
		LogEntryAbility entry;
		
		// The ability is passed as both source and described ability, so no link button or extra
		// node is created.
		entry = new LogEntryAbility(ability.getSourceCardIndex(), ability, ability,
				"\ud83d\udca1 " + LanguageParser.getString("UI_GAME_LOG_ABILITY_TRIGGER") + ":");
		
		// Apply relevant background properties for triggered abilities entries:
		entry.setBackground(new Background(new BackgroundFill(Color.rgb(128, 128, 0, 0.2), null, null)));
		
		// Finally, set extra information describing the triggering event and its source ability:
		entry.setLastEvent(event);
		// The next resolution entry is matched against this event's caller and this ability.
		entry.setLastAbility(ability);
		
		return entry;
	}
	
	/**
	 * Creates a new log entry overlay describing an ability of a card.
	 * 
	 * @param cardIndex CardIndex related to the effect event.
	 * @param sourceAbility source Ability, shown in the extra node when it differs from the described ability.
	 * @param ability Ability instance being described.
	 * @param action text describing the effect action, above the description. It is not shown if it's null.
	 */
	private LogEntryAbility(CardIndex cardIndex, Ability sourceAbility, Ability ability, String action)
	{
		// An empty header shows the ability description alone.
		this(cardIndex, sourceAbility, ability, action, "");
	}
	
	/**
	 * Creates a new log entry overlay describing an ability of a card.
	 * 
	 * @param cardIndex CardIndex related to the effect event.
	 * @param sourceAbility source Ability, shown in the extra node when it differs from the described ability.
	 * @param ability Ability instance being described.
	 * @param action text describing the effect action, above the description. It is not shown if it's null.
	 * @param header initial plain text header to append before description.
	 */
	private LogEntryAbility(CardIndex cardIndex, Ability sourceAbility, Ability ability, String action, String header)
	{
		// cardIndex must be non-null because its card reference is read for the name text.
		super();
		
		// Create the gradient to indicate the caller creature's owner:
		StackPane backgrounds = new StackPane();
		// The edge is green for the player's own card and red otherwise. 0.5 opacity over the 0.25
		// alpha colour gives an effective alpha of 0.125 at the strongest edge.
		backgrounds.getChildren().add(createGradientBackground(true, CardIndex.isOwnCard(cardIndex)));
		backgrounds.setOpacity(0.5);
		getChildren().add(backgrounds);
		
		// Customize the border pane with the caller creature and the ability description:
		BorderPane borderPane = new BorderPane();
		borderPane.setPadding(new Insets(10));
		
		// Create the card image for the caller creature:
		ImageView imageCard = createCardImage(cardIndex);
		
		// If the described ability differs from its source ability, we'll add a button to view its source:
		if(sourceAbility == ability)
			borderPane.setLeft(imageCard);
		else
		{
			// Create the StackPane used to host an overlapping button:
			StackPane containerCardImage = new StackPane();
			
			// Create the button that toggles the ability tooltip:
			ToggleButton button = new ToggleButton("\uD83D\uDD17");
			Font symbolFont = Font.loadFont("file:fonts/Symbola-12.ttf", 10);
			button.setFont(symbolFont != null ? symbolFont : Font.font(10));
			// A fixed 18x18 size with no padding keeps the button small enough to sit on the card
			// image corner.
			button.setMinSize(18, 18);
			button.setMaxSize(18, 18);
			button.setPadding(Insets.EMPTY);
			StackPane.setMargin(button, new Insets(0, 0, 5, 5));
			StackPane.setAlignment(button, Pos.BOTTOM_LEFT);
		
			// Add the card image and the button over the same overlapping StackPane:
			containerCardImage.getChildren().addAll(imageCard, button);
		
			// Create the source ability tooltip:
			nodeExtra = createCardAbilityDescription(sourceAbility);
			nodeExtra.setBorder(UIConst.Style.BORDER_GAME_LOG_ENTRY);
			// The initial values are replaced by the bindings below. Once bound, calling
			// setVisible or setManaged directly throws.
			nodeExtra.setVisible(false);
			nodeExtra.setManaged(false);
			nodeExtra.visibleProperty().bind(button.selectedProperty());
			// Binding managed too means the hidden panel takes no layout space until the button is
			// selected.
			nodeExtra.managedProperty().bind(button.selectedProperty());
		
			// Finally, set the container with the card image and the button as the left object in the layout:
			borderPane.setLeft(containerCardImage);
		}
		
		// Create a text node for the creature name:
		Text textCardName = new Text(cardIndex.getCardReference() != null ?
				cardIndex.getCardReference().getName() : "<" +
				LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_PRIVATE") + ">");
		textCardName.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
		textCardName.setFill(Color.WHITE);
		textCardName.setFontSmoothingType(FontSmoothingType.LCD);
		// Long card names wrap at 250 pixels and stay centred.
		textCardName.setWrappingWidth(250);
		textCardName.setTextAlignment(TextAlignment.CENTER);
		
		// Set the name text on the top of the layout:
		borderPane.setTop(textCardName);
		BorderPane.setMargin(textCardName, new Insets(0, 0, 5, 0));
		BorderPane.setAlignment(textCardName, Pos.CENTER);
		
		// Create the WebView containing the ability description:
		StackPane containerDesc = createCardAbilityDescription(ability, header);
		
		// Create the container at the center of the layout.
		VBox containerCenter = new VBox();
		containerCenter.setPadding(new Insets(5, 0, 0, 0));
		// A null action shows no action line and leaves the description at its default 80-pixel
		// height.
		if(action != null)
		{
			// Create a Text node describing the action used by the event, if there is one:
			Text textAction = new Text(action);
			textAction.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
			textAction.setFill(Color.KHAKI);
			textAction.setFontSmoothingType(FontSmoothingType.LCD);

			// Set the action Text on the center of the layout:
			containerCenter.getChildren().add(textAction);
			
			// Lastly, apply slight minimum and maximum height corrections to the description container:
			containerDesc.setMinHeight(70.0);
			// With an action line, the description shrinks from 80 to 70 pixels to make room for
			// the text above it.
			containerDesc.setMaxHeight(70.0);
		}
		
		// Set the ability description on the center of the layout:
		containerCenter.getChildren().add(containerDesc);
		borderPane.setCenter(containerCenter);
		BorderPane.setMargin(containerCenter, new Insets(0, 0, 0, 5));
		
		// Finally, place the border pane containing all nodes as the main one for this entry:
		getChildren().add(borderPane);
	}
	
	/**
	 * Creates a new log entry overlay identifying ability resolution with a simplified layout,
	 * used when the previous entry already shows the triggered ability.
	 * 
	 * @param caller CardIndex source to be used in entry generation.
	 */
	private LogEntryAbility(CardIndex caller)
	{
		super();
		
		// The simplified entry is a single left-aligned line with no card image or description.
		setAlignment(Pos.CENTER_LEFT);
		
		// Create the gradient to indicate the caller creature's owner:
		StackPane background = createGradientBackground(true, CardIndex.isOwnCard(caller));
		// Same 0.5 opacity as the full entry, so both kinds show the same owner tint.
		background.setOpacity(0.5);
		
		// Create the text node describing the ability resolution:
		Text textAction = new Text("\ud83d\uddf2 " + LanguageParser.getString("UI_GAME_LOG_ABILITY_RESOLVE") + ":");
		textAction.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
		textAction.setFill(Color.KHAKI);
		textAction.setFontSmoothingType(FontSmoothingType.LCD);
		StackPane.setMargin(textAction, new Insets(5, 5, 5, 10));
		
		// Finally, place all nodes on the StackPane to be used as entry:
		getChildren().addAll(background, textAction);
	}
	
	/**
	 * Sets the last GameEvent referred by this log entry.
	 * 
	 * @param event last GameEvent referred by this log entry.
	 */
	private void setLastEvent(GameEvent event)
	{
		this.lastEvent = event;
	}
	
	/**
	 * Retrieves the last GameEvent referred by this log entry.
	 * 
	 * @return the last GameEvent referred by this log entry.
	 */
	private GameEvent getLastEvent()
	{
		return this.lastEvent;
	}
	
	/**
	 * Sets the last ability instance used for the most recent GameEvent referred by this log entry.
	 * 
	 * @param ability last ability instance used for the most recent GameEvent referred by this log entry.
	 */
	private void setLastAbility(Ability ability)
	{
		this.lastAbility = ability;
	}
	
	/**
	 * Retrieves the last ability instance used for the most recent GameEvent referred by this log entry.
	 * 
	 * @return the last ability instance used for the most recent GameEvent referred by this log entry.
	 */
	private Ability getLastAbility()
	{
		return this.lastAbility;
	}

	@Override
	public Node getExtraNode()
	{
		// Null unless the described ability differs from its source ability.
		return nodeExtra;
	}
}
