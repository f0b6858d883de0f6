/*
 * Checks how PacketParser reads a packet made of a token, '$', a checksum, '#' and the data. The
 * data splits on '|' into arguments, keeping empty ones. The checksum must match the data's hash
 * in either letter case. A response code is a first argument of '!' followed only by digits.
 */
package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PacketParserTest {

    /**
     * Builds a well-formed packet whose checksum is UtilHash's hash of the data.
     */
    private static PacketParser packet(String token, String data) {
        return new PacketParser(token + "$" + UtilHash.generateChecksum(data) + "#" + data);
    }

    @Test
    void splitsTokenDataAndArgumentsKeepingEmptyOnes() {
        // "12||a#b|" splits into "12", "", "a#b" and "": four arguments, with the later '#' kept
        // inside the data. Index 4 and index -1 are out of range and give empty strings.
        PacketParser pp = packet("SELCX", "12||a#b|");
        assertEquals("SELCX", pp.getPacketDataToken());
        assertEquals("12||a#b|", pp.getPacketData());
        assertEquals(4, pp.getDataArgsNum());
        assertEquals("", pp.getDataArgument(1));
        assertEquals("a#b", pp.getDataArgument(2));
        assertEquals("", pp.getDataArgument(4));
        assertEquals("", pp.getDataArgument(-1));

        // Empty data counts as zero arguments, yet index 0 still gives an empty string.
        PacketParser empty = packet("0X", "");
        assertEquals(0, empty.getDataArgsNum());
        assertEquals("", empty.getDataArgument(0));
    }

    @Test
    void checksumMustMatchTheData() {
        assertTrue(packet("Q", "x|1").isChecksumCorrect());
        String upper = "Q$" + UtilHash.generateChecksum("x|1").toUpperCase() + "#x|1";
        assertTrue(new PacketParser(upper).isChecksumCorrect());
        assertFalse(new PacketParser("Q$" + UtilHash.generateChecksum("x|2") + "#x|1").isChecksumCorrect());
        // An empty checksum never matches.
        assertFalse(new PacketParser("Q$#x|1").isChecksumCorrect());
    }

    @Test
    void responseCodeIsABangAndDigitsInTheFirstArgument() {
        assertTrue(packet("RCX", "!1").isDataResponseCode());
        assertTrue(packet("X", "!7|12|ActionDraw").isDataResponseCode());
        assertFalse(packet("X", "12|!1").isDataResponseCode());
        assertFalse(packet("X", "!").isDataResponseCode());
        assertFalse(packet("X", "!1a").isDataResponseCode());
        assertFalse(packet("X", "").isDataResponseCode());
    }
}
