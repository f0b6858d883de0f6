package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.ui.UI;
import stubs.gameserver.Loopback;

/** The room record format the game server stand-in writes, as the client parses it. */
class RoomsReceiverTest {

    @BeforeAll
    static void start() throws Exception {
        Loopback.start();
    }

    /** Each record has its fixed field count, so the ones after it are read right; an unknown word fails. */
    @Test
    void parsesRecords() throws Exception {
        RoomsReceiver receiver = new RoomsReceiver(null);
        receiver.parseRoomQueryData("C|901|ann@1|desc|1|2|0|GJ|901|bob|GL|901|bob|S|902|7|cat|dan|1|0|1"
                + "|T|902|3|1|P|902|2|E|902|1|5|C|903|eve|x|0|0|0|H|903|A|903|12");
        ClientStart.onFx(() -> null);
        ClientStart.onFx(() -> null);
        assertTrue(UI.getTabRooms().getRoomListOpen().containsEntry(901));
        assertTrue(UI.getTabRooms().getRoomListLive().containsEntry(902));
        assertFalse(UI.getTabRooms().getRoomListOpen().containsEntry(903));
        assertThrows(NumberFormatException.class, () -> receiver.parseRoomQueryData("Z|1|13"));
    }
}
