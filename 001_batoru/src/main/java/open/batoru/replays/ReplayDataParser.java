/*
 * Reads a replay text file, checks its pipe-separated header, reads an optional "Info" summary
 * line, turns the version into one comparable number, and keeps the remaining lines as the
 * replay's action data. Call parse() before any getter: until then lastParseResult is null and
 * every field holds its default. Each failure sets lastParseResult and returns at once, so fields
 * parsed after that point keep their earlier values. On SUCCESS the header and Info lines have
 * been removed from cachedData, so getCachedData() yields only the lines after them.
 */
package open.batoru.replays;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.data.CardConst;

public class ReplayDataParser {
    /**
     * Uses the same encoding as parse(): 0 * 10000 + 9 * 100 + 0 = 900, which matches the string
     * form below.
     */
    public static final int MIN_SUPPORTED_REPLAY_VERSION = 900;
    public static final String MIN_SUPPORTED_REPLAY_VERSION_STRING = "0.9.0-beta";
    
    /**
     * ReplayStartProcedure checks this result before starting playback, and it shows an alert for
     * any value other than SUCCESS.
     */
    public static enum ParseResult {FAILED_TO_READ, INVALID_FORMAT, VERSION_NOT_SUPPORTED, SUCCESS}
    
    private final Path path;
    
    /**
     * parse() removes lines from this list, and getCachedData() hands out this same list object.
     */
    private List<String> cachedData;
    
    private int replayVersion;
    private String replayVersionString;
    private ParseResult lastParseResult;
    
    private String username;
    private String usernameOP;
    private Game.GamePlayerRole rolePlayer;
    private int gameId;
    private CardConst.PlayFormat playFormat;
    private int totalTurns;
    private boolean isWin;
    private String imageSetOwnCenterLRIG;
    private String imageSetOwnAssistLeftLRIG;
    private String imageSetOwnAssistRightLRIG;
    private String imageSetOPCenterLRIG;
    private String imageSetOPAssistLeftLRIG;
    private String imageSetOPAssistRightLRIG;
    private int lifeClothOwnCount;
    private int lifeClothOPCount;
    
    public ReplayDataParser(Path path) {
        this.path = path;
    }
    
    public void parse() {
        try {
            // Catching NullPointerException covers a null path, which Files.readAllLines rejects.
            cachedData = Files.readAllLines(path);
        } catch (IOException | NullPointerException ex) {
            lastParseResult = ParseResult.FAILED_TO_READ;
            return;
        }
        
        // Fewer than three lines is rejected before any header field is read.
        if (cachedData.size() < 3) {
            lastParseResult = ParseResult.INVALID_FORMAT;
            return;
        }
        
        // header
        String[] headerArgs = cachedData.getFirst().split("\\|", -1);
        // The split limit of -1 keeps trailing empty fields, so a header such as
        // "O!b|0.9.0|A|B|1|42|0" yields exactly the seven required fields even when a name is
        // empty.
        if (headerArgs.length < 7 || !headerArgs[0].equals("O!b")) {
            lastParseResult = ParseResult.INVALID_FORMAT;
            return;
        }
        
        String version = headerArgs[1];
        username = headerArgs[2];
        usernameOP = headerArgs[3];
        try {
            // NumberFormatException is an IllegalArgumentException, so non-numeric IDs end up in
            // this catch, as does any IllegalArgumentException the two lookups raise.
            rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(headerArgs[4]));
            gameId = Integer.parseInt(headerArgs[5]);
            playFormat = CardConst.PlayFormat.getPlayFormatById(Integer.parseInt(headerArgs[6]));
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ex) {
            lastParseResult = ParseResult.INVALID_FORMAT;
            return;
        }
        
        // overview
        if (cachedData.get(1).startsWith("Info")) {
            // The Info line must have at least 11 fields (indexes 0 to 10). If a field is bad,
            // every value assigned before it is kept and every later value stays at its default.
            String[] infoArgs = cachedData.get(1).split("\\|", -1);
            try {
                totalTurns = Integer.parseInt(infoArgs[1]);
                // Boolean.parseBoolean never throws: any text other than "true", in any letter
                // case, gives false.
                isWin = Boolean.parseBoolean(infoArgs[2]);
                imageSetOwnCenterLRIG = infoArgs[3];
                imageSetOwnAssistLeftLRIG = infoArgs[4];
                imageSetOwnAssistRightLRIG = infoArgs[5];
                imageSetOPCenterLRIG = infoArgs[6];
                imageSetOPAssistLeftLRIG = infoArgs[7];
                imageSetOPAssistRightLRIG = infoArgs[8];
                lifeClothOwnCount = Integer.parseInt(infoArgs[9]);
                lifeClothOPCount = Integer.parseInt(infoArgs[10]);
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ex) {
                // A bad Info line is not fatal; parsing continues and only a warning is printed.
                System.err.println("Warning: Invalid \"Info\" format in replay: " + path.getFileName() + " (" + ex.getMessage() + ")");
            }
            
            // Removing the Info line here leaves the header at index 0 and the action data
            // starting at index 1.
            cachedData.remove(1);
        } else {
            // Without an Info line, the summary fields keep their defaults and the list is left as
            // it was read.
            System.err.println("Warning: Missing \"Info\" data in replay: " + path.getFileName());
        }
        
        // replay version + early exit if invalid replay version
        replayVersionString = version;
        
        // version as major * 10000 + minor * 100 + patch, missing parts count as 0
        String[] parts = version.split("-");
        // Example: "0.9.0-beta" becomes "0.9.0", then 0, 9 and 0, which gives 900. "1.2" gives
        // 10200. Parts after the third are ignored. An empty version makes parseInt throw, which
        // gives INVALID_FORMAT.
        String[] semver = parts[0].split("\\.");
        try {
            int major = Integer.parseInt(semver[0]);
            int minor = semver.length > 1 ? Integer.parseInt(semver[1]) : 0;
            int patch = semver.length > 2 ? Integer.parseInt(semver[2]) : 0;
            
            replayVersion = major * 10000 + minor * 100 + patch;
        } catch (NumberFormatException ex) {
            lastParseResult = ParseResult.INVALID_FORMAT;
            return;
        }
        
        // This check runs after the Info line is read, so even an unsupported replay has its
        // summary fields filled.
        if (replayVersion < MIN_SUPPORTED_REPLAY_VERSION) {
            lastParseResult = ParseResult.VERSION_NOT_SUPPORTED;
            return;
        }
        
        // The header is removed only on success, so a failed parse leaves it at index 0.
        cachedData.removeFirst();
        
        lastParseResult = ParseResult.SUCCESS;
    }
    
    public String getFileName() {
        return path.getFileName().toString();
    }
    
    /**
     * This is null if reading failed. Otherwise it is the live list that parse() trimmed.
     */
    public List<String> getCachedData() {
        return cachedData;
    }
    
    public ParseResult getLastParseResult() {
        return lastParseResult;
    }
    
    /**
     * This is 0 until the version text has been parsed.
     */
    public int getReplayVersion() {
        return replayVersion;
    }
    
    public String getReplayVersionAsString() {
        return replayVersionString;
    }
    
    public String getUsername() {
        return username;
    }

    public String getUsernameOP() {
        return usernameOP;
    }

    public Game.GamePlayerRole getPlayerRole() {
        return rolePlayer;
    }

    public int getGameId() {
        return gameId;
    }

    public CardConst.PlayFormat getPlayFormat() {
        return playFormat;
    }

    public int getTotalTurns() {
        return totalTurns;
    }

    public boolean isWin() {
        return isWin;
    }

    public String getOwnCenterLRIGImageSet() {
        return imageSetOwnCenterLRIG;
    }

    public String getOwnAssistLeftLRIGImageSet() {
        return imageSetOwnAssistLeftLRIG;
    }

    public String getOwnAssistRightLRIGImageSet() {
        return imageSetOwnAssistRightLRIG;
    }

    public String getOPCenterLRIGImageSet() {
        return imageSetOPCenterLRIG;
    }

    public String getOPAssistLeftLRIGImageSet() {
        return imageSetOPAssistLeftLRIG;
    }

    public String getOPAssistRightLRIGImageSet() {
        return imageSetOPAssistRightLRIG;
    }

    public int getOwnLifeClothCount() {
        return lifeClothOwnCount;
    }

    public int getOPLifeClothCount() {
        return lifeClothOPCount;
    }
}
