/*
 * Builds the deck editor's card list as a VBox of grid rows, one row per card, each showing art, a
 * face marker, play format icons, restriction badges and stats. resetSortingList copies every
 * cached card, orders it and draws the first max rows; updateSortingList takes a caller's list
 * instead, and expandList raises max by 5 and redraws. Two shared buttons are placed into
 * whichever row the mouse enters and are removed on exit. Clicking a row adds its shown image set
 * to the deck, and the grow line button also adds lower LRIG levels, opening pickers one after
 * another where a level has several choices.
 */
package open.batoru.catalog;

import static javafx.scene.Cursor.DEFAULT;
import static javafx.scene.Cursor.HAND;
import static open.batoru.catalog.UtilCardDataFormatter.formatCoins;
import static open.batoru.catalog.UtilCardDataFormatter.formatColor;
import static open.batoru.catalog.UtilCardDataFormatter.formatCost;
import static open.batoru.catalog.UtilCardDataFormatter.formatLRIGType;
import static open.batoru.catalog.UtilCardDataFormatter.formatLevel;
import static open.batoru.catalog.UtilCardDataFormatter.formatLimit;
import static open.batoru.catalog.UtilCardDataFormatter.formatPower;
import static open.batoru.catalog.UtilCardDataFormatter.formatSIGNIClass;
import static open.batoru.data.CardConst.CardType.ARTS;
import static open.batoru.data.CardConst.CardType.LRIG;
import static open.batoru.data.CardConst.CardType.SPELL;
import static open.batoru.parsers.RestrictedCardsParser.formatRestrictTooltipText;
import static open.batoru.parsers.RestrictedCardsParser.formatSimultaneousRestrictTooltipText;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Main;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardConst.CardFace;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.CardLoader;
import open.batoru.data.Cost;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;
import open.batoru.parsers.UnreleasedCardsParser;
import open.batoru.ui.UI;
import open.batoru.ui.deck.CardImageSetPicker;

public final class CardCatalog implements Catalog {
	
	/**
	 * Holds only the card rows; updateCatalog empties it and rebuilds every row, so rows never
	 * persist between redraws.
	 */
	private final VBox contentNode;
	
	/**
	 * One instance serves every row: the enter handler adds it to the hovered row's image
	 * container and reassigns its action, so its action always targets the last card entered.
	 */
	private final Button buttonImageSet;
	private final Button buttonGrowLine;
	
	/**
	 * Stored and returned for callers; the rendering code here never reads it.
	 */
	private SearchFilter filter;
	/**
	 * Ordered cards to show; only the first max entries are turned into rows.
	 */
	private List<Card> sortingList;
	
	/**
	 * An empty string means no bias. Otherwise it selects image set sorting and the image set each
	 * row displays.
	 */
	private String imageSetBias = "";
	/**
	 * Row cap, set to 15 by resetSortingList and raised by expandList.
	 */
	private int max;
	
	public CardCatalog() {
		contentNode = new VBox();
		contentNode.setAlignment(Pos.TOP_CENTER);
		contentNode.setPadding(new Insets(10));
		contentNode.setSpacing(10);
		contentNode.getStyleClass().add("ui_deck_panel");
		
		buttonImageSet = new Button("🎨");
		buttonImageSet.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18));
		buttonImageSet.setPadding(Insets.EMPTY);
		buttonImageSet.setPrefSize(30, 30);
		buttonImageSet.getStyleClass().add("ui_deck_panel_button_art");
		
		buttonGrowLine = new Button("🔢");
		buttonGrowLine.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18));
		buttonGrowLine.setPadding(Insets.EMPTY);
		buttonGrowLine.setPrefSize(30, 30);
		buttonGrowLine.getStyleClass().add("ui_deck_panel_button_art");
		
		// Only the grow line button gets an anchor, so it sits at the bottom left of the image
		// while the image set button stays at the top left.
		AnchorPane.setBottomAnchor(buttonGrowLine, 0.0);
		
		// Runs last so a new catalog is already filled with its first 15 rows.
		resetSortingList();
	}
	
	public void setSearchFilter(SearchFilter filter) {
		this.filter = filter;
	}
	
	public SearchFilter getSearchFilter() {
		return filter;
	}
	
	@Override
	public void updateCatalog() {
		contentNode.getChildren().clear();
		
		// Row count is the smaller of max and the list size, e.g. max 15 with 40 cards gives 15
		// rows, with 8 cards gives 8.
		for(int i = 0; i < max && i < sortingList.size(); i++) {
			Card cardObject = sortingList.get(i);
			//Add card info header
			GridPane infoGrid = new GridPane();
			infoGrid.setPadding(new Insets(2));
			infoGrid.setHgap(5);
			infoGrid.setVgap(5);
			
			//Card type, LRIG type, color
			CardType cardType = cardObject.getType().getPrimaryValue();
			CardDataLRIGType cardLRIGType = cardObject.getLRIGType();
			CardDataColor cardColor = cardObject.getColor();
			
			//[PHOTO]
			AnchorPane imageContainer = new AnchorPane();
			
			// Captured by the handlers below, so the preview, the click and the grow line button
			// all use this same image set.
			String displayImageSet = cardObject.getImageSets().getImageSetByPrefixBias(imageSetBias);
			ImageView imageCard = new ImageView(Main.getImageCache().getCardImage(displayImageSet));
			imageCard.setFitWidth(63);
			imageCard.setFitHeight(87);
			
			// The clip matches the 63x87 fitted image and rounds its corners with 9 pixel arcs.
			Rectangle clip = new Rectangle(63, 87);
			clip.setArcWidth(9);
			clip.setArcHeight(9);
			
			imageCard.setClip(clip);
			imageContainer.getChildren().add(imageCard);
			 
			// Double-faced cards get A at the top left for the front face and B at the bottom
			// right otherwise, split by a dashed line from the top right corner to the bottom
			// left.
			if(cardObject.getDoubleFacedCardPairObject() != null) {
				Text textFace;
				
				if(cardObject.getCardFace() == CardFace.FRONT) {
					textFace = new Text("A");
					AnchorPane.setTopAnchor(textFace, 3.0);
					AnchorPane.setLeftAnchor(textFace, 6.0);
				} else {
					textFace = new Text("B");
					AnchorPane.setBottomAnchor(textFace, 3.0);
					AnchorPane.setRightAnchor(textFace, 6.0);
				}
				textFace.getStyleClass().add("ui_deck_panel_text_red");
				textFace.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24));
				
				Line faceSeparator = new Line(63, 0, 0, 87);
				faceSeparator.setStroke(Color.RED);
				faceSeparator.getStrokeDashArray().add(8.0);
				
				imageContainer.getChildren().addAll(faceSeparator, textFace);
			}
			
			//[PLAY FORMAT]
			double offsetAnchor = 0;
			// Icons stack upward from the bottom right, 23 pixels apart, skipping ALLSTAR; two
			// allowed formats land at offsets 0 and 23.
			for(PlayFormat playFormat : CardConst.PlayFormat.values()) {
				if(playFormat != PlayFormat.ALLSTAR && cardObject.isAllowedInPlayFormat(playFormat)) {
					ImageView iconPlayFormat = new ImageView(Main.getImageCache().getPlayFormatIcon(playFormat));
					AnchorPane.setBottomAnchor(iconPlayFormat, offsetAnchor);
					AnchorPane.setRightAnchor(iconPlayFormat, 0.0);
					offsetAnchor += 23;
					imageContainer.getChildren().add(iconPlayFormat);
				}
			}
			
			//[BANLIST RESTRICT]
			RestrictType cardRestrictType = cardObject.getBanlistRestriction();
			// Any non-null release date counts here and shows the unreleased badge.
			boolean isUnreleased = cardObject.getReleaseDate() != null;
			boolean isRestricted = cardRestrictType != RestrictType.NONE;
			boolean isSimultaneous = cardObject.getBanlistSimultaneousNum() != 0;
			
			// Badges stack at the top left in the fixed order unreleased, restricted,
			// simultaneous.
			if(isRestricted || isSimultaneous || isUnreleased) {
				
				VBox restrictContainer = new VBox();
				restrictContainer.setSpacing(2);
				AnchorPane.setTopAnchor(restrictContainer, 0.0);
				AnchorPane.setLeftAnchor(restrictContainer, 0.0);
				
				if(isUnreleased) {
					ImageView restrictUnreleasedImage = new ImageView(Main.getImageCache().getUnreleasedRestrictIcon());
					
					Tooltip toolTip = new Tooltip(UnreleasedCardsParser.formatUnreleasedTooltipText(cardObject));
					Tooltip.install(restrictUnreleasedImage, toolTip);
					
					restrictContainer.getChildren().add(restrictUnreleasedImage);
				}
				
				if(isRestricted) {
					ImageView restrictImage = new ImageView(Main.getImageCache().getBanlistRestrictIcon(cardRestrictType));
					
					Tooltip toolTip = new Tooltip(formatRestrictTooltipText(cardRestrictType));
					Tooltip.install(restrictImage, toolTip);
					
					restrictContainer.getChildren().add(restrictImage);
				}
				
				if(isSimultaneous) {
					ImageView restrictSimultaneousImage = new ImageView(Main.getImageCache().getBanlistRestrictSimultaneousIcon());
					
					Tooltip toolTip = new Tooltip(formatSimultaneousRestrictTooltipText(cardObject));
					Tooltip.install(restrictSimultaneousImage, toolTip);
					
					restrictContainer.getChildren().add(restrictSimultaneousImage);
				}
				
				imageContainer.getChildren().add(restrictContainer);
			}
			
			//[CARD INFO]
			Text nameText = new Text(cardObject.getName());
			
			Text typeText = new Text(cardType.getLabel());
			
			// Outside the jp language, an empty translated name marks the name in red.
			if(!Main.getSettings().getGameLanguage().equals("jp") && cardObject.getTranslatedName().isEmpty()) {
				nameText.getStyleClass().add("ui_deck_panel_text_red");
			}
			Text colorText = new Text(formatColor(cardColor));
			
			Text LRIGTypeText = new Text();
			Text classAndCoinsText = new Text();
			Text powerAndLimitText = new Text();
			
			//Add to grid
			infoGrid.add(imageContainer, 0, 0, 1, 4);
			// The image spans rows 0 to 3 of column 0 and the name spans columns 1 to 4 of row 0;
			// column 1 row 2 is filled below with either cost or level.
			infoGrid.add(nameText, 1, 0, 4, 1);
			infoGrid.add(typeText, 1, 1);
			infoGrid.add(colorText, 2, 1);
			infoGrid.add(classAndCoinsText, 2, 2);
			infoGrid.add(LRIGTypeText, 2, 3);
			infoGrid.add(powerAndLimitText, 1, 3);
			
			// These four types show cost instead of level, and their LRIG type is formatted with
			// the true flag.
			if(cardType == ARTS || cardType == SPELL 
					|| cardType == CardType.KEY || cardType == CardType.PIECE) {
				
				int cardCost = Cost.getOriginalCostAsNumber(cardObject);
				Text costText = new Text(formatCost(cardCost));
				infoGrid.add(costText, 1, 2);
				
				LRIGTypeText.setText(formatLRIGType(cardLRIGType, true));
				
			} else {
				int cardLevel = cardObject.getLevel();
				Text levelText = new Text(formatLevel(cardLevel));
				infoGrid.add(levelText, 1, 2);
				
				if(cardType == CardType.LRIG || cardType == CardType.LRIG_ASSIST) {
					// The limit takes the power slot; the second argument is true only for
					// LRIG_ASSIST.
					powerAndLimitText.setText(formatLimit(cardObject.getLimit(), cardType == CardType.LRIG_ASSIST));
				
					//Level 0 names are shown in bold
					if(cardLevel == 0) {
						// A null family and a negative size keep the default family and size, so
						// only the weight changes.
						nameText.setFont(Font.font(null, FontWeight.BOLD, -1));
					}
					
					int cardCoins = cardObject.getCoins();
					// Coins text is left empty at zero or below.
					if(cardCoins > 0) {
						classAndCoinsText.setText(formatCoins(cardCoins));
					} 
					
					LRIGTypeText.setText(formatLRIGType(cardLRIGType, false));
					
				} else {
					// Every other type shows power, class and LRIG type.
					CardDataSIGNIClass cardSIGNIClass = cardObject.getCardClass();
					
					powerAndLimitText.setText(formatPower(cardObject.getPower()));
					classAndCoinsText.setText(formatSIGNIClass(cardSIGNIClass));
					LRIGTypeText.setText(formatLRIGType(cardLRIGType, true));
				}
			}
			
			//On mouse enter
			infoGrid.setOnMouseEntered(e -> {
				//Change cursor mouse
				infoGrid.setCursor(HAND);
				infoGrid.getStyleClass().add("ui_deck_panel_highlight");
				
				//Update card large preview
				if(!e.isAltDown()) {
					// Holding Alt while entering keeps the preview on the previous card.
					UI.getTabDeck().getCardPreview().update(displayImageSet);
				}
				
				//Image set picker
				if(cardObject.getImageSets().getImageSetsNum() > 1) {
					imageContainer.getChildren().add(buttonImageSet);
					buttonImageSet.setOnAction(event -> {
						CardImageSetPicker picker = new CardImageSetPicker(cardObject.getImageSets().getDataArray(), imageSetPicked -> {
							UI.getTabDeck().setCardImageSetPicker(null);
							if(imageSetPicked != null) {
								UI.getTabDeck().getDeckBuilder().addNewCardToDeck(imageSetPicked);
							}
						});
						UI.getTabDeck().setCardImageSetPicker(picker);
					});
				}
				
				//Auto-add the growline to deck
				if(cardObject.getLevel() >= 1) {
					if(CardType.isLRIG(cardObject.getType())) {
						imageContainer.getChildren().add(buttonGrowLine);
						buttonGrowLine.setOnAction(event -> {
							
							//Image sets cached for image picker
							String cardSet = displayImageSet.substring(0, displayImageSet.lastIndexOf("-"));
							ArrayList<List<String>> cacheImageSets = new ArrayList<>();
							
							//Add each lower level of the growline
							for(int level = 0; level < cardObject.getLevel(); level++) {
								int refLevel = level;
								
								// Candidates need a matching LRIG type and the same primary color;
								// at level 0 any LRIG type card of level 0 qualifies, otherwise
								// level and type must match the hovered card.
								List<Card> cards = CardLoader.getCachedDataCardObjectArray().stream().filter(c -> {
									
									if(c.getLRIGType().matches(cardObject.getLRIGType())) {
										if(c.getColor().getPrimaryValue() == cardObject.getColor().getPrimaryValue()) {
											
											return (refLevel == 0 && c.getLevel() == 0 && c.getType().matches(LRIG)) 
													|| (c.getLevel() == refLevel && c.getType().matches(cardObject.getType()));
										}
									}
									
									return false;
									
								}).toList();
								
								if(!cards.isEmpty()) {
									List<String> imageSets = cards.stream().flatMap(c -> c.getImageSets().getDataArray().stream()).toList();
									// A level is auto-added when it is level 0, has exactly one
									// image set, or all its cards have empty descriptions; the
									// image set from the same set prefix is preferred, else the
									// first one.
									if(level == 0 || imageSets.size() == 1 || cards.stream().allMatch(c -> c.getDescription().isEmpty())) {
										
										String foundImageSet = imageSets.stream().filter(imageSet -> imageSet.startsWith(cardSet)).findFirst().orElse(imageSets.getFirst());
										UI.getTabDeck().getDeckBuilder().addNewCardToDeck(foundImageSet);
										
									} else {
										// Levels with real alternatives are kept, in ascending
										// level order, for the pickers.
										cacheImageSets.add(imageSets);
									}
								}
							}
							// The hovered card is added after its lower levels and before any
							// picker opens.
							UI.getTabDeck().getDeckBuilder().addNewCardToDeck(displayImageSet);
							
							//Pick
							if(!cacheImageSets.isEmpty()) {
								// Started only when at least one level was deferred, since
								// recursivePick reads index 0 unchecked.
								recursivePick(cacheImageSets, 0);
							}
						});
					}
				}
			});
			
			//On mouse exit
			infoGrid.setOnMouseExited(e -> {
				infoGrid.setCursor(DEFAULT);
				infoGrid.getStyleClass().remove("ui_deck_panel_highlight");
				
				// removeAll ignores a button that was never added to this row.
				imageContainer.getChildren().removeAll(buttonImageSet, buttonGrowLine);
			});
			
			//Add to deck
			infoGrid.setOnMouseClicked(e -> {
				// Only primary clicks add a card; other buttons do nothing.
				if(e.getButton() != MouseButton.PRIMARY) {
					return;
				}
				UI.getTabDeck().getDeckBuilder().addNewCardToDeck(displayImageSet);
			});
			
			contentNode.getChildren().add(infoGrid);
		}
	}
	
	/**
	 * Opens the picker for index current; its callback, on a pick or a null, opens the next index
	 * until the last, so pickers appear one at a time in list order.
	 */
	private void recursivePick(List<List<String>> cacheImageSets, int current) {
		CardImageSetPicker picker = new CardImageSetPicker(cacheImageSets.get(current), imageSetPicked -> {
			UI.getTabDeck().setCardImageSetPicker(null);
			
			if(imageSetPicked != null) {
				UI.getTabDeck().getDeckBuilder().addNewCardToDeck(imageSetPicked);
			}
			
			if(current + 1 != cacheImageSets.size()) {
				recursivePick(cacheImageSets, current + 1);
			}
		});
		UI.getTabDeck().setCardImageSetPicker(picker);
	}
	
	public void expandList() {
		// Each call shows five more rows, rebuilding all of them rather than appending.
		max += 5;
		updateCatalog();
	}
	
	@Override
	public void resetSortingList() {
		// Works on a copy of the cached cards so sorting does not reorder the cache itself.
		max = 15;
		sortingList = new ArrayList<>(CardLoader.getCachedDataCardObjectArray());
		if(imageSetBias.isEmpty()) {
			CardSorter.sortByUniqueRandom(sortingList);
		} else {
			CardSorter.sortByImageSet(imageSetBias, sortingList);
		}
		updateCatalog();
	}
	
	@Override
	public void updateSortingList(List<Card> newList) {
		//Update card list
		sortingList = newList;
		
		if(imageSetBias.isEmpty()) {
			CardSorter.sortByName(sortingList);
		} else {
			CardSorter.sortByImageSet(imageSetBias, sortingList);
		}
		updateCatalog();
	}
	
	@Override
	public void resetCatalogScroll() {
		UI.getTabDeck().resetCatalogScroll();
	}
	
	@Override
	public void updateCardsCountMessage(int count) {
		UI.getTabDeck().updateCardsCountMessage(count);
	}
	
	@Override
	public List<Card> getSortingList() {
		return sortingList;
	}
	
	@Override
	public void setImageSetBias(String imageSetPrefix) {
		// Only stores the prefix; it takes effect on the next reset or update of the sorting list.
		this.imageSetBias = imageSetPrefix;
	}
	
	public VBox getCatalogContent() {
		return contentNode;
	}
}
