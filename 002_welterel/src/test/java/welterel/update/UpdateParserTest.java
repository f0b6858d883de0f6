/*
 * Checks UpdateParser against version chains written to the test site. Each gather call sets
 * Main's installed version and gathers from a start version on the FX thread. The tests then read
 * the collected download and misc operations, the latest version reached, or the IOException
 * raised.
 */
package welterel.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import welterel.Main;
import welterel.TestSite;
import welterel.update.operations.DownloadUpdateOperation;
import welterel.update.operations.FileDeleteOperation;
import welterel.update.operations.SpecialForceRecompileOperation;

class UpdateParserTest {
    private static UpdateParser gather(String installed, String version) throws Exception {
        return TestSite.onFx(() -> {
            Main.setCurrentVersion(installed);
            UpdateParser parser = new UpdateParser();
            parser.gatherUpdateInformation(version);
            return parser;
        });
    }

    @Test
    void followsTheChainAndKeepsTheNewestOperations() throws Exception {
        // p1 is both installed and the start, so its skipped.txt line is never applied; p2's blank
        // line, "? what" and "! WHAT" add no operation.
        TestSite.write("p1/index.html", "U p2\n+ skipped.txt\n");
        TestSite.write("p2/index.html", "U p3\n+ a.txt\n- old.txt\n- b.txt\n! FORCE_RECOMPILE\n\n? what\n! WHAT\n");
        TestSite.write("p3/index.html", "C CardX\n+ a.txt\n+ b.txt\n! FORCE_RECOMPILE\n+ win.txt w\n+ nix.txt x\n+ r.txt j\n");

        UpdateParser parser = gather("p1", "p1");

        // The installed version's lines are skipped, a later download of a path replaces the earlier
        // one and its delete, "w" lines are skipped off Windows.
        assertEquals(List.of("CardX.java", "a.txt", "b.txt", "nix.txt", "r.txt"),
                parser.getDownloadOperations().stream().map(DownloadUpdateOperation::getPath).toList());
        // Only old.txt's delete and one FORCE_RECOMPILE remain: b.txt's delete gave way to p3's
        // download, and p2's recompile gave way to p3's.
        assertEquals(2, parser.getMiscOperations().size());
        assertEquals("old.txt", assertInstanceOf(FileDeleteOperation.class, parser.getMiscOperations().get(0)).getPath());
        assertInstanceOf(SpecialForceRecompileOperation.class, parser.getMiscOperations().get(1));
        assertEquals("p3", parser.getLatestVersion());
    }

    @Test
    void rejectsATokenWithoutItsArgument() throws Exception {
        // A bare + with no path fails the whole gather, even after a valid line; with m0
        // installed, m1's lines are not skipped.
        TestSite.write("m1/index.html", "+ ok.txt\n+\n");

        IOException ex = assertThrows(IOException.class, () -> gather("m0", "m1"));
        assertTrue(ex.getMessage().startsWith("Malformed update data for: m1"));
    }
}
