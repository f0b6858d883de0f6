/*
 * A vertical list of room rows, kept both in a map by room id for lookup and in a `VBox` for
 * display. Add, remove and clear change both together, and sorting rebuilds the box's children
 * from the map's values. Locking lays a throbber over the dimmed list.
 */
package open.batoru.ui.rooms;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.ui.Throbber;
import open.batoru.ui.UIConst;

public class RoomList extends StackPane {
	
	private final VBox content = new VBox();
	private final Throbber throbber = new Throbber();
	private final Map<Integer, RoomListEntry> entries = new HashMap<Integer, RoomListEntry>();
	
	private boolean isLocked;
	
	public RoomList() {
		throbber.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT_OVERLAY);
		// Negative spacing makes each row overlap the one above it by one pixel.
		content.setSpacing(-1);
		getChildren().add(content);
	}
	
	public void addEntry(RoomListEntry entry) { addEntry(entry, true); }
	
	public void addEntry(RoomListEntry entry, boolean shouldPrioritizePlayer) {
		if (entry == null) return;
		
		entries.put(entry.getRoom().getRoomId(), entry);
		
		// Own room will always appear at the top
		content.getChildren().add(shouldPrioritizePlayer && !entry.getRoom().getPlayerData(Game.GamePlayerRole.HOST).getPlayerName().equals(Player.getUsername()) ? content.getChildren().size() : 0, entry);
	}
	
	public void removeEntry(int roomId) {
		final RoomListEntry entry = entries.get(roomId);
		// `onEntryRemoved` runs only when the row really was a child of the list; an unknown id
		// removes nothing.
		if (content.getChildren().remove(entry)) entry.onEntryRemoved();
		entries.remove(roomId);
	}
	
	public RoomListEntry getEntry(int roomId) { return entries.get(roomId); }
	
	/**
	 * Every row in the map is reordered, hidden ones included, and the box's children are replaced
	 * with the sorted list.
	 */
	public void sortEntries(Comparator<RoomListEntry> comparator) {
		final List<RoomListEntry> sortedEntries = entries.values().stream()
				.sorted(comparator)
				.toList();
		
		content.getChildren().clear();
		content.getChildren().addAll(sortedEntries);
	}
	
	public int getTotalEntries() { return entries.size(); }
	
	public void clearAllEntries() {
		entries.clear();
		content.getChildren().clear();
	}
	
	public boolean containsEntry(int roomId) { return entries.containsKey(roomId); }
	
	public void setLock(boolean set) {
		// The contains checks keep repeated calls from adding the throbber twice or stopping an
		// absent one.
		if (set && !getChildren().contains(throbber)) {
			getChildren().add(throbber);
			throbber.playAnimation();
			content.setOpacity(0.75);
		} else if (!set && getChildren().contains(throbber)) {
			getChildren().remove(throbber);
			throbber.stopAnimation();
			content.setOpacity(1.0);
		}
		isLocked = set;
	}
	
	public boolean isLocked() { return isLocked; }
	
	public final VBox getContent() { return content; }

}
