/*
 * Keeps application settings in one Properties table. The constructor fills built-in defaults and
 * then overlays settings.cfg, the getters read values as strings or doubles, updateValue changes
 * them in memory, and writeSettings saves the whole table back to settings.cfg. Because the
 * defaults are set first, a missing or unreadable file still leaves every default key with a
 * value. A file that lacks some keys keeps their defaults.
 */
package open.batoru.parsers;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Responsible for loading and writing down settings to the
 * settings.cfg file.
 */
public class SettingsParser {
    
    private final Properties settings = new Properties();
    
    public SettingsParser() {
        loadDefaults();
        try (
            InputStreamReader reader = new InputStreamReader(Files.newInputStream(Path.of("settings.cfg")));
        ) {
            // Properties.load replaces the values of keys found in the file and also adds any keys
            // that are not among the defaults.
            settings.load(reader);
        } catch (IOException ex) {
            System.err.println("Warning: Failed to load settings.cfg file. Using defaults instead.");
        }
    }
    
    private void loadDefaults() {
        // default values, overridden by whatever settings.cfg contains
        settings.setProperty("ANI_SPEED", "0.25");
        settings.setProperty("PLAY_ANI_PHASE", "1");
        settings.setProperty("ALWAYS_SHOW_PREVIEW_IMAGESET", "0");
        settings.setProperty("AUTO_SAVE_REPLAYS", "0");
        
        settings.setProperty("AUTO_CONFIRM_SIGNI", "1");
        settings.setProperty("AUTO_CONFIRM_SPELL", "1");
        settings.setProperty("AUTO_CONFIRM_ACTION", "1");
        settings.setProperty("AUTO_CONFIRM_LRIG", "1");
        settings.setProperty("AUTO_CONFIRM_TARGETS", "1");
        settings.setProperty("AUTO_SKIP_SIGNI", "0");
        settings.setProperty("AUTO_SKIP_LRIG", "0");
        
        settings.setProperty("EXPAND_ENER_PAY", "0");
        settings.setProperty("REORDER_AT_ONCE", "0");
        settings.setProperty("DECK", "decks/WX24D1_WhiteAltHope.deck");
        settings.setProperty("LANG", "en");
        settings.setProperty("UI_THEME", "default");
        settings.setProperty("LAST_ROOM_DESC", "");
        settings.setProperty("LAST_ROOM_FORMAT", "2");
        settings.setProperty("LAST_ROOM_START_PLAYER", "0");
        settings.setProperty("LAST_ROOM_FLAGS", "3");
        
        settings.setProperty("NOTIFY_WINDOW_FLASH", "1");
        settings.setProperty("NOTIFY_ALERT_SOUND", "1");
        
        settings.setProperty("LAST_AUTH_REMEMBER_USERNAME", "");
        settings.setProperty("LAST_AUTH_REMEMBER_KEY", "");
        
        // the game server's host, and the web base URL (empty: the built-in addresses)
        settings.setProperty("SERVER_HOST", "203.0.113.10");
        settings.setProperty("SERVER_URL", "");
    }
    
    public void writeSettings() {
        try (FileWriter writer = new FileWriter("settings.cfg")) {
            // Every key is written, including unchanged defaults, so the saved file then carries
            // the full set.
            settings.store(writer, null);
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }
    
    public String getValue(String key) {
        return settings.getProperty(key);
    }
    
    public double getDoubleValue(String key) {
        // Throws NumberFormatException for a value that is not a number. A key with no value
        // throws NullPointerException.
        return Double.parseDouble(settings.getProperty(key));
    }
    
    public void updateValue(String key, String value) {
        // replace changes only keys that already exist. A key that is neither a default nor in
        // settings.cfg is not added, and its update is lost.
        settings.replace(key, value);
    }
    
}
