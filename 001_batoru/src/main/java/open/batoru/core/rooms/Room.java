/*
 * Holds the settings and live state of one match room. The id, option bits, play format and
 * starting-player rule are fixed in the constructor, and the game id is attached later. JavaFX
 * integer properties hold the turn count, turn player and spectator count so UI code can bind to
 * them. Two RoomPlayerData slots, indexed by GamePlayerRole id, are created up front, and the host
 * slot gets its name at construction.
 */
package open.batoru.core.rooms;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleIntegerProperty;

import open.batoru.core.Game;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

public class Room {
    private final int roomId;
    private int gameId;
    private final int roomFlags;
    private final CardConst.PlayFormat playFormat;
    private final StartingPlayer startingPlayer;
    
    /**
     * Bit values OR-ed together into roomFlags; each is a distinct power of two so the
     * are...Allowed tests stay independent, e.g. roomFlags 3 allows spectators and unreleased
     * cards but not restricted ones.
     */
    public static class RoomFlag {
        public static final int
            ALLOW_SPECTATORS = 1,
            ALLOW_CARDS_UNRELEASED = 2,
            ALLOW_CARDS_RESTRICTED = 4;
    }
    
    public static enum StartingPlayer {
        RANDOM(0, "UI_ROOM_START_PLAYER_RANDOM"),
        HOST(1, "UI_ROOM_START_PLAYER_HOST"),
        GUEST(2, "UI_ROOM_START_PLAYER_GUEST");

        private final int id;
        private final String label;
        /**
         * Lookup table filled by getId(), so each constant's id must be unique and lie in
         * 0..values().length-1, or the static block throws or one constant overwrites another.
         */
        private static final StartingPlayer[] ids = new StartingPlayer[StartingPlayer.values().length];

        static {
            for(StartingPlayer startingPlayer : StartingPlayer.values()) {
                ids[startingPlayer.getId()] = startingPlayer;
            }
        }

        StartingPlayer(int id, String label){
            this.id = id;
            // The label is resolved through LanguageParser once, when the enum initializes, so it
            // keeps the language loaded at that moment.
            this.label = LanguageParser.getString(label);
        }

        public int getId() {
            return id;
        }

        public String getLabel(){
            return label;
        }

        /**
         * Indexes the table directly: ids 0 to 2 give RANDOM, HOST and GUEST, and any other id
         * throws ArrayIndexOutOfBoundsException rather than returning null.
         */
        public static StartingPlayer getStartingPlayerById(int id){
            return ids[id];
        }
    }
    
    private final SimpleIntegerProperty countTurn = new SimpleIntegerProperty();
    private final SimpleIntegerProperty roleIdTurnPlayer = new SimpleIntegerProperty(-1);    
    private final SimpleIntegerProperty countSpec = new SimpleIntegerProperty();
    
    private final List<RoomPlayerData> playerData = new ArrayList<>();
    
    public Room(int roomId,
        int roomFlags, CardConst.PlayFormat playFormat, StartingPlayer startingPlayer, String hostUsername
    ){
        this.roomId = roomId;
        this.roomFlags = roomFlags;
        this.playFormat = playFormat;
        this.startingPlayer = startingPlayer;
        
        // Exactly two slots exist, and getPlayerData indexes them by role id, so any role whose id
        // is outside 0..1 makes get throw IndexOutOfBoundsException.
        for(int i = 0; i < 2; ++i) {
            playerData.add(new RoomPlayerData());
        }
        
        playerData.get(Game.GamePlayerRole.HOST.getId()).setPlayerName(hostUsername);
    }
    
    public int getRoomId(){
        return roomId;
    }
    
    public void setGameId(int gameId) {
        this.gameId = gameId;
    }
    
    public int getGameId() {
        return gameId;
    }
    
    public int getRoomFlags(){
        return roomFlags;
    }
    
    public CardConst.PlayFormat getPlayFormat(){
        return playFormat;
    }
    
    public StartingPlayer getStartingPlayer(){
        return startingPlayer;
    }
    
    public boolean areSpectatorsAllowed(){
        return (roomFlags & RoomFlag.ALLOW_SPECTATORS) != 0;
    }

    public boolean areUnreleasedCardsAllowed(){
        return (roomFlags & RoomFlag.ALLOW_CARDS_UNRELEASED) != 0;
    }
    
    public boolean areRestrictedCardsAllowed(){
        return (roomFlags & RoomFlag.ALLOW_CARDS_RESTRICTED) != 0;
    }
    
    public SimpleIntegerProperty getTurnCountProperty() {
        return countTurn;
    }

    public SimpleIntegerProperty getTurnPlayerRoleIdProperty() {
        return roleIdTurnPlayer;
    }
    
    public SimpleIntegerProperty getSpectatorCountProperty() {
        return countSpec;
    }
    
    public RoomPlayerData getPlayerData(Game.GamePlayerRole rolePlayer) {
        return playerData.get(rolePlayer.getId());
    }
}
