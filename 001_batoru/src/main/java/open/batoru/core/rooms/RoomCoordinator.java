/*
 * Keeps rooms in a HashMap keyed by room id, with creation, lookup, removal and searches. getRoom
 * returns null for unknown ids, and the searches scan every room in map order.
 */
package open.batoru.core.rooms;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import open.batoru.core.Game;
import open.batoru.data.CardConst;

public class RoomCoordinator {
    private final Map<Integer, Room> rooms = new HashMap<>();
    
    @Deprecated
    public Room getRoomOrDefault(
        int roomId, int roomFlags, CardConst.PlayFormat playFormat, Room.StartingPlayer startingPlayer, String hostUsername
    ){        
        // An existing room is returned as is, and the other arguments are ignored.
        if(rooms.containsKey(roomId)) {
            return rooms.get(roomId);
        }

        Room room = new Room(roomId, roomFlags, playFormat, startingPlayer, hostUsername);
        rooms.put(room.getRoomId(), room);
        return room;
    }

    public void removeRoom(int roomId){
        rooms.remove(roomId);
    }

    public Room getRoom(int roomId) {
        return rooms.get(roomId);
    }

    public boolean checkIfRoomExists(Predicate<Room> predicate){
        return rooms.values().stream().anyMatch(predicate);
    }

    /**
     * Returns the first room whose host or guest name equals username, or null if none does;
     * username must not be null because equals is called on it.
     */
    public Room getRoomByUsername(String username) {
        return rooms.values().stream()
                .filter(room -> username.equals(room.getPlayerData(Game.GamePlayerRole.HOST).getPlayerName())
                        || username.equals(room.getPlayerData(Game.GamePlayerRole.GUEST).getPlayerName()))
                .findFirst()
                .orElse(null);
    }
}
