/*
 * Prints messages to the console and appends them to lastgame.log in the working directory, and
 * prepare empties that file. While Main.testPort is above zero, both prepare and the file appends
 * are skipped, leaving console output only.
 */
package open.batoru;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class Log {
    private static final Path FILE_PATH = Path.of("lastgame.log");

    public static void prepare() {
        if (Main.testPort > 0) {
            return;
        }

        try {
            Files.write(FILE_PATH, new byte[0], StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * The message goes to stderr and the log file, but the stack trace is printed to stderr only.
     */
    public static void printMessage(Exception ex) {
        printMessage(true, ex.getMessage());
        ex.printStackTrace();
    }

    public static void printMessage(String message) {
        printMessage(false, message);
    }

    public static void printMessage(boolean isError, String message) {
        (isError ? System.err : System.out).println(message);
        logMessage(message);
    }

    private static void logMessage(String message) {
        if (Main.testPort > 0) {
            return;
        }

        try {
            // Opens, appends to and closes the file for each message. APPEND without CREATE fails
            // on a missing file, and that error is only printed, so prepare must create the file
            // first.
            Files.writeString(FILE_PATH, message + System.lineSeparator(), StandardOpenOption.APPEND);
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }

    private Log() {}	
}
