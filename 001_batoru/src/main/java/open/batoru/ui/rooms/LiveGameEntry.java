package open.batoru.ui.rooms;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.networking.UsernameData;
import open.batoru.networking.service.GameDataDownloadService;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.replays.UtilReplays;
import open.batoru.ui.UI;
import open.batoru.ui.UsernameDisplay;

public class LiveGameEntry extends RoomListEntry
{
	/**
	 * Displays the spectator count.
	 * <br>
	 * Only used if {@link Room#areSpectatorsAllowed()} is true.
	 */
	private Text textSpec;
	/**
	 * Displays the turn count.
	 */
	private final Text textTurn;
	/**
	 * Displays the turn player arrow of each player.
	 * <br><br>
	 * Index 0 is for the HOST.
	 * <br>
	 * Index 1 is for the GUEST.
	 */
	private final Text[] textTurnPlayerArrow = new Text[2];

	/**
	 * Listeners are kept as fields so unbindValues can remove the exact same instances it added.
	 */
	private final ChangeListener<Number> listenerTextSpec = (ov, oldValue, newValue) -> setSpectatorCount(newValue.intValue());
	private final ChangeListener<Number> listenerTextTurn = (ov, oldValue, newValue) -> setTurnCount(newValue.intValue());
	private final ChangeListener<Number> listenerTextTurnPlayer = (ov, oldValue, newValue) -> setTurnPlayerRoleId(oldValue.intValue(), newValue.intValue());

	private final ImageView[] imageLRIGCenter = new ImageView[2];
	private final ImageView[] imageLRIGAssistLeft = new ImageView[2];
	private final ImageView[] imageLRIGAssistRight = new ImageView[2];

	private final LifeClothIndicatorBox[] lcBox = new LifeClothIndicatorBox[2];
	private final List<ChangeListener<Number>> listenerLCBox = new ArrayList<>();

	private static boolean isDownloadingSpecData = false;

	public LiveGameEntry(Room room)
	{
		super(room);

		// The list index must equal the role ID (0 host, 1 guest), because bindPlayerValues and
		// unbindPlayerValues look up listeners by role ID.
		listenerLCBox.add((ChangeListener<Number>) (ov, oldValue, newValue) -> lcBox[0].setCount(newValue.intValue()));
		listenerLCBox.add((ChangeListener<Number>) (ov, oldValue, newValue) -> lcBox[1].setCount(newValue.intValue()));

		// textSpec exists only when spectators are allowed and stays null otherwise. That is why
		// every use checks for null, and why the click handler is installed only in this case.
		if (room.areSpectatorsAllowed())
		{
			textSpec = new Text();
			// The counter starts at the room's current count and is updated when the room
			// property changes afterwards.
			setSpectatorCount(room.getSpectatorCountProperty().getValue().intValue());

			StackPane.setAlignment(textSpec, Pos.TOP_LEFT);
			getContent().getChildren().add(textSpec);

			setOnMouseClicked((e) -> onActionRoomSpectate());
		}

		textTurn = new Text();
		setTurnCount(room.getTurnCountProperty().getValue().intValue());

		StackPane.setAlignment(textTurn, Pos.TOP_RIGHT);

		StackPane boxContent = new StackPane();
		StackPane.setMargin(boxContent, new Insets(16, 0, 16, 0));

		lcBox[0] = new LifeClothIndicatorBox();
		lcBox[1] = new LifeClothIndicatorBox();

		StackPane.setAlignment(lcBox[0], Pos.CENTER_LEFT);
		StackPane.setAlignment(lcBox[1], Pos.CENTER_RIGHT);

		Text textVS = new Text("vs");

		HBox contentVS = new HBox();
		contentVS.setSpacing(25);
		contentVS.getChildren().add(newUsernameText(room.getPlayerData(Game.GamePlayerRole.HOST).getPlayerName(), true));
		contentVS.getChildren().add(newUsernameText(room.getPlayerData(Game.GamePlayerRole.GUEST).getPlayerName(), false));

		/* LRIG BOX */

		StackPane boxLRIGLeft = new StackPane();
		boxLRIGLeft.setMaxSize(90, 105);
		boxLRIGLeft.setMinSize(90, 105);

		StackPane boxLeftImageLRIGCenter = new StackPane();

		imageLRIGCenter[0] = newCardImage(true);

		// The arrow stays hidden until a turn player role ID is received.
		textTurnPlayerArrow[0] = new Text("\u25bc");
		textTurnPlayerArrow[0].setFont(Font.font(10));
		textTurnPlayerArrow[0].setVisible(false);

		// The 40px side insets are mirrored between the two boxes, which shifts each arrow toward
		// the inner side where the center image sits.
		StackPane.setMargin(textTurnPlayerArrow[0], new Insets(5, 0, 0, 40));
		StackPane.setAlignment(textTurnPlayerArrow[0], Pos.TOP_CENTER);

		boxLeftImageLRIGCenter.getChildren().addAll(textTurnPlayerArrow[0], imageLRIGCenter[0]);
		StackPane.setAlignment(imageLRIGCenter[0], Pos.CENTER_RIGHT);

		imageLRIGAssistLeft[0] = newCardImage(false);
		StackPane.setAlignment(imageLRIGAssistLeft[0], Pos.TOP_LEFT);

		imageLRIGAssistRight[0] = newCardImage(false);
		StackPane.setAlignment(imageLRIGAssistRight[0], Pos.BOTTOM_LEFT);

		boxLRIGLeft.getChildren().addAll(imageLRIGAssistLeft[0], imageLRIGAssistRight[0], boxLeftImageLRIGCenter);

		StackPane boxLRIGRight = new StackPane();
		boxLRIGRight.setMaxSize(90, 105);
		boxLRIGRight.setMinSize(90, 105);

		StackPane boxRightImageLRIGCenter = new StackPane();

		imageLRIGCenter[1] = newCardImage(true);

		textTurnPlayerArrow[1] = new Text("\u25bc");
		textTurnPlayerArrow[1].setFont(Font.font(10));
		textTurnPlayerArrow[1].setVisible(false);

		StackPane.setMargin(textTurnPlayerArrow[1], new Insets(5, 40, 0, 0));
		StackPane.setAlignment(textTurnPlayerArrow[1], Pos.TOP_CENTER);

		boxRightImageLRIGCenter.getChildren().addAll(textTurnPlayerArrow[1], imageLRIGCenter[1]);
		StackPane.setAlignment(imageLRIGCenter[1], Pos.CENTER_LEFT);

		imageLRIGAssistLeft[1] = newCardImage(false);
		StackPane.setAlignment(imageLRIGAssistLeft[1], Pos.TOP_RIGHT);

		imageLRIGAssistRight[1] = newCardImage(false);
		StackPane.setAlignment(imageLRIGAssistRight[1], Pos.BOTTOM_RIGHT);

		boxLRIGRight.getChildren().addAll(imageLRIGAssistLeft[1], imageLRIGAssistRight[1], boxRightImageLRIGCenter);

		/* sub box alignments */

		StackPane.setMargin(boxLRIGLeft, new Insets(0, 310, 0, 0));
		StackPane.setMargin(boxLRIGRight, new Insets(0, 0, 0, 310));

		boxContent.getChildren().addAll(boxLRIGLeft, boxLRIGRight, lcBox[0], lcBox[1], textVS, contentVS);

		/* play format icon */

		ImageView background = new ImageView(Main.getImageCache().getPlayFormatImage(room.getPlayFormat()));
		background.setOpacity(0.15);

		StackPane.setAlignment(background, Pos.CENTER);

		// Each setting marker is followed by a space and placed before the play format label.
		String settingsString = "";

		if (room.areUnreleasedCardsAllowed())
		{
			settingsString += "\u231b ";
		}

		if (room.areRestrictedCardsAllowed())
		{
			settingsString += "\u26d4 ";
		}

		settingsString += room.getPlayFormat().getLabel();

		Text textFormat = new Text(settingsString);
		StackPane.setAlignment(textFormat, Pos.BOTTOM_LEFT);

		// The background is added first so it is drawn behind every other child of the StackPane.
		getContent().getChildren().addFirst(background);
		getContent().getChildren().addAll(textTurn, boxContent, textFormat);

		bindValues();
		bindPlayerValues(Game.GamePlayerRole.HOST);
		bindPlayerValues(Game.GamePlayerRole.GUEST);
	}

	/**
	 * Called when the entry is created.
	 * <br>
	 * Binds all the values to the corresponding {@link Room} properties.
	 */
	private void bindValues()
	{
		if (textSpec != null)
		{
			getRoom().getSpectatorCountProperty().addListener(listenerTextSpec);
		}

		getRoom().getTurnCountProperty().addListener(listenerTextTurn);
		getRoom().getTurnPlayerRoleIdProperty().addListener(listenerTextTurnPlayer);

		int turnPlayerRoleId = getRoom().getTurnPlayerRoleIdProperty().getValue().intValue();
		if (turnPlayerRoleId != -1)
		{
			setTurnPlayerRoleId(-1, turnPlayerRoleId);
		}
	}

	/**
	 * Attempts to bind all the values of the given {@link Player}.
	 * <br><br>
	 * @param rolePlayer is the {@link Game.GamePlayerRole} of the {@link Player} to bind the values of.
	 */
	private void bindPlayerValues(Game.GamePlayerRole rolePlayer)
	{
		bindImage(imageLRIGCenter[rolePlayer.getId()], getRoom().getPlayerData(rolePlayer).getLRIGCenterImageProperty());
		bindImage(imageLRIGAssistLeft[rolePlayer.getId()], getRoom().getPlayerData(rolePlayer).getLRIGAssistLeftImageProperty());
		bindImage(imageLRIGAssistRight[rolePlayer.getId()], getRoom().getPlayerData(rolePlayer).getLRIGAssistRightImageProperty());

		getRoom().getPlayerData(rolePlayer).getLifeClothCountProperty().addListener(listenerLCBox.get(rolePlayer.getId()));
		lcBox[rolePlayer.getId()].setCount(getRoom().getPlayerData(rolePlayer).getLifeClothCountProperty().getValue().intValue());
	}

	/**
	 * Binds a given {@link StringProperty} to the {@link ImageView#imageProperty()}, swapping the image asset according to the given property value.
	 * <br><br>
	 * @param imageView is the {@link ImageView} to bind.
	 * @param imageProperty is the {@link StringProperty} nested image ID.
	 */
	private void bindImage(ImageView imageView, StringProperty imageProperty)
	{
		imageView.imageProperty().bind(Bindings.createObjectBinding(() ->
		{
			String imageSet = imageProperty.get();

			// A null image ID shows the LRIG card back. An empty ID shows no image. Any other ID
			// is loaded as a card image.
			if (imageSet == null)
			{
				return Main.getImageCache().getLRIGCardBackImage();
			}
			else if (imageSet.isEmpty())
			{
				return null;
			}
			else
			{
				return Main.getImageCache().getCardImage(imageSet);
			}
		}, imageProperty));
	}

	/**
	 * Called when the entry is removed from the list of entries.
	 * <br>
	 * Unbinds all previously bound values from {@link #bindValues()}.
	 */
	private void unbindValues()
	{
		if (textSpec != null)
		{
			getRoom().getSpectatorCountProperty().removeListener(listenerTextSpec);
		}

		getRoom().getTurnCountProperty().removeListener(listenerTextTurn);
		getRoom().getTurnPlayerRoleIdProperty().removeListener(listenerTextTurnPlayer);
	}

	/**
	 * Attempts to unbind all the values of the given {@link Player} previously bound from {@link #bindPlayerValues(Game.GamePlayerRole)}.
	 * <br><br>
	 * @param rolePlayer is the {@link Game.GamePlayerRole} of the {@link Player} to unbind the values of.
	 */
	private void unbindPlayerValues(Game.GamePlayerRole rolePlayer)
	{
		// These views stay bound to the room's properties until unbound here, and a bound image
		// cannot be set directly.
		imageLRIGCenter[rolePlayer.getId()].imageProperty().unbind();
		imageLRIGAssistLeft[rolePlayer.getId()].imageProperty().unbind();
		imageLRIGAssistRight[rolePlayer.getId()].imageProperty().unbind();

		getRoom().getPlayerData(rolePlayer).getLifeClothCountProperty().removeListener(listenerLCBox.get(rolePlayer.getId()));
	}

	@Override
	public void onEntryRemoved()
	{
		unbindValues();
		unbindPlayerValues(Game.GamePlayerRole.HOST);
		unbindPlayerValues(Game.GamePlayerRole.GUEST);
	}

	@Override
	public void onMouseEntered()
	{
		// Without spectating, the entry gets no hover effect at all, because the super call is
		// skipped.
		if ((!getRoom().areSpectatorsAllowed()) || (!UtilReplays.canWatchGames()))
		{
			return;
		}

		super.onMouseEntered();

		// The hand cursor is shown only while no game is running.
		if (Game.getCurrentGame() == null)
		{
			setCursor(Cursor.HAND);
		}
	}

	@Override
	public void onMouseExited()
	{
		super.onMouseExited();

		// The cursor is reset only if onMouseEntered set it.
		if (getCursor() == Cursor.HAND)
		{
			setCursor(Cursor.DEFAULT);
		}
	}

	@Override
    public void select()
    {
		super.select();

		// Selecting the room the player is already in turns off room creation.
		if (Player.getCurrentRoom() == getRoom())
		{
			UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(false);
		}
    }

	/**
	 * Attempts to join the game room as a spectator.
	 * <br><br>
	 * Called when the entry is clicked; does nothing if the entry is selected.
	 */
	private void onActionRoomSpectate()
	{
		if ((isDownloadingSpecData) || (!getRoom().areSpectatorsAllowed()) || (isSelected()) || (!UtilReplays.canWatchGames()))
		{
			return;
		}

		// Spectating is refused while the room's turn count is still 0.
		if (getRoom().getTurnCountProperty().get() == 0)
		{
			return;
		}

		// This flag is static, so it is shared by every entry. Only one spectator download runs at
		// a time across the whole list.
		isDownloadingSpecData = true;

		GameDataDownloadService service = new GameDataDownloadService(getRoom().getGameId(), pathTemp ->
		{
			// The flag is cleared before the early return, so a later click can start a new
			// download.
			isDownloadingSpecData = false;

			// If a game started while downloading, the downloaded data is dropped and spectating
			// does not begin.
			if (Game.getCurrentGame() != null)
			{
				return;
			}

			ReplayDataParser parser = new ReplayDataParser(pathTemp);
			parser.parse();

			ReplayStartProcedure.playAsSpectator(parser, getRoom());
		});

		service.start();
	}

	/**
	 * Creates a new player's username display.
	 * <br><br>
	 * @param username is the username.
	 * @param isLeft should be true if the content is on the left side.
	 * @return the pane holding the username display.
	 */
	private StackPane newUsernameText(String username, boolean isLeft)
	{
		StackPane content = new StackPane();
		content.setAlignment(isLeft ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);

		// When no badge IDs are known for the name, the name returned by updateAndGet is displayed
		// in its place.
		if (UsernameData.getBadgeIds(username) == null)
		{
			username = UsernameData.updateAndGet(username);
		}

		UsernameDisplay usernameDisplay = new UsernameDisplay(username, Orientation.VERTICAL);
		usernameDisplay.setBoxAlignment(isLeft ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);

		if (isLeft)
		{
			usernameDisplay.setTextAlignment(TextAlignment.RIGHT);
		}

		usernameDisplay.setTextWrappingWidth(100);

		content.getChildren().add(usernameDisplay);
		// Each username pane takes half the content width, so the two names sit on either side of
		// the "vs".
		content.prefWidthProperty().bind(getContent().widthProperty().multiply(0.5));

		return content;
	}

	/**
	 * Creates an image view for a card image.
	 * <br><br>
	 * @param isCenter should be true if the image is the center image.
	 * @return the created {@link ImageView}.
	 */
	private ImageView newCardImage(boolean isCenter)
	{
		// The center card is 63x87 times 0.8, giving 50.4x69.6 with a 7.2 arc. Assist cards use
		// 0.6, giving 37.8x52.2 with a 5.4 arc.
		double multi = isCenter ? 0.8 : 0.6;

		double width = 63.0 * multi;
		double height = 87.0 * multi;
		double borderRadius = 9.0 * multi;

		// Center images start as the card back, and assist images start empty until the binding
		// supplies one.
		ImageView cardImage = new ImageView(isCenter ? Main.getImageCache().getLRIGCardBackImage() : null);

		cardImage.setFitWidth(width);
		cardImage.setFitHeight(height);

		Rectangle clip = new Rectangle(width, height);
		clip.setArcWidth(borderRadius);
		clip.setArcHeight(borderRadius);

		cardImage.setClip(clip);

		return cardImage;
	}

	/**
	 * Updates {@link #textSpec} to show the spectator value count.
	 * <br><br>
	 * @param count is the spectator count to show.
	 */
	private void setSpectatorCount(int count)
	{
		if (textSpec != null)
		{
			textSpec.setText("\ud83d\udc41 " + count);
		}

		// When this room is the one currently being played, the in-game spectator controls also
		// receive the count.
		if (Game.getCurrentGame() != null)
		{
			if (Game.getCurrentGame().getRoom() == getRoom())
			{
				UI.getTabGame().getFieldSceneOverlay().updateSpectatorControls(count);
			}
		}
	}

	/**
	 * Updates {@link #textTurn} to show the turn value count.
	 * <br><br>
	 * @param count is the turn count to show.
	 */
	private void setTurnCount(int count)
	{
		textTurn.setText("\u231b " + count);
	}

	/**
	 * Updates {@link #textTurnPlayerArrow} to show the arrow pointing at who's turn it is.
	 * <br><br>
	 * @param oldRoleId is the previous turn player's role ID.
	 * @param roleId is the new turn player's role ID.
	 */
	private void setTurnPlayerRoleId(int oldRoleId, int roleId)
	{
		// A previous role ID of -1 means no arrow was shown yet. Any other role ID, old or new,
		// must be 0 or 1, because it indexes the two-element arrow array.
		if (oldRoleId != -1)
		{
			textTurnPlayerArrow[oldRoleId].setVisible(false);
		}

		textTurnPlayerArrow[roleId].setVisible(true);
	}

	/**
	 * The value count number box of a player's life cloth.
	 */
	public static class LifeClothIndicatorBox extends VBox
	{
		/**
		 * Shown for a remaining life cloth.
		 */
		private static final String MARK_FILLED = "\u26AB";

		/**
		 * Shown for a lost life cloth.
		 */
		private static final String MARK_EMPTY = "\u26AA";

		/**
		 * Creates an indicator of how many life clothes are remaining.
		 */
		public LifeClothIndicatorBox()
		{
			setAlignment(Pos.CENTER);
			setMaxWidth(15);

			// Negative spacing makes the marks overlap slightly so the column stays compact.
			setSpacing(-2);

			// The indicator always holds 7 marks, and setCount only changes their symbols.
			for (int i = 0; i < 7; i++)
			{
				getChildren().add(new Text(MARK_FILLED));
			}
		}

		/**
		 * Sets the number of filled life cloth indicators.
		 * <br><br>
		 * @param count is the number of filled life cloth indicators.
		 */
		public void setCount(int count)
		{
			for (int i = 0; i <= getChildren().size() - 1; i++)
			{
				Text text = (Text)getChildren().get(i);
				// Marks fill from the bottom. With 7 marks and count 3, indices 4, 5 and 6 are
				// filled and 0 to 3 are empty. A count of 0 or less empties all marks, and any
				// count of 7 or more fills them all.
				String newMark = (getChildren().size() - 1 - i) < count ? MARK_FILLED : MARK_EMPTY;

				// Only marks whose symbol changes get new text, so unchanged marks are not reset.
				if (!text.getText().equals(newMark))
				{
					text.setText(newMark);
				}
			}
		}
	}
}
