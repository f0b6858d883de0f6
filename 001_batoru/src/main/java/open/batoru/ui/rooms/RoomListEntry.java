/*
 * The base for room list rows: a bordered pane with main content in the center and extra content
 * below it. Selecting sets the player's current room to this row's room and deselecting clears it,
 * so only one joined room is tracked through `Player`. Hover adds a highlight style only while the
 * player is in no room.
 */
package open.batoru.ui.rooms;

import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import open.batoru.core.Player;
import open.batoru.core.rooms.Room;

public abstract class RoomListEntry extends BorderPane {
	
	private final Room room;
	
	/**
	 * Makes `select` and `deselect` no-ops when repeated, so the style class and current room are
	 * set once.
	 */
	private boolean isSelected;
	
	/** The main content of this Room. */
	private final StackPane content = new StackPane();
	/** Additional content of this Room. */
	private final StackPane contentExtra = new StackPane();
	
	public RoomListEntry(Room room) {
		this.room = room;
		setPadding(new Insets(4));
		getStyleClass().add("ui_rooms_panel_list_entry");
		// Subclasses may replace these handlers, as `RecentGameEntry` does for the entered event.
		setOnMouseEntered(_ -> onMouseEntered());
		setOnMouseExited(_ -> onMouseExited());
		setCenter(content);
		setBottom(contentExtra);
	}
	
	public StackPane getContent() { return content; }
	
	public StackPane getContentExtra() { return contentExtra; }
	
	public void onMouseEntered() {
		// Set the "Highlight" style only if this Player is not in any Room.
		// As soon as the Player joins a Room, highlighting would stop.
		if (Player.getCurrentRoom() == null) getStyleClass().add("ui_rooms_panel_list_entry_highlight");
	}
	
	public void onMouseExited() { getStyleClass().remove("ui_rooms_panel_list_entry_highlight"); }
	
	public void select() {
		if (isSelected) return;
		
		isSelected = true;
		getStyleClass().add("ui_rooms_panel_list_entry_selected");
		// Selecting is what records the joined room for the rest of the UI.
		Player.setCurrentRoom(room);
	}
	
	public void deselect() {
		if (!isSelected) return;
		
		isSelected = false;
		getStyleClass().remove("ui_rooms_panel_list_entry_selected");
		// The highlight is removed too, since it may have been added while the pointer was over
		// the row.
		getStyleClass().remove("ui_rooms_panel_list_entry_highlight");
		Player.setCurrentRoom(null);
	}
	
	public boolean isSelected() { return isSelected; }
	
	public void hide() {
		// Unmanaged as well as invisible so the list closes the gap.
		setManaged(false);
		setVisible(false);
	}
	
	public void show() {
		setManaged(true);
		setVisible(true);
	}
	
	/**
	 * Called by `RoomList.removeEntry` after the row leaves the list.
	 */
	public abstract void onEntryRemoved();
	
	public Room getRoom() { return room; }
	
}
