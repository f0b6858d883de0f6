/*
 * Holds the logged-in user's session data in static fields shared by the whole client: name, key
 * hash, open room and network connection, each read and written through its plain getter and
 * setter.
 */
package open.batoru.core;

import open.batoru.core.rooms.Room;
import open.batoru.networking.NetworkFrame;

/**
 * The logged-in user of this client: name, key hash, open room and network connection.
 */
public final class Player
{
	private static String username;
	private static String keyHash;
	private static Room currentRoom;
	private static NetworkFrame networkFrame;

	/**
	 * The private constructor keeps the class from being instantiated; each field stays null until
	 * its setter runs.
	 */
	private Player()
	{
	}

	public static String getUsername()
	{
		return username;
	}

	public static void setUsername(String username)
	{
		Player.username = username;
	}

	public static String getKeyHash()
	{
		return keyHash;
	}

	public static void setKeyHash(String keyHash)
	{
		Player.keyHash = keyHash;
	}

	public static Room getCurrentRoom()
	{
		return currentRoom;
	}

	public static void setCurrentRoom(Room room)
	{
		currentRoom = room;
	}

	public static NetworkFrame getNetworkFrame()
	{
		return networkFrame;
	}

	public static void setNetworkFrame(NetworkFrame networkFrame)
	{
		Player.networkFrame = networkFrame;
	}
}
