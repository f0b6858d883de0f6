package open.batoru.ui.rooms;

import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.core.rooms.Room;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.replays.UtilReplays;

public class SavedGameEntry extends LiveGameEntry
{
	private final int gameId;

	public SavedGameEntry(ReplayDataParser replayParser, Room room)
	{
		super(room);

		this.gameId = replayParser.getGameId();

		//configure the labels at the top
		final HBox top = new HBox();
		top.setSpacing(5);

		final Text textGameId = new Text("#" + gameId);
		final Text textFileName = new Text(replayParser.getFileName());
		// The file name uses the warning style for any result other than SUCCESS. Only
		// FAILED_TO_READ and INVALID_FORMAT are filtered out before this point, so partly parsed
		// replays still reach it.
		textFileName.getStyleClass().add(replayParser.getLastParseResult() == ReplayDataParser.ParseResult.SUCCESS
			? "ui_rooms_panel_saved_list_entry_info_text"
			: "ui_rooms_panel_saved_list_entry_warn_text");

		top.getChildren().addAll(textGameId, textFileName);
		StackPane.setAlignment(top, Pos.TOP_LEFT);
		getContent().getChildren().addFirst(top);

		//configure the replay format label at the bottom right
		final Text textVersion = new Text("(" + replayParser.getReplayVersionAsString() + ")");
		textVersion.getStyleClass().add(textFileName.getStyleClass().getFirst());
		StackPane.setAlignment(textVersion, Pos.BOTTOM_RIGHT);
		getContent().getChildren().addFirst(textVersion);

		// Each addFirst pushes earlier children back, so the background ends at index 0 and is
		// drawn beneath the version text and top labels, which sit above the content inherited
		// from LiveGameEntry.
		getContent().getChildren().addFirst(UtilReplays.createReplayEntryGradientBackground(replayParser.isWin()));

		//update the room properties
		room.getTurnCountProperty().set(replayParser.getTotalTurns());
		// HOST holds the replay owner's side and GUEST the opponent's, matching the names set in
		// prepareFakeRoom.
		room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGCenterImageProperty().set(replayParser.getOwnCenterLRIGImageSet());
		room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistLeftImageProperty().set(replayParser.getOwnAssistLeftLRIGImageSet());
		room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistRightImageProperty().set(replayParser.getOwnAssistRightLRIGImageSet());
		room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGCenterImageProperty().set(replayParser.getOPCenterLRIGImageSet());
		room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistLeftImageProperty().set(replayParser.getOPAssistLeftLRIGImageSet());
		room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistRightImageProperty().set(replayParser.getOPAssistRightLRIGImageSet());
		room.getPlayerData(Game.GamePlayerRole.HOST).getLifeClothCountProperty().set(replayParser.getOwnLifeClothCount());
		room.getPlayerData(Game.GamePlayerRole.GUEST).getLifeClothCountProperty().set(replayParser.getOPLifeClothCount());

		//add an event to open the replay when the player clicks on this entry
		setOnMouseClicked((MouseEvent event) -> {
			// Checked on every click rather than once at construction, so the entry follows the
			// current watch permission.
			if (UtilReplays.canWatchGames())
				ReplayStartProcedure.play(replayParser);
		});

		//show the replay as semi-transparent if it failed to parse
		if (replayParser.getLastParseResult() != ReplayDataParser.ParseResult.SUCCESS)
			setOpacity(0.5D);

		//add an event to change the entry background color when the player hovers over it
		setOnMouseEntered((MouseEvent event) -> {
			if (UtilReplays.canWatchGames())
				getStyleClass().add("ui_rooms_panel_list_entry_highlight");
		});
		// Removal runs without the permission check, so a highlight added earlier is always
		// cleared.
		setOnMouseExited((MouseEvent event) -> getStyleClass().remove("ui_rooms_panel_list_entry_highlight"));
	}

	public int getGameId()
	{
		return gameId;
	}

	/** Builds an empty Room instance from the data in a ReplayDataParser object. */
	public static Room prepareFakeRoom(ReplayDataParser parser)
	{
		final Room room = new Room(0, 0, parser.getPlayFormat(), Room.StartingPlayer.RANDOM, parser.getUsername());

		//set the opponent's name
		room.getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(parser.getUsernameOP());

		return room;
	}
}
