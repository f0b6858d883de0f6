/*
 * Reads badges.dat into a static map from badge id to title, colour text and icon image, which
 * getBadge then serves. Lookups return nothing until load has run.
 */
package open.batoru.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

public class BadgesParser {
    
    public static record PlayerBadge(String title, String hexColor, Image imageIcon) {}
    
    private final static Map<Integer, PlayerBadge> mapBadges = new HashMap<>();
    
    public static void load() {
        try (BufferedReader reader = Files.newBufferedReader(Path.of("badges.dat"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields, so a line such as 5,Name,, still
                // yields four fields instead of failing.
                String[] args = line.split(",", -1);
                try {
                    // A line with fewer than four fields or a non-numeric id is reported and
                    // skipped. A repeated id overwrites the earlier badge.
                    mapBadges.put(Integer.parseInt(args[0]), new PlayerBadge(args[1], args[2], new Image("file:images/icons/ui/badges/" + args[3] + ".png")));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex)  {
                    System.err.println("Warning: Invalid badge format: " + line);
                }
            }
        } catch (IOException ex) {
            System.err.println("Warning: Failed to load badges.dat file.");
        }
    }
    
    public static PlayerBadge getBadge(int badgeId) {
        // Returns null for an id that was not loaded.
        return mapBadges.get(badgeId);
    }
    
    private BadgesParser() {}
    
}
