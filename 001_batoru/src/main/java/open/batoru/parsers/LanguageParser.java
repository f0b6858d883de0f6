/*
 * Holds the translation table for the UI. gatherAvailableLanguages scans lang/ to fill the
 * observable list of choices, and load reads one language's .txt file as properties into the
 * static table. getString and getFormattedString then look tokens up in that table, falling back
 * to the token text itself.
 */
package open.batoru.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class LanguageParser {
    
    private final static Properties tokensML = new Properties();
    public final static ObservableList<String> OPTION_LANGUAGES = FXCollections.observableArrayList();
    
    public static void gatherAvailableLanguages() {
        Path pathLang = Path.of("lang/");
        try (Stream<Path> stream = Files.list(pathLang)) {
            stream.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".txt"))
                    .forEach((path -> {
                        // A file yields an entry such as en (English) when its first line is
                        // LANG_DISPLAY=English. It yields en (?) when the first line lacks that
                        // key or cannot be read.
                        String filename = path.getFileName().toString().replace(".txt", "");
                        String langDisplay = "?";
                        try (BufferedReader reader = Files.newBufferedReader(path)) {
                            String firstLine = reader.readLine();
                            if (firstLine != null && firstLine.startsWith("LANG_DISPLAY=")) {
                                langDisplay = firstLine.substring("LANG_DISPLAY=".length());
                            }
                        } catch (IOException ex1) {
                            System.err.println("Warning: Invalid lang file: " + filename);
                        }
                        OPTION_LANGUAGES.add(filename + " (" + langDisplay + ")");
                    }));
            // The list is never cleared, so a second call appends duplicate entries.
            Collections.sort(OPTION_LANGUAGES);
        } catch (IOException ex) {
            System.err.println("Error: Couldn't read language files. (" + ex.getMessage() + ")");
        }
    }
    
    public static void load(String lang) {
        try (
            InputStreamReader reader = new InputStreamReader(Files.newInputStream(Path.of("lang/" + lang + ".txt")))
        ) {
            // Keys are added over any already loaded, so a token missing from this file keeps its
            // value from an earlier load.
            tokensML.load(reader);
        } catch (IOException ex) {
            System.err.println("Warning: Failed to load lang file (" + lang + ").");
            // The fallback runs at most once: if en itself fails, this check stops the recursion.
            if (!lang.equals("en")) {
                System.err.println("Warning: Loading English (en) as the default language...");
                load("en");
            }
        }
    }
    
    public static String getString(String token) {
        return (tokensML.getProperty(token) != null) ? tokensML.getProperty(token) : token;
    }
    
    public static String getFormattedString(String token, int value) {
        String string = getString(token);
        // Every $1 is replaced, so Max $1 with value 2 gives Max 2. An empty translation returns
        // the token instead.
        return (!string.isEmpty()) ? string.replace("$1", String.valueOf(value)) : token;
    }
    
    private LanguageParser() {}
}
