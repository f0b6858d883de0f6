package open.batoru.game._3d;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Cursor;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import open.batoru.Main;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.Zone;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.game.overlay.window.OverlayWindowCardList;
import open.batoru.game.overlay.window.OverlayWindowViewDeck;
import open.batoru.parsers.LanguageParser;

/**
 * <p>
 * Represents a magnifying glass button that allows player to view the underlying cards in a stacked zone.
 * </p>
 */
public class CardViewUnderCardsButton extends Plane {

	private OverlayWindowCard sourceWindow; //Stores the parent window to remove temporarily when an 'under' picker window is opened.
	private CardPicker sourcePicker;
	private Timeline aniFlash;
	
	@SuppressWarnings("exports")
	public CardViewUnderCardsButton() {
		super(96, Main.getImageCache().getBorderTextureImage(TargetFilter.TargetHint.LOOK));
		setCursor(Cursor.HAND);
		// Clicks anywhere inside the plane's bounds count as hits.
		setPickOnBounds(true);
	}	
	
	/**
	 * <p>
	 * Sets the parent window and the card picker used for picking from the under list.
	 * </p>
	 *
	 * @param window Parent window to hide while the under window is opened
	 * @param picker Card picker to get the allowed choice of under cards
	 */
	public void setSourcePicker(OverlayWindowCard window, CardPicker picker) {
		sourceWindow = window;
		sourcePicker = picker;
	}
	
	
	/**
	 * <p>
	 * Sets the owner zone which this button resides. This is mainly used for determining the fixed translate Y-pos based on zone's alignment
	 * as well as attaching the zone's underlying list to this button's click event.
	 * </p>
	 */
	@SuppressWarnings("exports")
	public void setOwnerZone(Zone zone) {
		// The button sits half of 238 (119) units off centre, negative for flipped zones.
		setTransY( (zone.isFlipped() ? -238 : 238) * 0.5 );
		
		// Deck zones open the deck view window instead of the under list.
		if(!GameConst.CardLocation.isDeck(zone.getZoneLocation())) {
			setOnMouseClicked(e -> {
				if(OverlayWindow.isAddedToFieldOverlay("under" + zone)) return; //Prevent multiple "View Under" popup.
				
				// subList is a view backed by the zone's list, not a copy. For example, with 3
				// cards it holds indices 0 and 1.
				List<Card3D> listUnder = zone.getZoneLocation() != GameConst.CardLocation.CHECK_ZONE ? zone.getZoneCardList().subList(0, zone.getTotalCards() - 1) : zone.getZoneCardList(); //Top card is not included in the list, except in the check zone.
				
				OverlayWindowCardList window;
				// With no picker attached, the window is only a preview.
				if(sourceWindow == null && sourcePicker == null) {
					window = new OverlayWindowCardList(LanguageParser.getString("UI_GAME_WINDOW_UNDER_TITLE_VIEW"), null, listUnder); //If there's no picker, just show a preview window.
					window.setIsInformationWindow();
				}
				else {
					window = new OverlayWindowCardList(LanguageParser.getString(zone.getZoneLocation() != GameConst.CardLocation.CHECK_ZONE ? "UI_GAME_WINDOW_UNDER_TITLE_CHOICE" : "UI_GAME_WINDOW_TARGET_DESC"), null, listUnder, sourcePicker, 0);
					// The parent window stays removed until the under window is confirmed, and
					// then it is re-added.
					OverlayWindow.removeFromFieldOverlay(sourceWindow);
				}
				// This alias is the key the duplicate check above looks for.
				window.setAlias("under" + zone);
				OverlayWindow.addToFieldOverlay(window);
				
				//Add additional action after confirm button is pressed so user can click card from parent window after confirming under window.
				window.getConfirmButton().setOnAction(event -> {
					OverlayWindow.removeFromFieldOverlay(window);
					
					if(sourcePicker != null) {
						for(Card3D card3D : window.getChangedPickedStateList()) {
							sourcePicker.pick(card3D); //Pass the changed picks on to the source picker.
						}
					}
					
					if(sourceWindow != null) {
						OverlayWindow.addToFieldOverlay(sourceWindow);
						
						//If there's only 1 pick required, emulate a confirm button click in the parent window.
						if(sourcePicker != null && sourcePicker.getMaxPicks() == 1 && !sourcePicker.getPickedList().isEmpty()) sourceWindow.getConfirmButton().fire();
					}
				});
				
				// Consuming the click keeps it from reaching the card beneath.
				e.consume();
			});
		}
		else setOnMouseClicked(e -> {
			showViewDeckWindow(zone);
			e.consume();
		});
	}
	
	/**
	 * <p>
	 * Plays a flashing animation that cycles between green and white to highlight this button indefinitely until asked to stop.
	 * </p>
	 */
	public void playFlashAnimation() {
		// Calling this again restarts the flash instead of stacking timelines.
		if(aniFlash != null) aniFlash.stop();
		
		// Each 500 ms cycle turns lime at 250 ms and white at 500 ms.
		aniFlash = new Timeline(new KeyFrame(Duration.millis(250), e -> getMaterial().setDiffuseColor(Color.LIME))
								, new KeyFrame(Duration.millis(500), e -> getMaterial().setDiffuseColor(Color.WHITE)));
		
		// A cycle count of -1 (Animation.INDEFINITE) repeats until stopFlashAnimation is called.
		aniFlash.setCycleCount(-1);
		aniFlash.play();
	}
	
	/**
	 * <p>
	 * Stops the flashing animation that cycles between green and white.
	 * </p>
	 */
	public void stopFlashAnimation() {
		if(aniFlash == null) return;
		
		aniFlash.stop();
		aniFlash = null;
		// The colour is reset because stopping mid-cycle can leave the button lime.
		getMaterial().setDiffuseColor(Color.WHITE);
	}
	
	/**
	 * <p>
	 * Shows the viewable deck window.
	 * </p>
	 * @param zone Owner zone.
	 */
	public static void showViewDeckWindow(Zone zone) {
		// The zone must have a top card, because the deck owner is read from it.
		OverlayWindowViewDeck window = new OverlayWindowViewDeck(CardIndex.getOriginalOwner(zone.getTopCard().getCardIndex().getId()), zone.getZoneLocation());
		window.setAlias("view" + zone);
		window.setIsInformationWindow();
		
		OverlayWindow.addToFieldOverlay(window);
		window.getConfirmButton().setOnAction(e -> OverlayWindow.removeFromFieldOverlay(window));
	}

	/**
	 * <p>
	 * Contains 3D card objects that currently have this view under button allowed to be shown.
	 * </p>
	 */
	private static final List<Card3D> listAllowedUnderTargetCards = new ArrayList<>();

	/**
	 * <p>
	 * Adds 3D card object to list of allowed under cards, shows its "View Under" button and plays a flash animation on it.
	 * </p>
	 *
	 * @param card3D 3D card object that is accessible as long as the "View Under" button is still present
	 */
	public static void addToAllowedUnderTargetsList(Card3D card3D) {
		card3D.showViewCardsUnderButton();
		card3D.getViewUnderCardsButton().playFlashAnimation();
		listAllowedUnderTargetCards.add(card3D);
	}
	
	/**
	 * <p>
	 * Clears the list of allowed under cards that are responsible for flashing animation.<br>
	 * Also hides view under button immediately.
	 * </p>
	 */
	public static void clearAllowedUnderTargetsList() {
		listAllowedUnderTargetCards.forEach(card3D -> {
			// The picker is reset so later clicks open a preview-only window.
			card3D.getViewUnderCardsButton().setSourcePicker(null, null);
			card3D.getViewUnderCardsButton().stopFlashAnimation();
			card3D.hideViewCardsUnderButton();
		});
		listAllowedUnderTargetCards.clear();
	}
	
	/**
	 * <p>
	 * Gets a list of 3D card objects that are added to allowed under list.
	 * </p>
	 *
	 * @return A list of 3D card objects that are added to allowed under list.
	 */
	public static List<Card3D> getAllowedUnderTargetsList() {
		return listAllowedUnderTargetCards;
	}
}
