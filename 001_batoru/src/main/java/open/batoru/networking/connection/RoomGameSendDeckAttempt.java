/*
 * Sends the deck to the rooms server in chunks that each fit one packet. Call prepareNextChunk
 * before each send() until it returns false. Each chunk carries the username and key hash header,
 * then "~n|" or "~F|" for the last chunk, then a slice of the compressed deck.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Deck;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class RoomGameSendDeckAttempt extends ConnectionAttempt {
    
    private final Deck deck;
    private final List<String> dataChunks = new ArrayList<>();
    private int currentChunk;
    private final String dataHeader;
    
    public RoomGameSendDeckAttempt(Deck deck) throws SocketException, UnknownHostException {
        super("DK", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("DKX");
        this.deck = deck;
        dataHeader = Player.getUsername() + "|" + Player.getKeyHash() + "|";
        // The data starts as the header without its trailing '|'. It is replaced once
        // prepareNextChunk runs.
        setData(dataHeader.substring(0, dataHeader.length() - 1));
    }
    
    public boolean prepareNextChunk() {
        if (dataChunks.isEmpty()) {
            String fullData = deck.exportAsCompressedData();
            // Example: the packet header for "DK" is 36 characters. With a 50-character
            // dataHeader, each chunk carries 253 - 86 = 167 deck characters plus its "~n|" prefix.
            int chunkSize = 253 - (ConnectionAttempt.utilGetHeaderLength(getToken()) + dataHeader.length());
            this.prepareChunkData(fullData, chunkSize);
            // Set to -1 so the increment below selects chunk 0 on the first call.
            this.currentChunk = -1;
        }
        if (++this.currentChunk < dataChunks.size()) {
            setData(dataHeader + dataChunks.get(currentChunk));
            return true;
        }
        return false;
    }
    
    private void prepareChunkData(String fullData, int chunkSize) {
        int numOfChunks = (int)Math.ceil((double)fullData.length() / chunkSize);
        for (int i = 0; i < numOfChunks; i++) {
            int startIndex = i * chunkSize;
            int endIndex = Math.min(startIndex + chunkSize, fullData.length());
            // Example: three chunks are prefixed "~1|", "~2|" and "~F|". A deck that fits in one
            // chunk gets only "~F|".
            String chunk = "~" + (i + 1 < numOfChunks ? i + 1 : "F") + "|" + fullData.substring(startIndex, endIndex);
            dataChunks.add(chunk);
            System.out.println(chunk);
        }
    }
}
