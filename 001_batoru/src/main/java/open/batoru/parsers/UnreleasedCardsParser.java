/*
 * Reads unreleased.list, whose lines pair a release date with a card set prefix, and drops the
 * lines whose date has arrived, writing the shortened list back. It then stamps the remaining
 * dates onto matching cards from CardLoader's cache, so it must run after the cards are loaded.
 * formatUnreleasedTooltipText later shows the stored date under a localized header.
 */
package open.batoru.parsers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import open.batoru.data.Card;
import open.batoru.data.CardLoader;

public final class UnreleasedCardsParser {
    
    public static void load() {
        try {
            Path path = Path.of("unreleased.list");
            List<String> lines = Files.readAllLines(path);
            Map<String, String> mapUnreleasedCards = new HashMap<>();
            
            // we operate on Japanese time
            ZoneId zone = ZoneId.of("Asia/Tokyo");
            LocalDate currentDate = LocalDate.now(zone);
            
            // autoremove any entries whose release date has been reached
            Iterator<String> it = lines.listIterator();
            int initialSize = lines.size();
            
            while (it.hasNext()) {
                String line = it.next();
                int token = line.indexOf("=");
                // A line without = is skipped here but stays in the file.
                if (token == -1) {
                    continue;
                }
                String date = line.substring(0, token);
                String prefix = line.substring(token + 1);

                // The date part is parsed as an ISO local date. A malformed date throws
                // DateTimeParseException, which ends the whole load, so later lines are not
                // checked and the file is not rewritten.
                LocalDate releaseDate = LocalDate.parse(date);
                
                // isBefore is false on the release day itself, so an entry is dropped from that
                // day on.
                if (currentDate.isBefore(releaseDate)) {
                    // Keyed by prefix, so a later line with the same prefix replaces the earlier
                    // date.
                    mapUnreleasedCards.put(prefix, date);
                } else {
                    // the release date has been reached; remove off the list
                    it.remove();
                }
            }
            
            // write the file back if there were any deletions
            if (lines.size() != initialSize) {
                Files.write(path, lines);
            }
            
            // finally, check against any _unreleased_ cards!
            if (!mapUnreleasedCards.isEmpty()) {
                for (Card cardObject : CardLoader.getCachedDataCardObjectArray()) {
                    // get rid of the final part of the catalogue code, after the last hyphen
                    int tokenPrefix = cardObject.getImageSets().getPrimaryImageSet().lastIndexOf("-");
                    if (tokenPrefix == -1) {
                        continue;
                    }
                    // The cut is at the last hyphen, so a primary image set ABC-012 gives the
                    // prefix ABC, and A-B-003 gives A-B.
                    String primarySetPrefix = cardObject.getImageSets().getPrimaryImageSet().substring(0, tokenPrefix);
                    
                    if (mapUnreleasedCards.containsKey(primarySetPrefix)) {
                        cardObject.setReleaseDate(mapUnreleasedCards.get(primarySetPrefix));
                    }
                }
            }
        } catch (IOException | DateTimeParseException ex) {
            System.err.println(ex.getMessage());
        }
    }
    
    public static String formatUnreleasedTooltipText(Card cardObject) {
        return LanguageParser.getString("RESTRICT_INFO_UNRELEASED") + "\n" + cardObject.getReleaseDate();
    }
    
    private UnreleasedCardsParser() {}
    
}
