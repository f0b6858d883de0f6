/*
 * Builds the deck-editing tab and keeps its controls in step with the current deck held by Main's
 * settings. The constructor lays out four areas around a StackPane root: a card preview on the
 * left, deck buttons and catalog filters on top, the main and LRIG deck panes in the centre, and a
 * scrolling card catalog on the right. Each filter control's listener forwards its value to the
 * catalog's SearchFilter, so the catalog must exist before the user touches any control. Pickers
 * are shown as overlays by adding them to the root StackPane. Other classes call updateDeckStatus
 * and the count methods to refresh the deck's status, totals and compatible-format icons after the
 * deck changes.
 */
package open.batoru.ui.deck;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Main;
import open.batoru.catalog.CardCatalog;
import open.batoru.catalog.CardPreview;
import open.batoru.catalog.SearchFilter;
import open.batoru.core.Deck;
import open.batoru.core.Deck.DeckStatus;
import open.batoru.core.Deck.DeckType;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardSIGNIClass;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst.Style;
import open.batoru.ui.UITab;

public class UITabDeck extends UITab
{
	private final DeckBuilder 		builder = new DeckBuilder();
	/**
	 * Root of the tab. Overlays such as the image-set picker and the advanced-filters picker are
	 * stacked on top of the layout by adding them to this pane and removing them again.
	 */
	private final StackPane deckContainer= new StackPane();
	private CardPreview 			cardPreview;
	private CardCatalog 			cardCatalog;
	private CardImageSetPicker 		picker;
	private CardCountBar 			countBar;
	private FlowPane 				flowPaneMain;
	private FlowPane 				flowPaneLRIG;
	private TextField				deckFileNameTextBox;
	private Button					buttonLoad;
	private Button					buttonSave;
	private Button					buttonClear;
	private ScrollPane 				scrollCatalog;
	private AdvancedFiltersPicker	pickerAdvancedFilters;
	
	/**
	 * Built at field initialisation rather than in showFilterButtons, so the reset button's lambda
	 * and the search listener both refer to this single instance.
	 */
	private final TextField					filterSearch = new TextField();
	private ComboBox<String>				filterType;
	private ComboBox<String>				filterColor;
	private ComboBox<String>				filterLRIGType;
	private ComboBox<String>				filterClass;
	private ComboBox<String>				filterSets;
	private ComboBox<String>				filterRestrict;
	private TextField						filterLevel, filterPower;
	private CheckBox						filterLifeBurst;
	private CheckBox						filterGuard;
	private ComboBox<String>				filterFormat;
	
	private HBox							iconListCompatibleFormats;
	private ImageView 						iconDeckStatus;
	private Text							messageDeckStatus;
	private Text							messageDeckInfo;
	private Text							messageCardsCount;
	
	/**
	 * The build order matters: showCatalog runs last, so cardCatalog is still null while the
	 * filter listeners are registered. That is only fine because no listener fires before
	 * construction ends.
	 */
	public UITabDeck()
	{
		showCardPreview();
		showButtons();
		showDeck();
		showCatalog();
		
		// Added last so that every panel is already attached to the tab before its root container
		// is installed.
		addToTabRoot(deckContainer);
	}
	
	private void showCardPreview()
	{
		StackPane preview = new StackPane();
		preview.setPadding(new Insets(10));
		preview.setPrefWidth(250);
		preview.getStyleClass().add("ui_deck_panel");
		
		cardPreview = new CardPreview();
		
		preview.getChildren().add(cardPreview.getNode());
		addToTab(preview, UITab.Position.LEFT, new Insets(5));
	}
	
	/**
	 * Runs each time the tab is selected, so a theme change made elsewhere takes effect the next
	 * time the tab is shown.
	 */
	@Override
	public void onSelected()
	{
		// Under the dark theme the description web view blends with LIGHTEN; otherwise the blend
		// mode is cleared to null, which gives normal rendering.
		cardPreview.getDescriptionWebView().setBlendMode(!Main.getSettings().isUsingDarkTheme() ? null : BlendMode.LIGHTEN);
	}
	
	private void showButtons()
	{
		BorderPane panel = new BorderPane();
		panel.setStyle("-fx-font-size: 8pt;");
		panel.setLeft(showDeckButtons());
		panel.setCenter(showFilterButtons());
		
		addToTab(panel, UITab.Position.TOP, new Insets(5, 5, 0, 5));
	}
	
	private VBox showDeckButtons()
	{
		// 宣言
		
		VBox deckButtons = new VBox();
		deckButtons.setSpacing(10);
		deckButtons.getStyleClass().add("ui_deck_panel");
		
		HBox buttonBox = new HBox();
		buttonBox.setAlignment(Pos.CENTER_LEFT);
		buttonBox.setPadding(new Insets(5));
		buttonBox.setSpacing(5);
		
		Label labelDeck = new Label(LanguageParser.getString("UI_DECK_DISPLAY"));
		
		// Shows the current deck file name read-only (the field is disabled). It is refreshed
		// through updateCurrentDeckFileName.
		deckFileNameTextBox = new TextField(Main.getSettings().getCurrentDeckFileName());
		deckFileNameTextBox.setPrefWidth(200);
		deckFileNameTextBox.setDisable(true);
		
		buttonLoad = new Button(LanguageParser.getString("UI_DECK_BUTTON_LOAD"));
		buttonLoad.setPrefWidth(80);
		buttonLoad.setOnAction(e-> {Main.getSettings().loadDeckFile();});
		
		buttonSave = new Button(LanguageParser.getString("UI_DECK_BUTTON_SAVE"));
		buttonSave.setPrefWidth(80);
		buttonSave.setOnAction(e-> {Main.getSettings().saveDeckFile();});
								
		buttonClear = new Button(LanguageParser.getString("UI_DECK_BUTTON_CLEAR"));
		buttonClear.setPrefWidth(80);
		// Three steps, in this order: empty the deck model, remove the card nodes the builder
		// shows, then recompute the status text and icons from the now-empty deck.
		buttonClear.setOnAction(e-> {Main.getSettings().getCurrentDeck().clearDeck(); builder.clearAllCards(); updateDeckStatus();});
		
		Button buttonSnapshot = new Button("📷");
		// Loads the symbol font from a relative file path so that the camera glyph on the snapshot
		// button can be drawn.
		buttonSnapshot.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 12));
		buttonSnapshot.setOnAction(e-> DeckSnapshot.saveSnapshot());
		
		HBox statusBox = new HBox();
		statusBox.setAlignment(Pos.CENTER_LEFT);
		statusBox.setPadding(new Insets(5));
		statusBox.setSpacing(5);
		
		iconDeckStatus = new ImageView();
		
		messageDeckStatus = new Text();
		messageDeckStatus.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
		// Starts green. updateDeckStatus adds or removes the red class on top of this base class.
		messageDeckStatus.getStyleClass().add("ui_deck_panel_text_green");
		
		statusBox.getChildren().addAll(iconDeckStatus, messageDeckStatus);
		
		iconListCompatibleFormats = new HBox();
		iconListCompatibleFormats.setAlignment(Pos.CENTER_LEFT);
		iconListCompatibleFormats.setSpacing(5);
		
		statusBox.getChildren().add(iconListCompatibleFormats);
		
		HBox infoBox = new HBox();
		infoBox.setAlignment(Pos.CENTER_LEFT);
		infoBox.setPadding(new Insets(5));
		infoBox.setSpacing(5);
		
		messageDeckInfo = new Text();
		messageDeckInfo.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
		messageDeckInfo.setWrappingWidth(360);
		
		infoBox.getChildren().add(messageDeckInfo);
		
		// 配置
		
		buttonBox.getChildren().addAll(labelDeck, deckFileNameTextBox, buttonLoad, buttonSave, buttonClear, buttonSnapshot);
		
		deckButtons.getChildren().addAll(buttonBox, statusBox, infoBox);
		
		return deckButtons;
	}
	
	/**
	 * Builds a four-row grid of filters. Each control is given its initial value before its
	 * listener is attached, so the initial selection never calls into the still-null cardCatalog.
	 */
	private GridPane showFilterButtons()
	{
		// 宣言
		
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER_RIGHT);
		grid.setPadding(new Insets(5));
		grid.setHgap(5);
		grid.setVgap(5);
		grid.getStyleClass().add("ui_deck_panel");
		
		Label labelType = new Label(LanguageParser.getString("UI_DECK_FILTER_TYPE"));
		filterType = new ComboBox<>(OptionFilters.getTypeList());
		filterType.getSelectionModel().selectFirst();
		filterType.setPrefWidth(100);
		// Changing the card type first enables or disables the type-specific filters, then sets
		// the type filter. The disable listeners below re-send their own filter values during the
		// first step.
		filterType.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			// Wrapping the toggle in applyFiltersInLockedState groups the several filter calls
			// that the disable listeners trigger for a single type change.
			cardCatalog.getSearchFilter().applyFiltersInLockedState((filter)-> toggleFiltersByCardType(CardType.getTypeByLabel(newValue)));
			cardCatalog.getSearchFilter().filterType(CardType.getTypeByLabel(newValue));
		});
		
		Label labelColor = new Label(LanguageParser.getString("UI_DECK_FILTER_COLOR"));
		HBox boxFilterColor = new HBox();
		
		VBox boxColor = new VBox();
		filterColor = new ComboBox<>(OptionFilters.getColorList());
		filterColor.getSelectionModel().selectFirst();
		filterColor.setPrefWidth(90);
		filterColor.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterColor(CardColor.getColorByLabel(newValue));
		});
		ToggleButton buttonToggleColor2 = new ToggleButton("+");
		buttonToggleColor2.setMaxWidth(10);
		ComboBox<String> filterColor2 = new ComboBox<>(OptionFilters.getColorList());
		// The second colour box offers the same list minus its final entry.
		filterColor2.getItems().removeLast();
		filterColor2.getSelectionModel().selectFirst();
		filterColor2.setPrefWidth(90);
		filterColor2.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterColor2(CardColor.getColorByLabel(newValue));
		});
		// The second colour box takes up layout space and is visible only while the "+" toggle is
		// pressed.
		filterColor2.visibleProperty().bind(buttonToggleColor2.selectedProperty());
		filterColor2.managedProperty().bind(buttonToggleColor2.selectedProperty());
		boxColor.getChildren().addAll(filterColor, filterColor2);
		// When the toggle is pressed, its minimum height is set to twice the first box's height so
		// it spans both stacked boxes; for example, a 25-pixel box gives 50. When it is released,
		// the height drops back to 0 and the second colour is reset to its first entry, which
		// fires filterColor2 with that entry.
		buttonToggleColor2.setOnAction(e->
		{
			boolean isSelected = buttonToggleColor2.isSelected();
			buttonToggleColor2.setMinHeight(!isSelected ? 0 : filterColor.getHeight() * 2D);
			if(!isSelected) filterColor2.getSelectionModel().selectFirst();
		});
		
		boxFilterColor.getChildren().addAll(boxColor, buttonToggleColor2);
		
		Label labelTypeLRIG= new Label(LanguageParser.getString("UI_DECK_FILTER_LRIG"));
		filterLRIGType = new ComboBox<>(OptionFilters.getLRIGTypeList());
		filterLRIGType.getSelectionModel().selectFirst();
		filterLRIGType.setPrefWidth(100);
		filterLRIGType.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterLRIGType(CardLRIGType.getLRIGTypeByLabel(newValue));
		});
		
		Label labelSets = new Label(LanguageParser.getString("UI_DECK_FILTER_SETS"));
		filterSets = new ComboBox<>(OptionFilters.getSetsList());
		filterSets.getSelectionModel().selectFirst();
		filterSets.setPrefWidth(100);
		filterSets.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterSets(OptionFilters.parseSetOptionFilter(newValue));
		});
		
		grid.add(labelType , 0, 0);
		grid.add(filterType, 1, 0);
		grid.add(labelColor, 2, 0);
		grid.add(boxFilterColor, 3, 0);
		grid.add(labelTypeLRIG , 4, 0);
		grid.add(filterLRIGType, 5, 0);
		grid.add(labelSets, 6, 0);
		grid.add(filterSets, 7, 0);
		
		Label labelLevel = new Label(LanguageParser.getString("UI_DECK_FILTER_LEVEL"));
		filterLevel = new TextField();
		filterLevel.setPrefWidth(10);
		// The numerical formatter constrains what can be typed. The text is then parsed by
		// parseNumberOptionFilter on each change.
		filterLevel.setTextFormatter(OptionFilters.formatterNumerical());
		filterLevel.textProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterLevel(OptionFilters.parseNumberOptionFilter(newValue));
		});
		// When the field is disabled, an empty string is sent so the level filter is dropped; when
		// it is re-enabled, the text still in the field is applied again. The power field follows
		// the same pattern.
		filterLevel.disableProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterLevel(OptionFilters.parseNumberOptionFilter(newValue ? "" : filterLevel.getText()));
		});
		
		Label labelPower = new Label(LanguageParser.getString("UI_DECK_FILTER_POWER"));
		filterPower = new TextField();
		filterPower.setPromptText("×1000");
		filterPower.setTextFormatter(OptionFilters.formatterNumerical());
		filterPower.setPrefWidth(10);
		filterPower.textProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterPower(OptionFilters.parseNumberOptionFilter(newValue));
		});
		filterPower.disableProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterPower(OptionFilters.parseNumberOptionFilter(newValue ? "" : filterPower.getText()));
		});
		
		Label labelClass= new Label(LanguageParser.getString("UI_DECK_FILTER_CLASS"));
		filterClass = new ComboBox<>(OptionFilters.getSIGNIClassList());
		filterClass.getSelectionModel().selectFirst();
		filterClass.setPrefWidth(100);
		filterClass.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterClass(CardSIGNIClass.getSIGNIClassByLabel(newValue));
		});
		filterClass.disableProperty().addListener((observable, oldValue, newValue) ->
		{
			// When disabled, the class filter falls back to the list's first entry; when
			// re-enabled, it restores the entry that is still selected in the box.
			cardCatalog.getSearchFilter().filterClass(CardSIGNIClass.getSIGNIClassByLabel(newValue ? OptionFilters.getSIGNIClassList().getFirst() : filterClass.getSelectionModel().getSelectedItem()));
		});
		
		Label labelRestrict = new Label(LanguageParser.getString("UI_DECK_FILTER_RESTRICT"));
		filterRestrict = new ComboBox<String>(OptionFilters.getRestrictList());
		filterRestrict.getSelectionModel().selectFirst();
		filterRestrict.setPrefWidth(100);
		filterRestrict.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			// One restrict choice is parsed twice, into a normal value and a special value, and
			// both are passed together.
			cardCatalog.getSearchFilter().filterRestrict(OptionFilters.parseRestrictOptionFilter(newValue), OptionFilters.parseSpecialRestrictOptionFilter(newValue));
		});
		
		grid.add(labelLevel , 0, 1);
		grid.add(filterLevel, 1, 1);
		grid.add(labelPower , 2, 1);
		grid.add(filterPower, 3, 1);
		grid.add(labelClass , 4, 1);
		grid.add(filterClass, 5, 1);
		grid.add(labelRestrict , 6, 1);
		grid.add(filterRestrict, 7, 1);
		
		Button buttonReset = new Button(LanguageParser.getString("UI_DECK_FILTER_BUTTON_RESET"));
		buttonReset.setPrefWidth(100);
		// Resets every filter control to its starting value inside a single
		// applyFiltersInLockedState call, so each control's listener fires while the filter is
		// locked.
		buttonReset.setOnAction(e->
		{
		    UI.getTabDeck().getCardCatalog().getSearchFilter().applyFiltersInLockedState(filter->
		    {
		    	filterType.getSelectionModel().selectFirst();
				filterColor.getSelectionModel().selectFirst();
				// The second colour box is only reset while it is shown, because releasing its
				// toggle already resets it.
				if(buttonToggleColor2.isSelected()) filterColor2.getSelectionModel().selectFirst();
				filterLRIGType.getSelectionModel().selectFirst();
				filterSets.getSelectionModel().selectFirst();
				filterLevel.clear();
				filterPower.clear();
				filterClass.getSelectionModel().selectFirst();
				filterRestrict.getSelectionModel().selectFirst();
				// filterLifeBurst and filterGuard are created further down, but they exist by the
				// time the button can be clicked.
				filterLifeBurst.setIndeterminate(true);
				filterGuard.setIndeterminate(true);
				filterFormat.getSelectionModel().selectFirst();
				filterSearch.clear();
				// The advanced picker is created lazily on its first opening, so it may still be
				// null here.
				if(pickerAdvancedFilters != null) pickerAdvancedFilters.clear();
		    });
		});
		
		filterLifeBurst = new CheckBox(LanguageParser.getString("UI_DECK_FILTER_CHECKBOX_LIFEBURST"));
		// The checkbox has three states, starting indeterminate. The selected and indeterminate
		// listeners each send their own change, with false or true as the first argument.
		filterLifeBurst.setAllowIndeterminate(true);
		filterLifeBurst.setIndeterminate(true);
		filterLifeBurst.selectedProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterLifeBurst(false, newValue);
		});
		filterLifeBurst.indeterminateProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterLifeBurst(true, newValue);
		});
		// Disabling sends true for both arguments. Re-enabling sends the box's current
		// indeterminate and selected states. The guard checkbox below is handled the same way.
		filterLifeBurst.disableProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterLifeBurst(newValue || filterLifeBurst.isIndeterminate(), newValue || filterLifeBurst.isSelected());
		});
		
		filterGuard = new CheckBox(LanguageParser.getString("UI_DECK_FILTER_CHECKBOX_GUARD"));
		filterGuard.setAllowIndeterminate(true);
		filterGuard.setIndeterminate(true);
		filterGuard.selectedProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterGuard(false, newValue);
		});
		filterGuard.indeterminateProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterGuard(true, newValue);
		});
		filterGuard.disableProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterGuard(newValue || filterGuard.isIndeterminate(), newValue || filterGuard.isSelected());
		});
		
		Label labelFormat = new Label(LanguageParser.getString("UI_DECK_FILTER_FORMAT"));
		filterFormat = new ComboBox<>(OptionFilters.getFormatList());
		filterFormat.getSelectionModel().selectFirst();
		filterFormat.setPrefWidth(120);
		filterFormat.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().filterFormat(OptionFilters.parseFormatOptionFilter(newValue));
		});
		
		messageCardsCount = new Text();
		GridPane.setHalignment(messageCardsCount, HPos.CENTER);
		// messageCardsCount is created just above, so this first call can fill it with the loaded
		// card total.
		updateCardsCountMessage(CardLoader.getTotalCards());
		
		HBox checkBoxFilterContainer = new HBox();
		checkBoxFilterContainer.setAlignment(Pos.CENTER_LEFT);
		checkBoxFilterContainer.setSpacing(20);
		checkBoxFilterContainer.getChildren().addAll(filterLifeBurst, filterGuard, labelFormat, filterFormat);
		
		grid.add(buttonReset, 1, 2);
		// Spans columns 3 to 6 of row 2, so the checkboxes and the format box sit between the
		// reset button and the count text.
		grid.add(checkBoxFilterContainer, 3, 2, 4, 1);
		grid.add(messageCardsCount, 7, 2);
		
		ToggleButton buttonAdvanced = new ToggleButton(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED"));
		buttonAdvanced.setPrefWidth(100);
		// Each click alternates between adding the picker to the root StackPane and removing it;
		// the picker is built once and reused.
		buttonAdvanced.setOnAction(e->
		{
			if(pickerAdvancedFilters == null) pickerAdvancedFilters = new AdvancedFiltersPicker(buttonAdvanced);
			if(deckContainer.getChildren().contains(pickerAdvancedFilters)) deckContainer.getChildren().remove(pickerAdvancedFilters);
			else
			{
				// The theme is synced just before each showing, so a theme change made while the
				// picker was hidden is picked up.
				pickerAdvancedFilters.syncWithTheme();
				deckContainer.getChildren().add(pickerAdvancedFilters);
			}
		});
		
		Label labelSearch = new Label(LanguageParser.getString("UI_DECK_FILTER_SEARCH"));
		filterSearch.setPromptText(LanguageParser.getString("UI_DECK_FILTER_SEARCH_HINT"));
		filterSearch.setPrefWidth(100);
		// Runs a catalog search on every keystroke with the full current text.
		filterSearch.textProperty().addListener((observable, oldValue, newValue) ->
		{
			cardCatalog.getSearchFilter().search(newValue);
		});
		
		grid.add(buttonAdvanced, 1, 3);
		grid.add(labelSearch, 2, 3);
		grid.add(filterSearch, 3, 3, 5, 1);
		
		return grid;
	}

	/**
	 * The main deck pane grows to fill the height. The LRIG pane below it keeps a fixed 152-pixel
	 * height.
	 */
	private void showDeck()
	{
		// 宣言
		
		VBox content = new VBox();
		content.setSpacing(2);
		
		{
			countBar = new CardCountBar();
			// The negative bottom margin pulls the count bar 3 pixels down toward the main deck
			// pane beneath it.
			VBox.setMargin(countBar.getNode(), new Insets(0, 1, -3, 1));
			
			flowPaneMain = new FlowPane();
			flowPaneMain.getStyleClass().add("ui_deck_panel");
			
			ScrollPane scrollMain = new ScrollPane(flowPaneMain);
			scrollMain.setFitToWidth(true);
			scrollMain.setFitToHeight(true);
			scrollMain.setBackground(Style.BACKGROUND_TRANSPARENT);
			VBox.setVgrow(scrollMain, Priority.ALWAYS);
			
			flowPaneLRIG = new FlowPane();
			flowPaneLRIG.getStyleClass().add("ui_deck_panel");
			
			ScrollPane scrollLRIG = new ScrollPane(flowPaneLRIG);
			scrollLRIG.setFitToWidth(true);
			scrollLRIG.setFitToHeight(true);
			scrollLRIG.setBackground(Style.BACKGROUND_TRANSPARENT);
			scrollLRIG.setMinHeight(152);
			// Setting the maximum equal to the minimum fixes the LRIG area at 152 pixels whatever
			// the window height.
			scrollLRIG.setMaxHeight(scrollLRIG.getMinHeight());
			
			content.getChildren().addAll(countBar.getNode(), scrollMain, scrollLRIG);
		}
		
		// 配置
		
		addToTab(content, UITab.Position.CENTER, new Insets(5));
	}
	
	private void showCatalog()
	{
		// 宣言
		
		BorderPane panel = new BorderPane();
		
		cardCatalog = new CardCatalog();
		// The SearchFilter is given the catalog it filters, and all the filter listeners above
		// reach it through getSearchFilter.
		cardCatalog.setSearchFilter(new SearchFilter(cardCatalog));
		
		scrollCatalog = new ScrollPane(cardCatalog.getCatalogContent());
		scrollCatalog.setPrefWidth(250);
		scrollCatalog.setFitToWidth(true);
		scrollCatalog.setFitToHeight(true);
		// Loads more of the catalog list when the scroll reaches the bottom. A vvalue of 1.0 is
		// the ScrollPane's default maximum.
		scrollCatalog.vvalueProperty().addListener((observable, oldValue, newValue) -> 
		{
		    if(newValue.doubleValue() == 1.0) cardCatalog.expandList();
		});
		
		panel.setCenter(scrollCatalog);
		
		// 配置
		
		addToTab(panel, UITab.Position.RIGHT, new Insets(5));
	}
	
	/**
	 * Scrolls the catalog back to the top.
	 */
	public void resetCatalogScroll()
	{
		scrollCatalog.setVvalue(0);
	}
	
	/**
	 * Swaps the overlay picker: any previous picker is removed first, then the new one, if not
	 * null, is added and focused. Passing null just closes the current picker.
	 */
	public void setCardImageSetPicker(CardImageSetPicker picker)
	{
		if(this.picker != null) 
			deckContainer.getChildren().remove(this.picker);
		
		if(picker != null)
		{
			deckContainer.getChildren().add(picker);
			picker.requestFocus();
		}
		
		this.picker = picker;
		// Deck building is disabled while a picker is open and enabled again once it is cleared.
		getDeckBuilder().setDeckBuildingEnabled(picker == null);
	}
	
	public DeckBuilder getDeckBuilder()
	{
		return builder;
	}
	
	public CardPreview getCardPreview()
	{
		return cardPreview;
	}
	
	public CardCatalog getCardCatalog()
	{
		return cardCatalog;
	}
	
	public void updateCardsCountMessage(int count)
	{
		messageCardsCount.setText(LanguageParser.getString("UI_DECK_INFO_CARDS_NUM")+" "+count);
	}
	
	/**
	 * Produces two lines of text. For example, counts 38, 10 and 18 give the main count as 38 / 40
	 * with life burst 18 / 20, followed by the LRIG count of 10 against the current deck's own
	 * LRIG limit.
	 */
	public void updateDeckInfo(int countMain, int countLRIG, int countLifeBurst)
	{
		messageDeckInfo.setText(
				LanguageParser.getString("UI_DECK_INFO_CARDS_NUM_MAIN")+" "+countMain+" / 40"
				+" ("+LanguageParser.getString("UI_DECK_INFO_CARDS_NUM_LIFEBURST")+" "+countLifeBurst+" / 20)\n"
				+LanguageParser.getString("UI_DECK_INFO_CARDS_NUM_LRIG")+" "+countLRIG+" / "+Main.getSettings().getCurrentDeck().getLRIGCardsLimit()
		);
	}
	
	/**
	 * Recomputes the deck info text, the status message, the format icons and the good or bad icon
	 * from the current deck each time it is called.
	 */
	public void updateDeckStatus()
	{
		Deck currentDeck = Main.getSettings().getCurrentDeck();
		updateDeckInfo(currentDeck.getTotalCards(DeckType.MAIN), currentDeck.getTotalCards(DeckType.LRIG), currentDeck.getLifeBurstCount());
		
		DeckStatus deckStatus = currentDeck.getValidStatus();
		switch(deckStatus)
		{
		// Statuses with no case leave the previous message text unchanged.
		default: break;
		case ZEROLRIG: 			 	 		 messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_ZEROLRIG")); break;
		// The limits passed to the messages here (20, 40, 2, 1) are the same as those in
		// updateDeckInfo, and the LRIG limit is read from the deck.
		case CARDLIMIT_LIFEBURST:			 messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_COUNT_LIFEBURST", 20)); break;
		case CARDLIMIT_MAIN:				 messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_COUNT_MAIN", 40)); break;
		case CARDLIMIT_LRIG:				 messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_COUNT_LRIG", Main.getSettings().getCurrentDeck().getLRIGCardsLimit())); break;
		case CARDLIMIT_PIECE_LRIG:		 	 messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_PIECE_LRIG")); break;
		case CARDLIMIT_PIECE: 			 	 messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_PIECE_COUNT", 2)); break;
		case CARDLIMIT_PIECE_TEAM: 		 	 messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_PIECE_COUNT_TEAM", 1)); break;
		case RESTRICTED_SPECIAL:		 	 messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_RESTRICTED")); break;
		case RESTRICTED:				 	 messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_READY_RESTRICTED")); break;
		case UNRELEASED:					 messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_READY_UNRELEASED")); break;
		case READY:							 messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_READY")); break;
		}
		
		// The icons are cleared before they are rebuilt, so every call shows only the formats the
		// deck currently fits.
		iconListCompatibleFormats.getChildren().clear();
		for(PlayFormat playFormat : PlayFormat.values())
		{
			if(currentDeck.isPlayFormatCompatible(playFormat))
			{
				iconListCompatibleFormats.getChildren().add(new ImageView(Main.getImageCache().getPlayFormatIcon(playFormat)));
			}
		}
		
		// 正常/未発売
		if(deckStatus == DeckStatus.READY || deckStatus == DeckStatus.UNRELEASED)
		{
			iconDeckStatus.setImage(Main.getImageCache().getGoodIcon());
			// Only READY and UNRELEASED count as good. removeAll drops every copy of the red class
			// that earlier bad results added.
			messageDeckStatus.getStyleClass().removeAll("ui_deck_panel_text_red");
		}
		else
		{
			iconDeckStatus.setImage(Main.getImageCache().getBadIcon());
			// Every other status, including RESTRICTED, shows the bad icon and red text. The class
			// is added again on each bad call, so copies can build up until removeAll clears them.
			messageDeckStatus.getStyleClass().add("ui_deck_panel_text_red");
		}
	}
	
	public CardCountBar getCardCountBar()
	{
		return countBar;
	}
	
	/**
	 * Any deck type other than MAIN maps to the LRIG pane.
	 */
	public FlowPane getDeckContainerNode(DeckType deckType)
	{
		return deckType == DeckType.MAIN ? flowPaneMain : flowPaneLRIG;
	}
	
	public void updateCurrentDeckFileName()
	{
		deckFileNameTextBox.setText(Main.getSettings().getCurrentDeckFileName());
	}
	
	public Button getButtonLoad()
	{
		return buttonLoad;
	}
	
	public Button getButtonSave()
	{
		return buttonSave;
	}
	
	public Button getButtonClear()
	{
		return buttonClear;
	}
	
	/**
	 * A null type (no type chosen) enables every type-specific filter. Otherwise each filter stays
	 * enabled only for the types listed. For example, SPELL disables level, power, class and guard
	 * but keeps life burst enabled.
	 */
	private void toggleFiltersByCardType(CardType filterType)
	{
		// Level applies to LRIG, LRIG_ASSIST, SIGNI and RESONA. Power and class apply only to
		// SIGNI and RESONA.
		filterLevel.setDisable(filterType != null && filterType != CardType.LRIG 
                && filterType != CardType.LRIG_ASSIST 
                && filterType != CardType.SIGNI 
                && filterType != CardType.RESONA);

		filterPower.setDisable(filterType != null && filterType != CardType.SIGNI && filterType != CardType.RESONA);
		filterClass.setDisable(filterType != null && filterType != CardType.SIGNI && filterType != CardType.RESONA);
		// Life burst applies to SIGNI and SPELL, while guard applies to SIGNI alone.
		filterLifeBurst.setDisable(filterType != null && filterType != CardType.SIGNI && filterType != CardType.SPELL);
		filterGuard.setDisable(filterType != null && filterType != CardType.SIGNI);
	}
}
