/*
 * A list row for a past game, built from one split data row. `prepareFakeRoom` first makes a
 * `Room` from fields 2, 3 and 6, and the constructor then fills turn count, images and life cloth
 * counts from the rest. Clicking downloads the replay by checksum and plays it if replays can be
 * watched. A static flag shared by every instance allows only one download at a time.
 */
package open.batoru.ui.rooms;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.service.GameDataDownloadService;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.replays.UtilReplays;

public class RecentGameEntry extends LiveGameEntry {
	
	/**
	 * Static, so one pending download blocks clicks on every recent game row, not just this one.
	 */
	private static boolean isDownloadingReplayData;
	
	/**
	 * Reads fields 0 (checksum), 5 (game id), 7 (turns), 8 (win), 9 to 14 (images) and 15 to 16
	 * (life cloth); a non-numeric field in 5, 7, 15 or 16 throws `NumberFormatException`.
	 */
	public RecentGameEntry(String[] data, Room room) {
		super(room);
		
		final String checksum = data[0];
		final int gameId = Integer.parseInt(data[5]);
		final boolean isWin = Boolean.parseBoolean(data[8]);
		
		final HBox content = new HBox();
		content.setSpacing(5);
		final Text textGameId = new Text("#" + gameId);
		content.getChildren().add(textGameId);
		
		StackPane.setAlignment(content, Pos.TOP_LEFT);
		// Both are inserted at index 0, so the gradient ends up first and is drawn beneath the id
		// text.
		getContent().getChildren().addFirst(content);
		getContent().getChildren().addFirst(UtilReplays.createReplayEntryGradientBackground(isWin));
		
		
		room.getTurnCountProperty().set(Integer.parseInt(data[7]));
		room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGCenterImageProperty().set(data[9]);
		room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistLeftImageProperty().set(data[10]);
		room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistRightImageProperty().set(data[11]);
		room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGCenterImageProperty().set(data[12]);
		room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistLeftImageProperty().set(data[13]);
		room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistRightImageProperty().set(data[14]);
		room.getPlayerData(Game.GamePlayerRole.HOST).getLifeClothCountProperty().set(Integer.parseInt(data[15]));
		room.getPlayerData(Game.GamePlayerRole.GUEST).getLifeClothCountProperty().set(Integer.parseInt(data[16]));
		
		// The flag prevents repeated clicks from starting multiple downloads
		setOnMouseClicked(_ -> {
			if (isDownloadingReplayData || !UtilReplays.canWatchGames()) return;
			
			isDownloadingReplayData = true;
			final GameDataDownloadService service = new GameDataDownloadService(checksum, pathTemp -> {
				// Cleared before the watch check so a later click can start a new download even if
				// this one isn't played.
				isDownloadingReplayData = false;
				if (!UtilReplays.canWatchGames()) return;
				
				final ReplayDataParser parser = new ReplayDataParser(pathTemp);
				parser.parse();
				
				ReplayStartProcedure.play(parser);
				
				// Uses the current game, so it stays after ReplayStartProcedure.play. A replay that
				// could not be read, such as a failed download, starts no game.
				if (parser.getLastParseResult() == ReplayDataParser.ParseResult.SUCCESS)
					Game.getCurrentGame().getFakeReceiver().setSourceReplayChecksum(checksum);
			});
			service.start();
		});
		
		// Replaces the base class hover handler, so the highlight depends on replay availability
		// instead of the current room.
		setOnMouseEntered(_ -> {
			if (UtilReplays.canWatchGames()) getStyleClass().add("ui_rooms_panel_list_entry_highlight");
		});
		setOnMouseExited(_ -> getStyleClass().remove("ui_rooms_panel_list_entry_highlight"));
	}
	
	/**
	 * Must be called before the constructor, which expects this room; field 6 is the format id, 2
	 * goes to the constructor and 3 becomes the guest name.
	 */
	public static Room prepareFakeRoom(String[] data) {
		final Room room = new Room(0, 0, CardConst.PlayFormat.getPlayFormatById(Integer.parseInt(data[6])), Room.StartingPlayer.RANDOM, data[2]);
		room.getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(data[3]);
		return room;
	}
	
}
