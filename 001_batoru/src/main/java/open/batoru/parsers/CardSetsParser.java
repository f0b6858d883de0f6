package open.batoru.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the card sets offered by the catalog's set filter from the sets.list file.
 */
public final class CardSetsParser {
    
    private static final List<String> listSetOptions = new ArrayList<>();
    
    /**
     * Lines take the form PREFIX=Display name, listed in file order; blank lines, '#' lines and
     * lines without '=' are skipped. Each set is offered as "PREFIX Display name".
     */
    public static void load() {
        try (BufferedReader file = Files.newBufferedReader(Path.of("sets.list"))) {
            String line;
            while ((line = file.readLine()) != null) {
                int token = line.indexOf("=");
                if (line.isEmpty() || line.charAt(0) == '#' || token == -1) {
                    continue;
                }
                listSetOptions.add(line.substring(0, token) + " " + line.substring(token + 1));
            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }
    
    /**
     * The filter tells "any" from a set by the first character alone, so no option may start
     * with the first character of the CATALOG_FILTER_ANY text.
     */
    public static String[] getSetsAsOptionArray() {
        return listSetOptions.toArray(String[]::new);
    }
    
    /**
     * The prefix is the option up to its first space: "TST01 Test Set" gives "TST01".
     */
    public static String getSetPrefix(String option) {
        return option.substring(0, option.indexOf(' '));
    }
    
    private CardSetsParser() {}
}
