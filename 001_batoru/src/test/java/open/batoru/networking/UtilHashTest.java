/*
 * Checks that UtilHash gives the same lowercase hex digest for a string and for a file holding
 * that string. A file that does not exist gives an empty string rather than an exception.
 */
package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilHashTest {

    @Test
    void hashesAreLowercaseMd5AndAMissingFileGivesEmpty(@TempDir Path dir) throws IOException {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UtilHash.generateChecksum("abc"));
        Path file = Files.writeString(dir.resolve("update.jar"), "abc");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UtilHash.generateFileHash(file));
        assertEquals("", UtilHash.generateFileHash(dir.resolve("missing.jar")));
    }
}
