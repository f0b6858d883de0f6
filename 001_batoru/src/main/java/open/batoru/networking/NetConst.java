/*
 * Holds the fixed values of the client–server UDP protocol: where to reach the server, the send
 * ports, timing limits, packet delimiters, request and entry tokens, and response codes. The
 * server address and web base are resolved once, when the class initializes. For each, a system
 * property is read first and the settings parser second. The rest are literals, or are built from
 * those resolved values.
 */
package open.batoru.networking;

import java.net.InetAddress;
import java.net.UnknownHostException;

import open.batoru.parsers.SettingsParser;

/**
 * This class contains constants that are related to the server protocol.
 */
public final class NetConst {
    
    /**
     * The private constructor keeps the class from being instantiated, so only its static members
     * are used.
     */
    private NetConst() {}
    
    /**
     * The server host and the web base URL: the system properties batoru.server.host and
     * batoru.server.url, else SERVER_HOST and SERVER_URL in settings.cfg. An empty URL keeps the
     * built-in web addresses.
     */
    private static final SettingsParser SETTINGS = new SettingsParser();
    /**
     * SETTINGS and SV_WEB_URL must stay declared above the fields that call hostAddress and
     * webUrl, because static initializers run in text order and webUrl would otherwise read a null
     * SV_WEB_URL.
     */
    private static final String SV_WEB_URL = System.getProperty("batoru.server.url", SETTINGS.getValue("SERVER_URL"));
    
    /**
     * Receivers drop every datagram whose source address string does not match this one exactly,
     * so a host name is turned into its address here.
     */
    public static final String SV_HOST_ADDRESS = hostAddress(System.getProperty("batoru.server.host", SETTINGS.getValue("SERVER_HOST")));
    /**
     * A configured URL replaces the whole base for every field below, and each field then appends
     * its own path; with the URL set to X, SV_URL_AUTH becomes X + "/game/auth/auth2.php".
     */
    public static final String SV_HOST_URL = webUrl("https://game-server.example");
    public static final String SV_URL_AUTH = webUrl("https://game-auth.example") + "/game/auth/auth2.php";
    public static final String SV_URL_RECENT_GAMES = webUrl("https://games-service.example") + "/game/service/recent_games";
    /**
     * Built from SV_HOST_URL, so it must stay declared after it.
     */
    public static final String SV_URL_DOWNLOADS = SV_HOST_URL + "/game/downloads/";
    public static final String SV_URL_SPECTATE = webUrl("https://game.example") + "/game/downloads/temp/spec/";
    public static final String SV_URL_HOME = webUrl("https://cardgame-portal.example") + "/blog/index.php";
    
    /**
     * Any non-empty configured value wins over builtInUrl on every call, so all web addresses then
     * share one base.
     */
    private static String webUrl(String builtInUrl) {
        return SV_WEB_URL.isEmpty() ? builtInUrl : SV_WEB_URL;
    }
    
    private static String hostAddress(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException ex) {
            return host;
        }
    }
    
    public static final int SV_PORT_GATEWAY_SEND = 42001;
    public static final int SV_PORT_PROXY_SEND = 42003;
    public static final int SV_PORT_ROOMS_SEND = 42005;
    /**
     * NetworkReceiver subtracts this from a game's server port to get the offset it passes to
     * GameReconnectService; port 42010 gives 3.
     */
    public static final int SV_PORT_GAME_SEND = 42007;
    
    public static final int REQUEST_FLOOD_TIME = 500;
    
    public static final int REQUEST_HEARTBEAT_PERIOD = 1000;
    public static final int REQUEST_ROOM_PERIOD = 2000;
    public static final int REQUEST_TIMEOUT_DELAY_TIME = 1000;
    public static final int REQUEST_TIMEOUT_TIME = 1000;
    public static final int REQUEST_TIMEOUT_MAX_RELIABLE_TRIES = 20;
    
    /**
     * Each receive uses a buffer of this size, and DatagramSocket.receive cuts longer datagrams to
     * it, so anything past 256 bytes is lost.
     */
    public static final int PACKET_MAX_BUFFER_SIZE = 256;
    /**
     * NetworkReceiver only hands received text to PacketParser if it contains this character.
     */
    public static final char PACKET_TOKEN_HEAD_END = '$';
    public static final char PACKET_TOKEN_CHECKSUM_END = '#';
    public static final String PACKET_TOKEN_DATA_SEPARATOR = "|";
    public static final String PACKET_TOKEN_CARD_INDEX_SEPARATOR = "~";
    public static final String PACKET_TOKEN_USERNAME_DATA_SEPARATOR = "@";
    /**
     * Request tokens; a reply carries the request token followed by "X" (LI gets LIX).
     */
    public static final String PACKET_TOKEN_LOGIN = "LI";
    public static final String PACKET_TOKEN_LOGOUT = "LO";
    public static final String PACKET_TOKEN_GAME_CONNECT = "GC";
    public static final String PACKET_TOKEN_GAME_RECONNECT = "RC";
    public static final String PACKET_TOKEN_GAME_CONFIRM = "CF";
    
    /**
     * The values "L" and "X" also appear among the player entry tokens, so which set applies must
     * come from the context of the packet.
     */
    public static final String ROOM_ENTRY_TOKEN_CREATE = "N";
    public static final String ROOM_ENTRY_TOKEN_CREATE_LIVE = "P";
    public static final String ROOM_ENTRY_TOKEN_LIVE_UPDATE_LRIG = "L";
    public static final String ROOM_ENTRY_TOKEN_LIVE_UPDATE_TURNCOUNT = "T";
    public static final String ROOM_ENTRY_TOKEN_LIVE_UPDATE_SPECTATORS = "S";
    public static final String ROOM_ENTRY_TOKEN_REMOVE = "R";
    public static final String ROOM_ENTRY_TOKEN_CLEAR_ALL = "X";
    
    public static final String PLAYER_ENTRY_TOKEN_JOIN = "J";
    public static final String PLAYER_ENTRY_TOKEN_LEAVE = "L";
    public static final String PLAYER_ENTRY_TOKEN_CLEAR_ALL = "X";
    
    public static final String RESPONSE_CODE_SUCCESS = "!1";
    public static final String RESPONSE_CODE_SUCCESS_CHUNK = "!2";
    public static final String RESPONSE_CODE_CORRUPTED_DATA = "!3";
    public static final String RESPONSE_CODE_INVALID_TIMING = "!4";
    public static final String RESPONSE_CODE_INVALID_LOGIN = "!5";
    public static final String RESPONSE_CODE_OUTDATED_VERSION = "!6";
    /**
     * NetworkReceiver compares data argument 0 against this code to detect a desync between client
     * and server.
     */
    public static final String RESPONSE_CODE_UNEXPECTED_TOKEN = "!7";
}
