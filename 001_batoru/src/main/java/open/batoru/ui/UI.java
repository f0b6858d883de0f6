/*
 * Builds the application's main tab bar inside a shared AnchorPane root and lets other code
 * address tabs by their UITab object. init must run first: it creates the tabs in a fixed order
 * and records each UITab in listUITabs at the same index as its Tab. Every lookup method then
 * turns a UITab into a tab position with indexOf. A listener on each tab keeps currentTab up to
 * date and forwards selection changes to that tab's callbacks.
 */
package open.batoru.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;

import open.batoru.parsers.LanguageParser;
import open.batoru.ui.chat.UITabChat;
import open.batoru.ui.deck.UITabDeck;
import open.batoru.ui.game.UITabGame;
import open.batoru.ui.home.UITabHome;
import open.batoru.ui.rooms.UITabRooms;
import open.batoru.ui.settings.UITabSettings;

public final class UI {

	private static final AnchorPane root = new AnchorPane();
	private static final TabPane tabNavigation = new TabPane();
	/**
	 * Runs parallel to tabNavigation's tab list. Tabs without content hold null here so that later
	 * indices stay aligned.
	 */
	private static final List<UITab> listUITabs = new ArrayList<>();
	/**
	 * Set when a tab becomes selected and not cleared on deselection, so it stays null until some
	 * tab's selected event fires.
	 */
	private static UITab currentTab;
	private static UITabHome tabHome;
	private static UITabRooms tabRooms;
	private static UITabChat tabChat;
	private static UITabDeck tabDeck;
	private static UITabGame tabGame;

	public static void init() {
		tabNavigation.setTabMinWidth(80.0);
		tabNavigation.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		// Java evaluates these arguments left to right, so the order of the addNewTab calls, and
		// therefore of listUITabs, matches the tab order.
		tabNavigation.getTabs().setAll(
				addNewTab("UI_TAB_HOME", tabHome = new UITabHome(), true),
				addNewTab("UI_TAB_ROOMS", tabRooms = new UITabRooms(), false),
				addNewTab("UI_TAB_CHAT", tabChat = new UITabChat(), false),
				addNewTab("UI_TAB_DECK_EDIT", tabDeck = new UITabDeck(), true),
				addNewTab("UI_TAB_SETTINGS", new UITabSettings(), true),
				addNewTab("UI_TAB_PROFILE", null, false),
				addNewTab("UI_TAB_LEADERBOARDS", null, false),
				addNewTab("UI_TAB_TOURNAMENT", null, false),
				addNewTab("UI_TAB_GAME", tabGame = new UITabGame(), false)
		);
		addToRoot(tabNavigation, 0.0, 0.0, 0.0, 0.0);
	}

	private static Tab addNewTab(String tokenML, UITab uiTab, boolean enabled) {
		final Tab tab = new Tab(LanguageParser.getString(tokenML));
		// The plain label is kept in user data so that setTabInfo rebuilds the text from it rather
		// than stacking one suffix on another.
		tab.setUserData(LanguageParser.getString(tokenML));
		tab.setDisable(!enabled);
		listUITabs.add(uiTab);
		if (uiTab != null) {
			tab.setContent(uiTab.getTabRoot());
			tab.selectedProperty().addListener((ov, oldValue, newValue) -> {
				if (newValue) {
					currentTab = uiTab;
					uiTab.onSelected();
				} else {
					uiTab.onDeselected();
				}
			});
		}
		return tab;
	}

	public static void selectTab(UITab uiTab) {
		final int idTab = listUITabs.indexOf(uiTab);
		if (idTab == -1) {
			return;
		}
		// A disabled tab is enabled before selection so that the tab the user is sent to can be
		// used.
		if (tabNavigation.getTabs().get(idTab).isDisabled()) {
			tabNavigation.getTabs().get(idTab).setDisable(false);
		}
		tabNavigation.getSelectionModel().select(idTab);
	}

	public static void setTabEnabled(UITab uiTab, boolean isEnabled) {
		final int idTab = listUITabs.indexOf(uiTab);
		if (idTab == -1) {
			return;
		}
		tabNavigation.getTabs().get(idTab).setDisable(!isEnabled);
	}

	public static boolean isTabEnabled(UITab uiTab) {
		final int idTab = listUITabs.indexOf(uiTab);
		if (idTab == -1) {
			return false;
		}
		return !tabNavigation.getTabs().get(idTab).isDisabled();
	}

	public static void setTabInfo(UITab uiTab, String info) {
		final int idTab = listUITabs.indexOf(uiTab);
		if (idTab == -1) {
			return;
		}
		// For example, a label "Chat" with info " (3)" gives "Chat (3)", and a later call with ""
		// restores "Chat".
		tabNavigation.getTabs().get(idTab).setText(tabNavigation.getTabs().get(idTab).getUserData() + info);
	}

	public static String getTabInfo(UITab uiTab) {
		final int idTab = listUITabs.indexOf(uiTab);
		// Returns the text after the stored label, " (3)" in the example above, or null when the
		// tab is unknown.
		return (idTab != -1) ? tabNavigation.getTabs().get(idTab).getText().substring(tabNavigation.getTabs().get(idTab).getUserData().toString().length()) : null;
	}

	public static UITab getCurrentTab() {
		return currentTab;
	}

	public static UITabHome getTabHome() {
		return tabHome;
	}

	public static UITabRooms getTabRooms() {
		return tabRooms;
	}

	public static UITabChat getTabChat() {
		return tabChat;
	}

	public static UITabDeck getTabDeck() {
		return tabDeck;
	}

	public static UITabGame getTabGame() {
		return tabGame;
	}

	public static AnchorPane getRoot() {
		return root;
	}

	/**
	 * With all four anchors at 0 the node stretches to fill the root, as init does for the tab
	 * bar.
	 */
	public static void addToRoot(Node node, double anchorTop, double anchorRight, double anchorBottom, double anchorLeft) {
		root.getChildren().add(node);
		AnchorPane.setTopAnchor(node, anchorTop);
		AnchorPane.setRightAnchor(node, anchorRight);
		AnchorPane.setBottomAnchor(node, anchorBottom);
		AnchorPane.setLeftAnchor(node, anchorLeft);
	}

	/**
	 * Callbacks that the tab listener in addNewTab calls when a tab gains or loses selection.
	 */
	public interface Selectable {

		public void onSelected();

		public void onDeselected();

	}

	private UI() {
	}

}
