/*
 * Builds one game log row for a card event: the static factories pick an action label and then
 * append symbols, numbers or icons to a row laid out by the six-argument private constructor,
 * which every other constructor forwards to. That constructor places the caller card on the left,
 * the source card on the right, the card name on top, and the action text, arrow strip and an
 * empty custom HBox in the centre. Factories fill that HBox through addText or getCustomContent,
 * so they rely on a non-null action, which is what creates it. For constant abilities a hidden
 * description panel is handed out through getExtraNode.
 */
package open.batoru.game.overlay.log;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionEnerPay;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventGrow;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventPowerChanged;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class LogEntryCard extends LogEntry implements OverlayGameLog.ExtraNodeProvider
{
	/**
	 * Which way the arrow strip under the action text points; NONE leaves the strip out entirely.
	 */
	public enum ArrowsDirection
	{
		LEFT, RIGHT, NONE
	}

	public static LogEntryCard newSIGNIAttackBattleLogEntry(CardIndex cardIndex)
	{
		// Battle with no defending card: the target power is taken as 0, so the attacker's power
		// is highlighted unless it is negative.
		return newSIGNIAttackBattleLogEntry(cardIndex, null);
	}

	public static LogEntryCard newSIGNIAttackBattleLogEntry(CardIndex cardIndex, CardIndex cardIndexOP)
	{
		LogEntryCard entry = new LogEntryCard(cardIndex, cardIndexOP, LanguageParser.getString("UI_GAME_LOG_CARD_BATTLE"), ArrowsDirection.RIGHT);
		entry.addText("⚔");

		// Powers are doubles so that positive infinity can be held; it is shown as ∞, and any
		// other value is truncated to an int for display.
		double powerAttacker = cardIndex.getIndexedInstance().getPower().getValue();
		double powerTarget = cardIndexOP != null ? cardIndexOP.getIndexedInstance().getPower().getValue() : 0d;
		// The higher or equal side is drawn in khaki: with 12000 against 8000 the row reads 12000
		// (khaki) > 8000 (white), and with equal powers both sides are khaki and the sign is =.
		entry.addText(powerAttacker != Double.POSITIVE_INFINITY ? String.valueOf((int) powerAttacker) : "∞", powerAttacker >= powerTarget ? Color.KHAKI : Color.WHITE, 14);

		if (cardIndexOP != null) {
			entry.addText(powerAttacker != powerTarget ? powerAttacker > powerTarget ? ">" : "<" : "=");
			entry.addText(powerTarget != Double.POSITIVE_INFINITY ? String.valueOf((int) powerTarget) : "∞", powerTarget >= powerAttacker ? Color.KHAKI : Color.WHITE, 14);
		}
		return entry;
	}

	public static LogEntryCard newLRIGAttackLogEntry(EventAttack event)
	{
		LogEntryCard entry = new LogEntryCard(event, LanguageParser.getString("UI_GAME_LOG_CARD_ATTACK"), ArrowsDirection.RIGHT);
		entry.addText(GameConst.CardLocation.getIconByLocation(GameConst.CardLocation.LRIG));
		return entry;
	}

	public static LogEntryCard newPowerChangeLogEntry(EventPowerChanged event, double oldValue)
	{
		// No row for a change that leaves the value as it was; callers get null and must skip it.
		if (event.getNewValue() == oldValue) { return null; }

		LogEntryCard entry = new LogEntryCard(event, LanguageParser.getString("UI_GAME_LOG_CARD_POWER"));
		entry.addText(oldValue != Double.POSITIVE_INFINITY ? String.valueOf((int) oldValue) : "∞", Color.WHITE, 14);
		entry.addText("➞");
		// A new value of zero or below is highlighted in khaki, so 5000 ➞ 0 shows the 0 in khaki
		// while 3000 ➞ 8000 stays white.
		entry
			.addText(event.getNewValue() != Double.POSITIVE_INFINITY ? String.valueOf((int) event.getNewValue()) : "∞",
					event.getNewValue() > 0 ? Color.WHITE : Color.KHAKI, 14);
		return entry;
	}

	public static LogEntryCard newGrowLogEntry(EventGrow event)
	{
		// The label ends with the icon of the location the caller card reports.
		LogEntryCard entry = new LogEntryCard(event, LanguageParser.getString("UI_GAME_LOG_CARD_GROW")
				+ " " + GameConst.CardLocation.getIconByLocation(event.getCaller().getLocation()));
		// The caller's level comes first in khaki, followed by the arrow and the source card's
		// level.
		entry.addText(String.valueOf(event.getCaller().getLevel().getValue()), Color.KHAKI);
		entry.addText("🡬");
		entry.addText(String.valueOf(event.getSource().getLevel().getValue()));
		return entry;
	}

	public static LogEntryCard newEnerPayLogEntry(CardIndex cardIndex, List<ActionEnerPay.PaidEnerData> listPaidEnerData)
	{
		return newEnerPayLogEntry(cardIndex, null, null, listPaidEnerData);
	}

	public static LogEntryCard newEnerPayLogEntry(CardIndex cardIndex, Ability sourceAbility, AbilityCost sourceCost,
			List<ActionEnerPay.PaidEnerData> listPaidEnerData)
	{
		// No arrow strip is drawn; with a non-null sourceCost the row also gets the cost icon and
		// the tinted background.
		LogEntryCard entry = new LogEntryCard(cardIndex, null, sourceAbility, sourceCost, LanguageParser
			.getString("UI_GAME_LOG_CARD_PAY_ENER"), ArrowsDirection.NONE);
		// Update entry with paid ener icon
		FlowPane content = new FlowPane();
		content.setPadding(new Insets(0d, 0d, 0d, 5d));
		content.setAlignment(Pos.CENTER);
		content.setHgap(5d);
		content.setVgap(5d);
		// One column per paid ener: the colour icon, a down arrow and a 21 by 29 thumbnail of the
		// card used to pay. An empty list leaves an empty FlowPane.
		for (ActionEnerPay.PaidEnerData enerData : listPaidEnerData) {
			VBox container = new VBox();
			container.setAlignment(Pos.CENTER);
			container.setSpacing(2d);
			ImageView imageEner = new ImageView(Main.getImageCache().getColorIcon(enerData.cardColor()));
			Text textArrow = new Text("⬇");
			textArrow.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 12d));
			textArrow.setFill(Color.WHITE);
			ImageView imageCard = createCardImage(enerData.cardIndex());
			imageCard.setFitWidth(21.0d);
			imageCard.setFitHeight(29.0d);
			container.getChildren().addAll(imageEner, textArrow, imageCard);
			content.getChildren().add(container);
		}
		// The FlowPane goes into the custom HBox, which exists because the action string passed
		// above is non-null.
		entry.getCustomContent().getChildren().add(content);
		return entry;
	}

	public static LogEntryCard newMoveLogEntry(EventMove event, AbilityConst.ActionDescription actionHint)
	{
		// The destination is the move location carried by the event.
		return newMoveLogEntry(event, event.getMoveLocation(), actionHint);
	}

	public static LogEntryCard newMoveLogEntry(GameEvent event, GameConst.CardLocation newLocation, AbilityConst.ActionDescription actionHint)
	{
		// The origin is whatever location the caller reports at the moment this is called.
		return newMoveLogEntry(event, event.getCaller().getLocation(), newLocation, actionHint);
	}

	public static LogEntryCard newMoveLogEntry(GameEvent event, GameConst.CardLocation oldLocation, GameConst.CardLocation newLocation,
			AbilityConst.ActionDescription actionHint)
	{
		// The action hint supplies the label; the row then reads old location icon ➞ new location
		// icon.
		LogEntryCard entry = new LogEntryCard(event, actionHint.getActionDescription());
		entry.addText(GameConst.CardLocation.getIconByLocation(oldLocation));
		entry.addText("➞");
		entry.addText(GameConst.CardLocation.getIconByLocation(newLocation));
		return entry;
	}

	public static LogEntryCard newUppedLogEntry(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost)
	{
		// Plain rows with no extra symbols; the arrow strip points left by default.
		return new LogEntryCard(caller, source, sourceAbility, sourceCost, LanguageParser.getString("UI_GAME_LOG_CARD_UP"));
	}

	public static LogEntryCard newDownedLogEntry(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost)
	{
		return new LogEntryCard(caller, source, sourceAbility, sourceCost, LanguageParser.getString("UI_GAME_LOG_CARD_DOWN"));
	}

	public static LogEntryCard newFlipLogEntry(CardIndex caller, CardIndex source, Ability sourceAbility, CardConst.CardFace cardFace)
	{
		// Any face other than BACK counts as face up. No cost is passed, so the row never gets the
		// cost icon, tinted background or guard label.
		return new LogEntryCard(caller, source, sourceAbility, null, LanguageParser.getString(
			cardFace == CardConst.CardFace.BACK ? "UI_GAME_LOG_CARD_FACEDOWN" : "UI_GAME_LOG_CARD_FACEUP"));
	}

	/**
	 * Ability description panel for constant abilities; stays null otherwise and is what
	 * getExtraNode returns.
	 */
	private StackPane nodeExtra;
	/**
	 * Holds the symbols factories append; created only when the action is non-null.
	 */
	private HBox contentCustom;

	private LogEntryCard(GameEvent event, String action)
	{
		// Event rows default to a left-pointing arrow strip.
		this(event, action, ArrowsDirection.LEFT);
	}

	private LogEntryCard(GameEvent event, String action, ArrowsDirection arrowsDirection)
	{
		// Unpacks caller, source, ability and cost from the event.
		this(event.getCallerCardIndex(), event.getSourceCardIndex(), event.getSourceAbility(), event.getSourceCost(), action, arrowsDirection);
	}

	private LogEntryCard(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, String action)
	{
		this(caller, source, sourceAbility, sourceCost, action, ArrowsDirection.LEFT);
	}

	private LogEntryCard(CardIndex caller, CardIndex source, String action, ArrowsDirection arrowsDirection)
	{
		this(caller, source, null, null, action, arrowsDirection);
	}

	private LogEntryCard(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, String action,
			ArrowsDirection arrowsDirection)
	{
		// The caller's gradient is laid first and a second one for the source is stacked on it,
		// each picked by CardIndex.isOwnCard for that card. Rows caused by an ability are dimmed
		// to half opacity.
		StackPane backgrounds = new StackPane();
		backgrounds.getChildren().add(LogEntry.createGradientBackground(true, CardIndex.isOwnCard(caller)));
		if (source != null) {
			backgrounds.getChildren().add(LogEntry.createGradientBackground(false, CardIndex.isOwnCard(source)));
		}
		if (sourceAbility != null) {
			backgrounds.setOpacity(0.5d);
		}
		getChildren().add(backgrounds);
		// Content
		BorderPane borderPane = new BorderPane();
		borderPane.setPadding(new Insets(10d));
		// * Left card image *
		borderPane.setLeft(LogEntry.createCardImage(caller));
		// * Card name *
		if (caller.getCardReference() != null) {
			Text textCardName = new Text(caller.getCardReference().getName());
			textCardName.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12d));
			textCardName.setFill(Color.WHITE);
			textCardName.setWrappingWidth(250d);
			textCardName.setTextAlignment(TextAlignment.CENTER);
			borderPane.setTop(textCardName);
			BorderPane.setMargin(textCardName, new Insets(0d, 0d, 5d, 0d));
			BorderPane.setAlignment(textCardName, Pos.CENTER);
		}
		// * Text *
		VBox content = new VBox();
		content.setPadding(new Insets(10d, 0d, 0d, 0d));
		content.setAlignment(Pos.TOP_CENTER);
		content.setSpacing(5d);
		if (action != null) {
			if (!action.isEmpty()) {
				Text textAction = new Text(action);
				textAction.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14d));
				textAction.setFill(Color.KHAKI);
				textAction.setFontSmoothingType(FontSmoothingType.LCD);
				// Paying a cost during the guard step relabels the row with the guard text,
				// whatever action the factory supplied.
				if (sourceCost != null && Game.getCurrentGame().getGameRules().isGuardStep()) {
					textAction.setText(LanguageParser.getString("UI_GAME_LOG_CARD_GUARD"));
				}
				content.getChildren().add(textAction);
			}
			if (arrowsDirection != ArrowsDirection.NONE) {
				Text textArrows = new Text(arrowsDirection == ArrowsDirection.LEFT ? "◀◀◀◀◀◀" : "▶▶▶▶▶▶");
				textArrows.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12d));
				textArrows.setFill(Color.WHITE);
				content.getChildren().add(textArrows);
			}
			// Created even when the action text is empty, so factories can still append to it.
			contentCustom = new HBox();
			contentCustom.setAlignment(Pos.CENTER);
			contentCustom.setPadding(new Insets(5d, 0d, 0d, 0d));
			contentCustom.setSpacing(5d);
			content.getChildren().add(contentCustom);
		}
		borderPane.setCenter(content);
		// * Right card image *
		StackPane containerRight = new StackPane();
		containerRight.setAlignment(Pos.BOTTOM_LEFT);
		ImageView cardImageRight = LogEntry.createCardImage(source);
		// Reference comparison: when a card acts on itself the right-hand copy is faded to 75
		// percent.
		if (source == caller) {
			cardImageRight.setOpacity(0.75d);
		}
		containerRight.getChildren().add(cardImageRight);
		borderPane.setRight(containerRight);
		// * Left overlay *
		if (sourceAbility != null || sourceCost != null) {
			// Only constant abilities get the link toggle; its selected state drives both
			// visibility and layout management of the description panel, which starts hidden and
			// takes no space until toggled.
			if (sourceAbility instanceof ConstantAbility) {
				ToggleButton button = new ToggleButton("🔗");
				button.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 10d));
				button.setMinSize(18d, 18d);
				button.setMaxSize(18d, 18d);
				button.setPadding(Insets.EMPTY);
				StackPane.setMargin(button, new Insets(0d, 0d, 12d, 5d));
				StackPane.setAlignment(button, Pos.BOTTOM_LEFT);
				nodeExtra = LogEntry.createCardAbilityDescription(sourceAbility);
				nodeExtra.setBorder(UIConst.Style.BORDER_GAME_LOG_ENTRY);
				nodeExtra.setVisible(false);
				nodeExtra.setManaged(false);
				nodeExtra.visibleProperty().bind(button.selectedProperty());
				nodeExtra.managedProperty().bind(button.selectedProperty());
				getChildren().add(button);
			}
			// Large overlay icon: no cost gives the lightning bolt, a cost outside the guard step
			// the money bag, and a cost during the guard step the shield.
			Text textIcon = new Text(sourceCost == null ? "🗲" : !Game.getCurrentGame().getGameRules().isGuardStep() ? "💰" : "🛡");
			textIcon.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 72d));
			textIcon.setFill(Color.KHAKI);
			StackPane.setAlignment(textIcon, Pos.CENTER_LEFT);
			// Lifted 15 pixels higher when the caller has no indexed instance.
			StackPane.setMargin(textIcon, new Insets(0d, 0d, caller.getIndexedInstance() != null ? 0d : 15d, -10d));
			getChildren().add(textIcon);
			if (sourceCost != null) {
				setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 128, 0.2d), null, null)));
			}
			// Shifts the content 35 pixels right to leave room for the overlay icon.
			StackPane.setMargin(borderPane, new Insets(0d, 0d, 0d, 35d));
		}
		// Added last, so it is painted above the backgrounds, the overlay icon and the toggle.
		getChildren().add(borderPane);
	}

	public Node getExtraNode()
	{
		// Null unless the row was built for a constant ability.
		return nodeExtra;
	}

	public HBox getCustomContent()
	{
		return contentCustom;
	}

	private void addText(String s)
	{
		// Defaults to white text at size 21.
		addText(s, Color.WHITE);
	}

	private void addText(String s, Color color)
	{
		addText(s, color, 21);
	}

	private void addText(String s, Color color, int size)
	{
		Text text = new Text(s);
		// The Symbola file is loaded only to learn its family name, which is then requested in
		// bold at the same size.
		text.setFont(Font.font(Font.loadFont("file:fonts/Symbola-12.ttf", size).getFamily(), FontWeight.BOLD, size));
		text.setFill(color);
		text.setFontSmoothingType(FontSmoothingType.LCD);
		// Appends to the custom HBox, so the action given to the constructor must have been
		// non-null.
		contentCustom.getChildren().add(text);
	}
}
