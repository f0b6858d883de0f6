package open.batoru.ui.rooms;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;

import open.batoru.Main;
import open.batoru.core.Player;
import open.batoru.core.rooms.RoomCoordinator;
import open.batoru.networking.HTTPFileReader;
import open.batoru.networking.NetConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.ReplayDataParser;
import open.batoru.ui.UITab;

public class UITabRooms extends UITab
{
	private final RoomCoordinator coordinator = new RoomCoordinator();

	private final RoomList roomListLive = new RoomList();
	private final RoomList roomListOpen = new RoomList();
	private final RoomsControls controls = new RoomsControls();
	private final RoomList roomListRecent = new RoomList();
	private final RoomList roomListSaved = new RoomList();
	/** Referenced to make the tab name display the number of saved replays. */
	private final Tab tabSaved;

	public UITabRooms()
	{
		final TabPane tabGames = new TabPane();
		tabGames.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		tabGames.setSide(Side.LEFT);

		final ScrollPane scrollLive = new ScrollPane(roomListLive);
		scrollLive.setFitToWidth(true);
		scrollLive.setFitToHeight(true);
		scrollLive.getStyleClass().add("ui_rooms_panel");
		final Tab tabLive = new Tab("⚫ " + LanguageParser.getString("UI_ROOM_TAB_LIVE"), scrollLive);
		tabLive.setStyle("-fx-text-base-color: red;");

		final ScrollPane scrollRecent = new ScrollPane(roomListRecent);
		scrollRecent.setFitToWidth(true);
		scrollRecent.setFitToHeight(true);
		scrollRecent.getStyleClass().add("ui_rooms_panel");
		final Tab tabRecent = new Tab(LanguageParser.getString("UI_ROOM_TAB_RECENT"), scrollRecent);
		// The list is rebuilt from the server each time the tab is selected.
		tabRecent.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) updateRecentGamesList();
		});

		final ScrollPane scrollSaved = new ScrollPane(roomListSaved);
		scrollSaved.setFitToWidth(true);
		scrollSaved.setFitToHeight(true);
		scrollSaved.getStyleClass().add("ui_rooms_panel");
		tabSaved = new Tab(LanguageParser.getString("UI_ROOM_TAB_SAVED"), scrollSaved);
		tabSaved.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) updateSavedReplaysList();
		});
		// Must run after tabSaved is assigned, because setSavedReplaysCount writes to it.
		showInitialSavedReplaysCount();

		tabGames.getTabs().addAll(tabLive, tabRecent, tabSaved);

		final ScrollPane scrollRooms = new ScrollPane(roomListOpen);
		scrollRooms.setFitToWidth(true);
		scrollRooms.setFitToHeight(true);
		scrollRooms.getStyleClass().add("ui_rooms_panel");

		final HBox content = new HBox();
		content.setPadding(new Insets(5));

		//set the minimum width for the controls and the open games panel
		tabGames.setMinWidth(490);
		controls.getNode().setMinWidth(240);

		//set the size proportion of the three panels
		tabGames.prefWidthProperty().bind(content.widthProperty().multiply(0.30));
		scrollRooms.prefWidthProperty().bind(content.widthProperty().multiply(0.45));
		controls.getNode().prefWidthProperty().bind(content.widthProperty().multiply(0.25));

		content.getChildren().addAll(tabGames, scrollRooms, controls.getNode());
		addToTab(content, Position.CENTER, new Insets(10, 5, 10, 5));
	}

	private void showInitialSavedReplaysCount()
	{
		//get the number of files in the replays directory, exclude directories from the count
		try (Stream<Path> stream = Files.walk(Path.of("./replays")).filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".replay")))
		{
			setSavedReplaysCount((int) stream.count());
		}
		catch (IOException ex)
		{
			System.err.println(ex.getMessage());
		}
	}

	private void updateSavedReplaysList()
	{
		roomListSaved.clearAllEntries();

		final List<SavedGameEntry> list = new ArrayList<>();

		//read all the replay files in the directory
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(Path.of("./replays"), "*.replay"))
		{
			for (final Path path : stream)
			{
				//parse the replay file
				final ReplayDataParser parser = new ReplayDataParser(path);
				parser.parse();

				//reject entries failing to read or lacking the proper format
				if (parser.getLastParseResult() == ReplayDataParser.ParseResult.FAILED_TO_READ
						|| parser.getLastParseResult() == ReplayDataParser.ParseResult.INVALID_FORMAT)
					continue;

				final SavedGameEntry entry = new SavedGameEntry(parser, SavedGameEntry.prepareFakeRoom(parser));

				list.add(entry);
			}
		}
		catch (IOException ex)
		{
			// Entries parsed before the error are still listed and counted.
			System.err.println(ex.getMessage());
		}

		if (list.size() > 0)
		{
			//sort by game id in ascending order
			list.sort(Comparator.comparingInt(SavedGameEntry::getGameId));

			//add the parsed entries
			list.forEach(entry -> roomListSaved.addEntry(entry, false));
		}

		//update the saved games tab with the number of listed replays
		setSavedReplaysCount(list.size());
	}

	/** Updates the saved games tab name and style. */
	private void setSavedReplaysCount(int count)
	{
		if (count > 0)
		{
			tabSaved.setText(LanguageParser.getString("UI_ROOM_TAB_SAVED") + " [" + count + "]");
			tabSaved.setStyle("-fx-text-base-color: green;");
		}
		else
		{
			tabSaved.setText(LanguageParser.getString("UI_ROOM_TAB_SAVED"));
			tabSaved.setStyle("");
		}
	}

	public void updateRecentGamesList()
	{
		//lock the recent games list while it is being loaded
		roomListRecent.setLock(true);

		new Thread(() -> {
			final HTTPFileReader reader = new HTTPFileReader();

			// The read runs off the JavaFX thread, and its stream is consumed later inside
			// runLater. A null stream leaves the previous entries in place.
			final Stream<String> stream = reader.read(NetConst.SV_URL_RECENT_GAMES);

			//run this on the JavaFX thread
			Platform.runLater(() -> {
				if (stream != null)
				{
					//remove any previous entries
					roomListRecent.clearAllEntries();

					//parse the data
					stream.forEach(line -> {
						//separate the data using the pipe character "|" as a delimiter, use -1 as the second argument to keep trailing empty fields
						final String[] data = line.split("\\|", -1);
						// Lines with fewer than 17 fields are skipped. The -1 limit keeps trailing
						// empty fields, so such lines still reach the required length.
						if (data.length < 17)
							return;

						try
						{
							final String version = data[1];
							//do not permit entries with a different game version
							if (!Main.getSettings().getGameVersionClient().equals(version))
								return;

							//now instantiate and populate the entry data
							final RecentGameEntry entry = new RecentGameEntry(data, RecentGameEntry.prepareFakeRoom(data));
							roomListRecent.addEntry(entry);
						}
						catch (IllegalArgumentException ex)
						{
							System.err.println(ex.getMessage());
						}
					});
				}

				//reset the lock
				roomListRecent.setLock(false);
			});
		}).start();
	}

	/** Sorts the Live Games list. */
	public void sortLiveGames()
	{
		//sort by the custom comparator we define
		roomListLive.sortEntries((e1, e2) -> {
			//always place games that allow spectators first
			if (e2.getRoom().areSpectatorsAllowed() && !e1.getRoom().areSpectatorsAllowed())
				return 1;
			// The final compare takes e2 first, so rooms with more spectators come earlier among
			// equals.
			if (!e2.getRoom().areSpectatorsAllowed() && e1.getRoom().areSpectatorsAllowed())
				return -1;

			//sort by viewer count
			return Integer.compare(e2.getRoom().getSpectatorCountProperty().getValue(), e1.getRoom().getSpectatorCountProperty().getValue());
		});
	}

	@Override
	public void onSelected()
	{
		Player.getNetworkFrame().getRoomsReceiver().startQuery();
	}

	@Override
	public void onDeselected()
	{
	}

	public void setLock(boolean set)
	{
		// The recent games list is not affected because it manages its own lock in
		// updateRecentGamesList.
		roomListLive.setLock(set);
		roomListOpen.setLock(set);
	}

	public RoomCoordinator getRoomCoordinator()
	{
		return coordinator;
	}

	public RoomList getRoomListLive()
	{
		return roomListLive;
	}

	public RoomList getRoomListOpen()
	{
		return roomListOpen;
	}

	public RoomsControls getControls()
	{
		return controls;
	}
}
