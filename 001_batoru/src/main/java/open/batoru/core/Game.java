/*
 * Holds the state of a single game: its network port, id, player role, room and lifecycle state,
 * plus one instance each of the gameplay services (rules, index registry, schedulers, log, action
 * queue, player control, shared game data and per-player data). Each service is created with the
 * game and handed out unchanged through its getter. The static current-game slot lets other code
 * reach the active game once setCurrentGame has been called. initStartActions queues the opening
 * actions at most once per queue.
 */
package open.batoru.core;

import open.batoru.core.gameplay.ActionQueue;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameLog;
import open.batoru.core.gameplay.GameRules;
import open.batoru.core.gameplay.IdleStateCoordinator;
import open.batoru.core.gameplay.IndexRegistry;
import open.batoru.core.gameplay.actions.ActionOpenHand;
import open.batoru.core.gameplay.actions.ActionOpenLRIG;
import open.batoru.core.gameplay.actions.ActionOpenMulligan;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.rooms.Room;
import open.batoru.game.animations.tracker.GameSpeedController;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.NetConst;

public class Game
{
	public enum GameState
	{
		CONNECTING,
		DECIDE_STARTING_PLAYER,
		GAME_SETUP,
		IN_PROGRESS,
		POST_GAME
	}

	public enum GamePlayerRole
	{
		/**
		 * The ids double as indexes into the lookup array, so they must run densely from 0; a gap
		 * or duplicate would leave a null slot or overwrite a role.
		 */
		HOST(0),
		GUEST(1);

		private final int id;

		private static final GamePlayerRole[] ids = new GamePlayerRole[values().length];

		/**
		 * Runs once the constants exist and fills the lookup table, so getRoleById(1) returns
		 * GUEST directly instead of scanning values().
		 */
		static
		{
			for(GamePlayerRole rolePlayer : GamePlayerRole.values())
				ids[rolePlayer.getId()] = rolePlayer;
		}

		GamePlayerRole(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}

		public static GamePlayerRole getRoleById(int id)
		{
			// An out-of-range id such as -1 or 2 throws IllegalArgumentException rather than an
			// array index error.
			if(id < 0 || id >= GamePlayerRole.values().length)
				throw new IllegalArgumentException();
			return ids[id];
		}

		public static GamePlayerRole getOpponentRole(GamePlayerRole role)
		{
			if(role == HOST)
				return GUEST;
			else if(role == GUEST)
				return HOST;
			// Only reached for a null role, since HOST and GUEST are both handled above.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * A single static slot, so getCurrentGame returns only the last game passed to setCurrentGame,
	 * and null before any call.
	 */
	private static Game currentGame;

	private final int gamePort;
	private final int gameId;

	private final Room room;
	private final GamePlayerRole rolePlayer;

	/**
	 * Every game starts in CONNECTING; setGameState accepts any new state without checking the
	 * transition.
	 */
	private GameState state = GameState.CONNECTING;

	private boolean isNeutralPerspectiveGame;

	private final GameRules rules = new GameRules();

	private final IndexRegistry indexRegistry = new IndexRegistry();

	private final ChronoRecordScheduler chronoScheduler = new ChronoRecordScheduler();
	private final IdleStateCoordinator idleStateCoordinator = new IdleStateCoordinator();
	private final GameLog log = new GameLog();

	private final ActionQueue queue = new ActionQueue();

	private final PlayerControl control = new PlayerControl();

	private final GameData data = new GameData();
	private final PlayerGameData dataHost = new PlayerGameData();
	private final PlayerGameData dataGuest = new PlayerGameData();

	private FakeGameReceiver fakeReceiver;

	private final GameSpeedController gameSpeedController = new GameSpeedController();

	public Game(int portOffset, int gameId, GamePlayerRole rolePlayer, Room room)
	{
		// The send port is the base constant plus the offset, e.g. an offset of 3 gives
		// SV_PORT_GAME_SEND + 3.
		this.gamePort = NetConst.SV_PORT_GAME_SEND + portOffset;
		this.gameId = gameId;
		this.rolePlayer = rolePlayer;
		this.room = room;
	}

	public void setAsNeutralPerspectiveGame()
	{
		isNeutralPerspectiveGame = true;
	}

	public boolean isNeutralPerspectiveGame()
	{
		return isNeutralPerspectiveGame;
	}

	public void initStartActions()
	{
		// Returns early once the queue reports a last order above zero, so a repeated call does
		// not enqueue the opening sequence twice.
		if(queue.getLastOrder() > 0)
			return;

		// The actions are queued in the order LRIG, hand, mulligan.
		queue.addAction(new ActionOpenLRIG());
		queue.addAction(new ActionOpenHand());
		queue.addAction(new ActionOpenMulligan());
	}

	public void setFakeReceiver(FakeGameReceiver fakeReceiver)
	{
		this.fakeReceiver = fakeReceiver;
	}

	public FakeGameReceiver getFakeReceiver()
	{
		return fakeReceiver;
	}

	public GameSpeedController getGameSpeedController()
	{
		return gameSpeedController;
	}

	public int getGameServerPort()
	{
		return gamePort;
	}

	public GamePlayerRole getPlayerRole()
	{
		return rolePlayer;
	}

	public Room getRoom()
	{
		return room;
	}

	public int getGameId()
	{
		return gameId;
	}

	public void setGameState(GameState newState)
	{
		state = newState;
	}

	public GameState getGameState()
	{
		return state;
	}

	public GameRules getGameRules()
	{
		return rules;
	}

	public IndexRegistry getIndexRegistry()
	{
		return indexRegistry;
	}

	public ChronoRecordScheduler getChronoScheduler()
	{
		return chronoScheduler;
	}

	public IdleStateCoordinator getIdleStateCoordinator()
	{
		return idleStateCoordinator;
	}

	public GameLog getGameLog()
	{
		return log;
	}

	public ActionQueue getActionQueue()
	{
		return queue;
	}

	public PlayerControl getPlayerControl()
	{
		return control;
	}

	public GameData getGameData()
	{
		return data;
	}

	public PlayerGameData getOwnPlayerData()
	{
		// Uses the role fixed in the constructor to pick either the host or the guest data object.
		return getPlayerGameData(rolePlayer);
	}

	public PlayerGameData getPlayerGameData(GamePlayerRole rolePlayer)
	{
		if(rolePlayer == GamePlayerRole.HOST)
			return dataHost;

		if(rolePlayer == GamePlayerRole.GUEST)
			return dataGuest;

		// Only reached for a null role.
		throw new IllegalArgumentException();
	}

	public static void setCurrentGame(Game game)
	{
		currentGame = game;
	}

	public static Game getCurrentGame()
	{
		return currentGame;
	}
}
